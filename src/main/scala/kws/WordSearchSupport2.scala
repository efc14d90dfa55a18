/*
 * Supplies keyword search over n-gram records, a normalized detection threshold and a scoring loop
 * for query functions; the concrete owner of the trait must provide the log. Search splits a
 * semicolon-separated keyword into terms and narrows the candidate utterances term by term through
 * queries on the ngrams collection. The scorer times each supplied query, compares its results
 * with a reference word index, and logs per-word and averaged recall, precision and query time.
 */
package kws

import com.mongodb.BasicDBObject
import Utils.Log

import kws.Record2dbo
import kws.dbo2Record

trait WordSearchSupport2 {

  val log: Log

 def wordSearch (
                           keyword : String,
                           ngrams : RecordCollection, audio : RecordCollection,
                           maxDelta : Float, minPosterior : Float,
                           normalization : Boolean,
                           beta : Float,
                           totalSec : Float
                          ) : (List[String], Set[String], Float) = {
    // Empty pieces are dropped, so "a;;b" yields two terms and a doubled semicolon adds none.
    val splitKws = keyword.split(";").filter(_ != "")
    val numKw = splitKws.length
      // Return utterances that contain the single keyword
    def singleWordSearch(singleKw: String) = {
        val query1 = Record("ngram" -> singleKw)
        ngrams.find(query1)
      }
    val results = if (numKw == 1) singleWordSearch(splitKws.head)
    else {
        var possibleUtts = Set[String]()
        for( (kw, idx) <- splitKws.zipWithIndex) {
          val query = if(idx==0) Record("ngram"->kw)
          // no candidate utterances left: use a query that matches nothing
          else if (possibleUtts.isEmpty) Record("ngram" -> "ThiSIsAJuNkHitThatWillNOTbEinthEdB:)")
          else Record("ngram" -> kw, "utt" -> Record("$in"-> possibleUtts.toList))
          val queryRes = ngrams.find(query)
          // Candidates are cleared before this term's results are read, so after each pass they
          // hold only utterances that matched every term so far; once the set is empty, later
          // terms use the no-match query.
          possibleUtts = Set()
          while (queryRes.hasNext) {
              val next = queryRes.next().asInstanceOf[BasicDBObject]
              val (utt, allHits) = (next.s("utt"), next.list("hits"))
              possibleUtts = possibleUtts + utt
            }
          }
        }

      (Nil, Set(), 0.0f)
    }

  // With nTrue=10, totalSec=100 and beta=2 the result is 10 / (50 + 5), about 0.18.
  def normalizeThreshold(nTrue: Float, totalSec: Float, beta: Float): Float = {

    /*
     * nTrue = number of true results
     * nSys  = number of system results
     * nFA   = number of false alarms
     *
     * nSys - nFA = nTrue
     * NormalisedThreshold = (nTrue / nSys) * ((1 / beta * totalSec) + (1-(1/beta)) * nTrue)
     * should be right to be (assume nSys >> nTrue)
     * NormalisedThreshold = (nTrue / (totalSec / beta + (beta-1) / beta * nTrue))
     *
     */

    nTrue / (totalSec / beta + (beta-1) / beta * nTrue)

  }

  def scoreWordSearch(words: Seq[String], truth: WordIndex)
                     (query: String => List[String]): Unit = {
    var total = 0L
    var rtotal, ptotal = 0f
    var existWords = 0

    words.foreach { w =>
      val start = System.nanoTime
      val results = query(w)
      val end = System.nanoTime
      // Elapsed time accumulates for every word, including those absent from the reference, but
      // the averages below divide by existWords only.
      total = total + (end - start)
      // Runs of semicolons become single spaces, e.g. "a;;b" becomes "a b".
      val indWords = w.split("\\;+").toList.mkString(" ")
      val (scores, totals) = truth.score(indWords, results)
      // Ignore the non-existing terms
      if( totals.rtotal != 0){
        rtotal = rtotal + totals.recall
        ptotal = ptotal + totals.precision
        existWords += 1
      }
      if(totals.rtotal == 0){
        log("INFO", indWords + " not found in the reference transcript.")
        log("INFO", "Number of false alarms: " + results.length.toString)
        log("INFO", "---------------------------------------------------")
      }
      else{
        log("INFO", "done. " + totals.toString)
        log("INFO", "---------------------------------------------------")
      }
    }

    log("INFO", "--------------------------------------------------------------------------------------")
    // total is in nanoseconds, so dividing by 1e9f gives seconds before averaging.
    log("SCORE", "Average query time = %.3f (seconds) \n", (total / 1e9f) / existWords)
    log("SCORE", "Average recall     = %.3f\n", rtotal / existWords)
    log("SCORE", "Average precision  = %.3f\n", ptotal / existWords)
    log("TABLE", "|||%.3f|%.3f|%.3f|", rtotal / existWords, ptotal / existWords, (total / 1e9f) / existWords)
  }

}
