package kws

import com.mongodb.Mongo

trait DBSupport {
  var serverName: String
  var serverPort: Int

  var database: String
  var insertInterval: Int

  var conn: Mongo = null
  var db: com.mongodb.DB = null
  var utts: RecordCollection = null          // collection of utterance records
  var ngrams: RecordCollection = null  // collection of n-gram records
  var audio: RecordCollection = null   // collection of audio records

  /**
   * Must run before any use of conn, db or the collections, which stay null until then.
   */
  def initdb() {
    conn = new Mongo(serverName, serverPort)
    db = conn.getDB(database)

    // Assigning a DBCollection here relies on the implicit coll2RecordColl in the package object.
    ngrams = db.getCollection("ngrams")
    utts = db.getCollection("utts")
    audio = db.getCollection("audio")
  }
}
