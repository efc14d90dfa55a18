/*
 * Searches stored utterances for a phone n-gram sequence in two stages, and measures such
 * searches. fastpass picks candidate utterances by bigram fields, pass2 scores candidates by
 * chaining per-n-gram hits in query order, and scorePhoneSearch times any query function per word
 * and averages recall and precision from a WordIndex.
 */
package kws

import collection.mutable.ArrayBuffer
import collection.mutable.HashMap
import Utils.Log
import com.mongodb.BasicDBObject

trait PhoneSearchSupport {

  val log:Log

  /**
   * Matches exactly two whitespace-free tokens; fastpass skips every other n-gram.
   */
  val Bigram = """^(\S+)\s+(\S+)$""".r

  /**
   * Bigrams "a b" and "a c" become the condition a: {$in: [b, c]}. The utt values come back in
   * reverse cursor order because each one is prepended.
   */
  def fastpass(utts:RecordCollection, ngs:List[String]):List[String] = {
    val q = Record() 
    val bigrams = new HashMap[String, Set[String]]()
    ngs.foreach { ng =>
      ng match {
        case Bigram(l,r) =>
          if (!bigrams.isDefinedAt(l)) bigrams(l) = Set()
          bigrams(l) = bigrams(l) + r
        case _ => {}
      }
    }
    for ((k,v) <- bigrams) {
      val vl = new java.util.ArrayList[String]()
      v foreach { ph => vl.add(ph) }
      q(k) = Record("$in" -> vl)
    }
    val res = utts.find(q, Record("utt" -> 1))
    var ret:List[String] = List()
    while (res.hasNext) {
      val x = res.next.asInstanceOf[BasicDBObject]
        ret = x.s("utt") :: ret
    }
    return ret
  }

  /**
   * The first n-gram's hits score their own p. A later n-gram's hit counts only if it is compat
   * with a hit kept for the previous n-gram, and it scores that hit's score plus its own p.
   * Utterances with no such chain drop out, and each query searches only the survivors.
   */
  def pass2(ngrams:RecordCollection, ngs:List[String], utts:List[String], threshold:Float):List[String] = {
    var hits = new HashMap[String, ArrayBuffer[(Event,Float)]]()
    var hitscore = new HashMap[String, Float]()
    var bscore = Float.MinValue
    for ((ng, i) <- ngs.zipWithIndex) {
        val q = Record("ngram" -> ng, "utt" -> Record("$in" -> (if (i == 0) utts.toArray else hitscore.keys.toArray)))
        val res = ngrams.find(q, Record("utt" -> 1, "hits" -> 1))

        val nhits = new HashMap[String, ArrayBuffer[(Event,Float)]]()
        val nbest = new HashMap[String, Float]()
        var nbscore = Float.MinValue

        while (res.hasNext) {
          val x = res.next.asInstanceOf[BasicDBObject]
          val (utt, hts) = (x.s("utt"), x.list("hits"))
          hts.toArray.foreach { ho => val h = ho.asInstanceOf[BasicDBObject]
            val ev = Event(h.f("start"), h.f("end"), h.f("p"))
            if (!nhits.isDefinedAt(utt)) nhits(utt) = new ArrayBuffer[(Event, Float)]()
            if (i == 0) {
              nhits(utt) += (ev -> ev.p)
              if (ev.p > nbscore) nbscore = ev.p
              if (! nbest.isDefinedAt(utt) || ev.p > nbest(utt)) nbest(utt) = ev.p
            } else {
              if (hits.isDefinedAt(utt)) {
                hits(utt).find(x => x._1 compat ev) match {
                  case Some(x) => {
                    val score = x._2 + ev.p
                    if (score > nbscore) nbscore = score
                    nhits(utt) += (ev -> score)
                    if (! nbest.isDefinedAt(utt) || score > nbest(utt)) nbest(utt) = score
                  }
                  case _ =>
                }
              }
            }
          }
        }

        // Swap in this round's results so the next n-gram extends only these hits.
        hitscore = nbest
        hits = nhits
        bscore = nbscore
    }
    // Example: 3 n-grams and threshold 0.5 give a window of 1.5, so with a best of -2.0 a score of
    // -3.2 stays and -3.6 ends the list. Empty ngs yields an empty list.
    val ret = hitscore.keys.toList.sortWith( hitscore(_) > hitscore(_) )
    // keep utterances whose score is close enough to the best one
    ret.takeWhile { x => bscore - hitscore(x) < ngs.length * threshold }
  }


  /**
   * Runs of ';' in a word become a single space before scoring. Averages divide by words.length,
   * so an empty words gives NaN.
   */
  def scorePhoneSearch(words:Seq[String], truth:WordIndex)(query: (String => List[String])) {

    var total:Long = 0
    var rtotal = 0.0f
    var ptotal = 0.0f

    words.foreach { w => {

      val start = System.nanoTime()

      val results = query(w)

      val end = System.nanoTime()
      total += (end - start)

      val (scores, totals) = truth.score(w.replaceAll(";+", " "), results)
      rtotal += totals.recall
      ptotal += totals.precision

      results.zip(scores).foreach { case (u, r) => log("INFO","Utterance: %20s %3s\n", u, r)}
      log("INFO","done. "+ totals.toString)
    }}

    log("INFO","--------------------------------------------------------------------------------------")
    log("SCORE","Average query time = %.3f (seconds) \n", total/1000000000.0f/words.length)
    log("SCORE","Average recall     = %.3f\n", rtotal/words.length)
    log("SCORE","Average precision  = %.3f\n", ptotal/words.length)
    log("TABLE","|||%.3f|%.3f|%.3f|", rtotal/words.length, ptotal/words.length, total/1000000000.0f/words.length)
  }

}
