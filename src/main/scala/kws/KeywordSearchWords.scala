/*
 * Searches an indexed data set for each keyword in a NIST keyword file and writes the hits as a
 * kwslist XML file. combine checks its options, calls initdb and logs the settings. It then reads
 * the keyword file into a map from keyword text to keyword id, along with the longest phrase
 * length, and builds a WordIndex from the transcript. Inside one open output file, scoreWordSearch
 * calls back once per keyword, and each callback runs wordSearch and writes one detected_kwlist
 * block. The connection is closed afterwards.
 */
package kws

import Utils._

case class KeywordSearchWords(
  @arg(name="transcript", help="Transcript of the indexed data set (for scoring)")
  var transcript: String = "",
  @arg(name="kwlist", help="NIST formatted xml keyword file")
  var kwlist: String = "",
  @arg(name="max-adjacent-diff", help="Max amount of time (seconds) allowed between words to consider them adjacent")
  var maxDelta: Float = 0.1f,
  @arg(name="min-posterior", help="Only print hits to file with posteriors greater than or equal to this value")
  var minPosterior: Float = 0.0f,
  @arg(name="lowercase", help="Lowercase keywords if true")
  var lowercase: Boolean = false,
  @arg(name="trigrams", help="If true, search for trigrams rather than unigrams. Requires that trigrams be indexed")
  var trigrams: Boolean = true,
  @arg(name="score-file", help="Name for the score file output by the search")
  var scoreFile: String = "scoreFile",
  @arg(name="language", help="Language")
  var language: String = "",
  @arg(name="system-id", help="System id")
  var systemId: String = "",
  @arg(name="normalization", help="Whether or not to exponentially normalize posteriors.")
  var normalization: Boolean = false,
  @arg(name="beta", help="If normalization = true. Beta parameter value. See normalizeThreshold in WordSearchSupport")
  var beta: Float = 999.9f,
  @arg(name="total-sec", help="If normalization = true. Total size of audio corpus being search, in seconds")
  var totalSec: Float = 0.0f,
  @arg(name="server-name", help="Name of the index server")
  var serverName: String = "localhost",
  @arg(name="server-port", help="Port for connecting to index server")
  var serverPort: Int = 27017,
  @arg(name="database", help="Index the input into this database")
  var database: String = "kws",
  @arg(name="insert-interval", help="Number of records to buffer before inserting")
  var insertInterval: Int = 100
)(implicit val log: Log, val tmpdir: Arg[String], val Qfactory: JobQFactory )
extends Combiner[Any]
with DBSupport
with WordSearchSupport {

  /**
   * q is not used, and aggregate is returned unchanged, so the method's work is all side effects:
   * the database and the XML file.
   */
  def combine(q: JobQ, aggregate: Vector[Iterable[Any]]) = {

    /* Check variables. */
    assert(kwlist != "", "ERROR: No kwlist file specified.")
    assert(s2f(kwlist).existe, "ERROR: Unable to read kwlist %s" % kwlist)
    // With normalization on, the defaults fail this check, because totalSec defaults to 0.0 and
    // must be set above zero.
    if (normalization) assert(beta > 0.0f && totalSec > 0.0f, "ERROR: Normalization being used, but beta or totalSec. beta = " + beta + " totalSec = " + totalSec)
    // An empty transcript passes this check, and WordIndex is then built from the empty string.
    assert(transcript == "" || s2f(transcript).existe, "ERROR: Unable to read supplied transcript: " + transcript)

    /* --- Set up database --- */
    initdb

    // Log the search parameters.
    log("INFO", "------------Keyword Searching Parameters-------------")
    log("INFO", "transcript: %s", transcript)
    log("INFO", "kwlist file: %s", kwlist)
    log("INFO", "maximum adjacent time difference: %s", maxDelta.toString)
    log("INFO", "minimum posterior %s", minPosterior.toString)
    log("INFO", "lowercase keywords %s", lowercase)
    log("INFO", "trigrams: %s", trigrams.toString)
    log("INFO", "scoreFile: %s", scoreFile)
    log("INFO", "normalization: %s", normalization.toString)
    log("INFO", "beta: %s", beta.toString)
    log("INFO", "total audio corpus size (seconds): %s", totalSec.toString)
    log("INFO", "server name: %s", serverName)
    log("INFO", "server port: %s", serverPort.toString)
    log("INFO", "database: %s", database)
    log("INFO", "insert interval: %s", insertInterval.toString)
    log("INFO", "-----------------------------------------------------")

    /* Load transcription data (the WordIndex) into memory. */
    val (terms, maxPhraseLength) = readKwlist(kwlist)

    log("INFO", "Building the WordIndex from: " + transcript)
    // maxPhraseLength from the keyword file bounds the phrase length the index is built for.
    val truth =
      WordIndex(transcript, maxPhraseLength)

    log("INFO", "-----------------------------------------------------")

    // The output name is scoreFile plus ".xml", so the default gives "scoreFile.xml".
    withPrint(scoreFile + ".xml") { f => 

      f.println("<kwslist kwlist_filename=\"%s\" language=\"%s\" system_id=\"%s\">" % (kwlist, language, systemId) )

      // The keys of terms are the keyword texts and terms(w) is the kwid; each callback returns
      // the list of unique utterances for that keyword.
      scoreWordSearch(terms.keys.toList, truth)((w: String) => {
        log("INFO", "Querying for \"%s\" (%s)", w, terms(w))
        f.println("  <detected_kwlist kwid=\"%s\" search_time=\"1\" oov_count=\"0\">" % terms(w))

        // Spaces become semicolons, so "red car" is searched as "red;car"; with trigrams on, that
        // string also goes through PreprocessKeywords.
        val processed =
          if (trigrams) PreprocessKeywords(w.replaceAll(" ", ";"))
          else w.replaceAll(" ", ";")
        val (hits, uniqueUtts, nTrue) = wordSearch(processed, ngrams, audio, maxDelta, minPosterior, normalization, beta, totalSec)
        log("INFO", "Estimated nTrue: %f", nTrue)

        // Hits are written in reverse of the order wordSearch returned them; each is
        // tab-separated, and field 0 is not used.
        hits.reverse.map(_.split("\\t")).foreach( hit => { 
          val fn = hit(1)
          val start = hit(2).toFloat
          // Field 3 is an end time, so an end of 13.0 with a start of 12.5 gives a dur of 0.5.
          val duration = hit(3).toFloat - start
          val score = hit(4)
          val decision = hit(5)
  
          f.println("    <kw file=\"%s\" channel=\"1\" tbeg=\"%s\" dur=\"%s\" score=\"%s\" decision=\"%s\" />" % (fn, start, duration, score, decision))
        })
        f.println("  </detected_kwlist>")
        uniqueUtts.toList
      })
      f.println("</kwslist>")
    }

    conn.close
    aggregate
  }
}
