/*
 * Builds a MongoDB keyword-search index from decoder output. combine requires each aggregate to be
 * an IndexSet, opens the database for it under a checkpoint and calls index, closing the
 * connection afterwards. index first writes one audio record per segment, holding that segment's
 * one-best transcript. It then streams a whitespace-split n-gram file whose lines are grouped by
 * utterance, and indexUtterance flushes the accumulated hits each time the utterance id changes.
 * Once every aggregate is done, combine reopens the database and creates the indexes on the ngrams
 * and audio collections.
 */
package kws

import Utils._
import corpus._
import scala.collection.mutable.HashMap
import decode.DecoderOutput
import java.util.ArrayList
import com.mongodb.casbah.Imports._

case class Index(
  @arg(name="dictionary", help="Pronunciation dictionary for lookup of search terms (HTK format)")
  var dictionary: String = "",
  @arg(name="server-name", help="Name of the index server")
  var serverName: String = "localhost",
  @arg(name="server-port", help="Port for connecting to index server")
  var serverPort: Int = 27017,
  @arg(name="database", help="Index the input into this database")
  var database: String = "kws",
  @arg(name="insert-interval", help="Number of records to buffer before inserting")
  var insertInterval: Int = 100,
  @arg(name="indexOnlyVocab", help="Only index these words/phrases.")
  var indexOnlyVocab: String = ""
)(
  implicit val log: Log, val tmpdir: Arg[String], val Qfactory: JobQFactory
) extends Combiner[DecoderOutput] with DBSupport {

  var vocab = Set[String]()
  // Each vocab line is trimmed; while the set stays empty, no vocab filtering is applied.
  for(v <- FileLines(indexOnlyVocab)) vocab += v.trim
  val splitter = "\\s+".r

  def index(fn: String, dict: Dictionary, agg: Iterable[DecoderOutput]) {
    var curutt = ""
    // Unseen keys read as Float.MinValue instead of throwing.
    var maxP = new HashMap[String, Float]() { override def default(k:String) = Float.MinValue }
    // Keyed by n-gram, then by start time, so hits sharing a start time collapse into one Event.
    var ungrams = new HashMap[String, HashMap[Float, Event]]() { override def initialSize = 20000 }
    // Maps the first word of each two-word n-gram to the set of words seen after it.
    var bigrams = new HashMap[String, Set[String]]() { override def initialSize = 80 }
    var buffer = new ArrayList[DBObject]()

    // Flushes the n-grams of the current utterance (restricted to the vocab) and starts the next one
    def indexUtterance(next: String) {
      // Only vocab entries are written; an empty vocab (no indexOnlyVocab file) keeps every n-gram.
      for ((ng, hits) <- ungrams if vocab.isEmpty || vocab(ng)) {
        buffer add Record2dbo(Record(
          "utt"    -> curutt.replaceAll(".cep",""),
          "ngram"  -> ng,
          "maxP"   -> maxP(ng),
          "hits"   -> (for (ev <- hits.values) yield ev.toObject).toArray
        ))
        // Writes go out in batches of exactly insertInterval; at zero or below this never fires
        // and everything waits for the final flush after the loop.
        if (buffer.size == insertInterval) {
          ngrams ++= buffer
          buffer = new ArrayList[DBObject]()
        }
      }
      val u = Record("utt" -> curutt.replaceAll(".cep",""))
      // Mongo field names can't hold '.' or start with '$' (words like "u.s."); fastpass asks for phones
      for ((l, rs) <- bigrams if !l.contains(".") && !l.startsWith("$")) u(l) = rs.toArray
      utts += u
      // The caller's next id becomes current, and every per-utterance map is replaced so no hits
      // carry over.
      curutt = next
      ungrams = new HashMap[String, HashMap[Float, Event]]() { override def initialSize = 20000 }
      maxP = new HashMap[String, Float]() { override def initialSize = 3000 }
      bigrams = new HashMap[String, Set[String]]() { override def initialSize = 80 }
    }

    // Indexing the audio collection

    for (a <- agg) {
      // Keeps the last path component up to its first dot, e.g. "/data/a/x.1.wav" gives "x".
      val whole = a.inputfn.split("\\/+").toList
      val part = whole(whole.length -1).split("\\.+")
      val filename = part(0)
      val segments = a.segments
      for (seg <- segments) {
        val transList = seg.onebest.words
        val trans = transList map (_.typedName) mkString(" ")
        audio += Record2dbo(Record(
          "uttID" -> seg.name,
          "start" -> seg.start,
          "end" -> seg.end,
          "filename" -> filename,
          "transcript" -> trans))
    	}
    }

    // Indexing the fsts for ngrams

    log.startProgress(50, 20000)
    for {
      ln <- FileLines(fn).view
      l = splitter.pattern.split(ln.trim)
    } {
      // The first line only sets curutt; later id changes flush the previous utterance, so lines
      // must be grouped by utterance or a repeated id yields a second record.
      if (l(0) != curutt && curutt != "")
        indexUtterance(l(0))
      else if (l(0) != curutt)
        curutt = l(0)

      // Columns are utterance, start, end and posterior, with all remaining tokens forming the
      // n-gram.
      val ngram = corpus.oct2string(l.slice(4, l.length) mkString(" "))
      val post = l(3).toDouble.toFloat
      val (start, end) = (l(1).toFloat, l(2).toFloat)

      if (!ungrams.isDefinedAt(ngram)) ungrams(ngram) = HashMap()
      // Six columns means a two-word n-gram.
      if (l.length == 6) {
        if (!bigrams.isDefinedAt(l(4))) bigrams(l(4)) = Set()
        bigrams(l(4)) += l(5)
      }
      if (!maxP.isDefinedAt(ngram) || post > maxP(ngram)) maxP(ngram) = post
      // Repeated start times are merged, e.g. (1.0, 1.5, 0.3) then (1.0, 1.8, 0.2) leaves
      // Event(1.0, 1.8, 0.3): longest end, highest posterior.
      if (!(ungrams(ngram) isDefinedAt start)) {
        ungrams(ngram)(start) = Event(start, end, post)
        log.progress
      } else {
        if (end > ungrams(ngram)(start).end) ungrams(ngram)(start).end = end
        if (post > ungrams(ngram)(start).p) ungrams(ngram)(start).p = post
      }
    }
      
    // Flushes the last utterance; "dummy" only fills the next-id slot.
    if (curutt != "") indexUtterance("dummy")
    // Writes whatever is left over from a final partial batch.
    if (buffer.size > 0) ngrams ++= buffer
    log.endProgress("ngram records.")
  }
  
  def combine(q: JobQ, aggregate: Vector[Iterable[DecoderOutput]]) = {
    log("INFO", "------------Index Parameters-------------")
    log("INFO", "dictionary: %s", dictionary)
    log("INFO", "server name: %s", serverName)
    log("INFO", "server port: %s", serverPort.toString)
    log("INFO", "database: %s", database)
    log("INFO", "insert interval: %s", insertInterval.toString)
    log("INFO", "keep only vocab file: %s", indexOnlyVocab)
    log("INFO", "Vocab to keep: " + vocab)
    log("INFO", "-----------------------------------------------------")
    aggregate.zipWithIndex.foreach {
      case (a,i) => {
	      log("INFO", "Processing aggregate: %s" % i)
        a match {
          case IndexSet(fn, _) =>
            // The finally clause closes the connection even when index throws.
            q.checkpoint(jobName(i), 0, { 
              val dict = new HTKDictionary(dictionary)
              initdb
              try {
                index(fn, dict, a)
                log("ROBIN","Done with %s" % i)
              } finally conn.close
            })
          case _ =>
            // Only IndexSet aggregates carry an n-gram file, so anything else stops the run.
            assert(false, "ERROR: cannot index raw decoder output -- use NgramsFromLattices() first!")
        }
      }
    }
    initdb
    log("INFO", "Creating database structure.")
    ngrams.ensureIndex("utt" -> 1)
    ngrams.ensureIndex("ngram" -> 1)
    ngrams.ensureIndex(Record2dbo(Record("sparse" -> true)), "utt" -> 1)
    ngrams.ensureIndex(Record2dbo(Record("sparse" -> true)), "ngram" -> 1)
    // Each (utt, ngram) pair may be stored only once.
    ngrams.ensureIndex(Record2dbo(Record("unique" -> true)), "utt" -> 1, "ngram" -> 1)
    ngrams.ensureIndex(Record2dbo(Record("sparse" -> true)), "maxP" -> 1)
    // Ensuring indexes for the 'audio' collection
    audio.ensureIndex("uttID" -> 1)
    audio.ensureIndex("start" -> 1)
    audio.ensureIndex("end" -> 1)
    audio.ensureIndex("filename" -> 1)
    audio.ensureIndex("transcript" -> 1)
    conn.close
    // The aggregates are returned unchanged; the index is the only output.
    aggregate
  }
}
