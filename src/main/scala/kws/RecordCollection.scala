/*
 * Forwards inserts, queries, updates and index creation to a Mongo DBCollection, building index
 * key documents from key–value pairs through Record.
 */
package kws

import com.mongodb.{BasicDBObject, DBCollection, DBObject, WriteResult}

/**
 * Wrapper for mongo collections.
 */
class RecordCollection(coll: DBCollection) {
  def +=(a: BasicDBObject): WriteResult = coll.insert(a)
  def ++=(a: java.util.List[DBObject]) = coll.insert(a)
  def find(q: BasicDBObject) = coll.find(q)
  def find(q: BasicDBObject, fields: BasicDBObject) = coll.find(q, fields)
  def update(query: BasicDBObject, replaceWith: BasicDBObject) = coll.update(query, replaceWith)
  /**
   * Record here becomes a BasicDBObject through the package's implicit conversion; each pair is a
   * field and its index direction.
   */
  def ensureIndex(kv: (String, Any)*) = coll.ensureIndex(Record(kv: _*))
  /**
   * The pairs give the key document and cond is passed as the second argument, the options.
   */
  def ensureIndex(cond: BasicDBObject, kv: (String, Any)*) = coll.ensureIndex(Record(kv: _*), cond)
}
