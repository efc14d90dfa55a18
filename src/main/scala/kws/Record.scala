/*
 * Wraps a Mongo BasicDBObject so fields are read with apply or typed getters and written with
 * update syntax; the companion builds a fresh record from key–value pairs.
 */
package kws

import com.mongodb.{BasicDBList, BasicDBObject}

case class Record(obj: BasicDBObject) {
  def apply(k: String): AnyRef = obj.get(k)
  /**
   * A nested Record is stored as its underlying BasicDBObject, not as the wrapper.
   */
  def update(k: String,  v: AnyRef) =
    v match {
      case a: Record =>
	obj.put(k, a.obj)
      case _ =>
	obj.put(k, v)
    }

  def s(k: String) = obj.get(k).asInstanceOf[String]
  def d(k: String) = obj.get(k).asInstanceOf[Double]
  def f(k: String) = d(k).toFloat
  def list(k: String) = obj.get(k).asInstanceOf[BasicDBList]
}

object Record {
  def apply(kvs: (String, Any)*) = {
    val ret = new Record(new BasicDBObject())
    // Each pair goes through update, so Record values get unwrapped too.
    for ((k, v) <- kvs) { ret(k) = v.asInstanceOf[AnyRef] }
    ret
  }
}
