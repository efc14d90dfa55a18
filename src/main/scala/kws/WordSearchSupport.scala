/*
 * Keyword search over stored n-gram hits. wordSearch splits a keyword on semicolons, chains each
 * n-gram's hits within the same utterance into whole-keyword hits, and maps them onto audio files.
 * It then labels each hit YES or NO, using either the raw product of posteriors or a normalized
 * score from normalizeThreshold. readKwlist loads keyword texts and ids from an XML keyword list.
 * scoreWordSearch times a query function over many keywords and logs averaged recall and precision
 * against a reference index.
 */
package kws

import scala.collection.mutable.HashMap
import Utils.Log
import com.mongodb.BasicDBObject

trait WordSearchSupport {

    /**
     * Supplied by the implementing class; used only by scoreWordSearch.
     */
    val log: Log

    def wordSearch (
        keyword: String,
        ngrams: RecordCollection,
        audio: RecordCollection,
        maxDelta: Float,
        minPosterior: Float,
        normalization: Boolean,
        beta: Float,
        totalSec: Float
    ) : (List[String], Set[String], Float) = {
        // Holds the partial chains built from the n-grams handled so far; each pass replaces its
        // contents with the chains extended by one more n-gram.
        var hitAccum = HashMap[String, (Float, Float, Float, String)]()
        // key:   the concatenated hit descriptions of the n-grams so far (ngram, utterance, start, end, p)
        // value: start time, end time, p, utterance ID, i.e. (4915,5811,0.3332,007B-003496-0062770)
        var nTrue = 0.0f

        // "a;;b" and "a;b" both yield List(a, b), because runs of semicolons count as one
        // separator.
        val kwsSep = keyword.split("\\;+").toList
        for ( (kw,i) <- kwsSep.zipWithIndex ) {

            // This reduces to "no chains left and not the first n-gram": once one n-gram extends
            // nothing, every later n-gram is skipped, and the keyword ends with no hits.
            if (hitAccum.isEmpty && !(hitAccum.isEmpty && i == 0)) {
                // an earlier n-gram found no hits, so there is nothing to extend
            } else {
                // Built separately so that the lookups on hitAccum inside the loop see only the
                // previous pass's chains.
                var tempHitAccum = HashMap[String, (Float, Float, Float, String)]()
                if (i == 0) {
                    // first, find all the hits of the first n-gram
                    val q = Record("ngram" -> kw)
                    val res = ngrams.find(q)
                    while (res.hasNext) {
                        val x = res.next.asInstanceOf[BasicDBObject]
                        val utt: String = x.s("utt")
                        val allHits = x.list("hits")

                        for (hit <- allHits.toArray) {
                            val h = hit.asInstanceOf[BasicDBObject]
                            val start: Float = h.f("start")
                            val end: Float = h.f("end")
                            val p: Float = h.f("p")
                            // The trailing tab lets the next n-gram's description be appended
                            // directly to form a longer key.
                            val ng: String = kw + "\t" + utt + "\t" + start + "\t" + end + "\t" + p + "\t"
                            tempHitAccum(ng) =(start, end, p, utt)
                        }
                    }
                } else { // i > 0
                    // The query is limited to the chain's own utterance (utt._4), so one keyword
                    // hit never spans utterances.
                    for ((n,utt) <- hitAccum) {
                        val q = Record("ngram" -> kw, "utt" -> utt._4)
                        val res = ngrams.find(q)
                        while (res.hasNext) {
                            val x = res.next.asInstanceOf[BasicDBObject]
                            val allHits = x.list("hits")
                            for (hit <- allHits.toArray) {
                                val h = hit.asInstanceOf[BasicDBObject]
                                val start: Float = h.f("start")
                                val end: Float = h.f("end")
                                val p: Float = h.f("p")
                                val ng: String = kw + "\t" + utt._4 + "\t" + start + "\t" + end + "\t" + p + "\t"
                                // The new n-gram may not start before the chain's start and may
                                // begin at most maxDelta after the chain's end. For example, with
                                // a chain of (4915, 5811), a start of 5850 passes when maxDelta is
                                // 50.
                                if (start >= hitAccum(n)._1 && start - hitAccum(n)._2 <= maxDelta) {
                                    // Keeps the chain's start, moves its end to this n-gram's end,
                                    // and multiplies the posteriors together.
                                    tempHitAccum(n + ng) = (hitAccum(n)._1, end, p * hitAccum(n)._3, utt._4)
                                }
                            }

                        }
                    }
                }

                hitAccum.clear()
                for ( (x,y) <- tempHitAccum ) { //copy tempHitAccum to hitAccum for next iteration
                    hitAccum(x) = y
                }
            }
        } // end of the i loop, i.e. the n-grams in question.

        // Keys sorted by descending combined posterior.
        val ret = hitAccum.keys.toSet.toList.sortWith( hitAccum(_)._3 > hitAccum(_)._3 )
        // ret is the final hits of the whole key word.

        for(r <- ret) {
            // nTrue is the sum of all hit posteriors, YES and NO alike; it feeds the normalization
            // threshold.
            nTrue = nTrue + hitAccum(r)._3
        }

        var out = List(): List[String]
        var uniqueUttIDs: Set[String] = Set()
        var idx: Int = 0
        for (r <- ret) { // r is a key of hitAccum
            val curUttID: String = hitAccum(r)._4
            val w = Record("uttID" -> curUttID)
            val res = audio.find(w)
            // Only the first audio record for the utterance is used.
            val x = res.next.asInstanceOf[BasicDBObject]
            val fn: String = x.s("filename")
            val s: Float = x.f("start")
            val e: Float = x.f("end")

            // The utterance-relative times are shifted by the utterance's start in the recording
            // and capped at its end.
            val hypStart = if ( (s + hitAccum(r)._1) > e) e else (s + hitAccum(r)._1)
            val hypEnd   = if ( (s + hitAccum(r)._2) > e) e else (s + hitAccum(r)._2)

            // we output the start/end time relative to the start time of the original audio recording.
            var outHeader = kwsSep.mkString(" ") + "\t" + fn + "\t" + hypStart + "\t" + hypEnd
            if (normalization == true) {
                val kwThresh: Float = normalizeThreshold(nTrue, totalSec, beta)
                // The exponent log(0.5)/log(kwThresh) maps a posterior equal to kwThresh onto 0.5.
                // For example, with kwThresh 0.25 the exponent is 0.5, so 0.25 becomes 0.5 and
                // 0.64 becomes 0.8.
                val p = scala.math.pow(hitAccum(r)._3, (math.log(0.5)/math.log(kwThresh)) ).toFloat
                if (p >= 0.5 && p >= minPosterior) {
                    outHeader = outHeader + "\t" + p + "\t" + "YES"
                    uniqueUttIDs = uniqueUttIDs + curUttID
                } else {
                    outHeader = outHeader + "\t" + p + "\t" + "NO"
                }
            } else {
                if (hitAccum(r)._3 >= minPosterior) {
                    outHeader = outHeader + "\t" + hitAccum(r)._3 + "\t" + "YES"
                    uniqueUttIDs = uniqueUttIDs + curUttID
                } else {
                    outHeader = outHeader + "\t" + hitAccum(r)._3 + "\t" + "NO"
                }
            }

            // Prepending reverses the order, so the lowest-scoring hit ends up first in out.
            out = outHeader :: out
        }
        // Note: out is a reverse-order list that contains all the found "key outHeader" pairs,
        // i.e. give a specific key word, we may find many of its occurances across various files..

        (out, uniqueUttIDs, nTrue)
    }

