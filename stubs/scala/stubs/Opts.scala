// Part of the outside tools' stand-ins (stubs/bin): reads an HTK-style command line.
package stubs

import scala.collection.mutable

/** Flags with the number of values each takes (a flag may repeat, e.g. -H); the rest is positional. */
class Opts(args: Array[String], arity: Map[String, Int]) {
  val flags = mutable.LinkedHashMap[String, List[List[String]]]()
  val rest = mutable.ArrayBuffer[String]()
  private var i = 0
  while (i < args.length) {
    val a = args(i)
    arity.get(a) match {
      case Some(n) => flags(a) = flags.getOrElse(a, Nil) :+ args.slice(i + 1, i + 1 + n).toList; i += n + 1
      case None => rest += a; i += 1
    }
  }
  def has(f: String) = flags.contains(f)
  def all(f: String): List[String] = flags.getOrElse(f, Nil).map(_.head)
  def get(f: String): Option[String] = all(f).headOption
  def apply(f: String): String = get(f).getOrElse(sys.error("missing " + f))
  def values(f: String): List[String] = flags(f).head
}
