/*
 * Runs a keyword search over a phone index and scores it against a word index built from a
 * transcript. Search terms come from a file, one per line, or from a string split on whitespace;
 * words within a term are joined by semicolons. The longest term sets the phrase length of the
 * word index. Each term is expanded to phone bigrams through the dictionary, filtered by fastpass,
 * then checked by pass2 with a threshold.
 */
package kws

import Utils._
import corpus.HTKDictionary

case class KeywordSearchPhones(
  @arg(name = "transcript", help = "Transcript of the indexed data set (for scoring)")
  var transcript: String = "transcript",
  @arg(name = "dictionary", help = "Pronunciation dictionary for lookup of search terms (HTK format)")
  var dictionary: String = "",
  @arg(name = "search-terms-file", help = "Path to file containing the search terms")
  var searchTermsFile: String = "",
  @arg(name = "search-terms", help = "Search terms list in the configuration or script file")
  var searchTerms: String = "",
  @arg(name = "pass2-threshold", help = "Second pass threshold per ngram")
  var pass2Threshold: Float = 15.0f,
  @arg(name = "server-name", help = "Name of the index server")
  override var serverName: String = "localhost",
  @arg(name = "server-port", help = "Port for connecting to index server")
  override var serverPort: Int = 27017,
  @arg(name = "database", help = "Index the input into this database")
  override var database: String = "kws",
  @arg(name = "insert-interval", help = "Number of records to buffer before inserting")
  override var insertInterval: Int = 100)(
    implicit override val log: Log,
    val tmpdir: Arg[String],
    val Qfactory: JobQFactory) extends Combiner[Any] with DBSupport with PhoneSearchSupport {

  // Looks up every search term in the phone index and scores the hits
  // against the word index built from the transcript
  def combine(q: JobQ, aggregate: Vector[Iterable[Any]]): Vector[Iterable[Any]] = {
    println(searchTerms)

    // An empty transcript path passes this check; any other path must exist.
    assert(transcript == "" || s2f(transcript).existe, "ERROR: Unable to read supplied transcript: " + transcript)
    assert(searchTermsFile != "" || searchTerms != "", "ERROR: No searchTermsFile or searchTerms specified!")

    // initdb runs before any query, and conn is closed only after all scoring ends.
    initdb
    val dict = new HTKDictionary(dictionary)
    var terms = Set[String]()
    var maxPhraseLength = 0

    if (searchTermsFile == "") {
      // Splits on Unicode separators, so "new;york city" gives two terms; the first has two words.
      val splitLines = searchTerms.split("""\p{Z}""").toList
      splitLines.foreach(x => terms += x)
      splitLines.foreach(s => {
        // Runs of semicolons count as one separator, so "a;;b" still has length 2.
        val indTerms = s.split("""\;+""").toList
        if (indTerms.length > maxPhraseLength)
          maxPhraseLength = indTerms.length})
    } else {
      FileLines(searchTermsFile).foreach(line => {
        terms += line.trim
        val indTerms = line.trim.split("""\;+""").toList
        if (indTerms.length > maxPhraseLength)
          maxPhraseLength = indTerms.length
      })
    }

    log("INFO", "Building the WordIndex from: " + transcript)
    // The index must cover phrases as long as the longest term.
    val truth = WordIndex(transcript, maxPhraseLength)
    
    scorePhoneSearch(terms.toList, truth) { w =>
      log("INFO", "Querying for \"%s\"", w.replaceAll(";", " "))
      // The term is looked up as written, semicolons included; an unknown term stops the run.
      assert(dict.isDefinedAt(w), "ERROR: " + w + " is not found in the dictionary: " + dictionary)
      pass2(ngrams, dict.ngrams(w, 2), 
          fastpass(utts, dict.ngrams(w, 2)), pass2Threshold)
    }

    conn.close()

    // The input aggregate is passed through unchanged.
    aggregate
  }
}