    /**
     * With nTrue 2, totalSec 3600 and beta 10, this gives 2/(360 + 0.9·2) ≈ 0.0055; with beta 1 it
     * is nTrue/totalSec.
     */
    def normalizeThreshold( nTrue:Float, totalSec:Float, beta:Float ) = {
        nTrue / (totalSec / beta + (beta - 1) / beta * nTrue)
    }

    /**
     * Keyword text -> kwid of a NIST kwlist (<kw kwid="KW-1"><kwtext>some words</kwtext></kw>), and
     * the most words in a keyword.
     */
    def readKwlist(fn: String): (HashMap[String, String], Int) = {
        // Each kw element is expected to hold a kwtext child and a kwid attribute.
        val kws = javax.xml.parsers.DocumentBuilderFactory.newInstance.newDocumentBuilder.parse(new java.io.File(fn)).getElementsByTagName("kw")
        // Whitespace inside a keyword text collapses to single spaces. If two entries have the
        // same text, the later one's kwid wins. The second result is 0 when the list is empty.
        val terms = HashMap((0 until kws.getLength).map(kws.item(_).asInstanceOf[org.w3c.dom.Element]).map(e =>
            e.getElementsByTagName("kwtext").item(0).getTextContent.trim.split("\\s+").mkString(" ") -> e.getAttribute("kwid")): _*)
        (terms, (0 +: terms.keys.map(_.split(" ").length).toSeq).max)
    }

    def scoreWordSearch (
        words: Seq[String],
        truth: WordIndex
    ) (
        query: String => List[String]
    ) {
        // Sum of query times in nanoseconds.
        var total = 0L
        var rtotal = 0f
        var ptotal = 0f
        var existWords = 0

        words.foreach( w => {
            val start = System.nanoTime()
            val results = query(w)
            val end = System.nanoTime()
            total += end - start

            // Turns the semicolon-separated form into space-separated words, as the reference
            // index expects.
            val indWords = w.split("\\;+").toList.mkString(" ")
            val (scores, totals) = truth.score(indWords, results)
            // Only keywords present in the reference (rtotal non-zero) count toward the averaged
            // recall and precision.
            if (totals.rtotal != 0) {
                rtotal += totals.recall
                ptotal += totals.precision
                existWords += 1
            }
            if (totals.rtotal == 0) {
                log("INFO", indWords + " not found in the reference transcript.")
                log("INFO", "Number of false alarms: " + results.length)
                log("INFO", "---------------------------------------------------")
            } else {
                log("INFO", "done. " + totals.toString())
                log("INFO", "---------------------------------------------------")
            }
        })
        log("INFO", "--------------------------------------------------------------------------------------")
        // The summed time covers every keyword's query but is divided by the count of keywords
        // found in the reference.
        log("SCORE", "Average query time = %.3f (seconds) \n", total / 1000000000f / existWords)
        log("SCORE", "Average recall     = %.3f\n", rtotal / existWords)
        log("SCORE", "Average precision  = %.3f\n", ptotal / existWords)
        // A pipe-separated row of recall, precision and time.
        log("TABLE", "|||%.3f|%.3f|%.3f|", rtotal / existWords, ptotal / existWords, total / 1000000000f / existWords)
    }

}
