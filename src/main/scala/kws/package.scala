/*
 * Implicit conversions between Mongo objects and the Record and RecordCollection wrappers, so
 * either side is accepted.
 */
import com.mongodb.BasicDBObject

package object kws {
  implicit def dbo2Record(a: BasicDBObject) = Record(a)
  implicit def Record2dbo(a: Record) = a.obj

  implicit def coll2RecordColl(a: com.mongodb.DBCollection) = new RecordCollection(a)
}
