/*
 * Command-line driver for keyword search over a MongoDB-backed collection of audio segments and
 * n-grams. `main` reads the first argument as a boolean. True runs the scoring mode, which writes
 * one XML fragment per keyword into tmpScores and then joins them into a single kwslist file.
 * False writes plain hit lines to a text file. Both modes fill the object's shared mutable
 * settings through `parseArgs`, then call `initdb`, check the required settings, and fill in the
 * corpus size before calling `wordSearch` from the mixed-in traits.
 */
package kws

import Utils._

import com.mongodb.BasicDBObject

import scala.collection.mutable.HashMap

object KWSDriver extends DBSupport with WordSearchSupport {
  var serverName = "localhost"
  var serverPort = 27017
  var database = ""
  var insertInterval = 100
  var minPost = 0.0f
  var normalization = true
  var maxDelta = 0.1f
  var beta = 999.9f
  /**
   * -1.0 means no size was given. When normalization is on, it is replaced by `getCorpusSize`.
   * With normalization off it stays -1.0 and is passed to `wordSearch` as is.
   */
  var totalSec = -1.0f
  var output = "hits"
  var lowercase = false
  var input = ""
  var referenceTranscript = ""
  val log = new Log

  /**
   * Adds up end minus start over every document returned for the query made by `Record()` with no
   * fields. For example, segments 0–12.5 and 30–40 give 22.5 seconds. If nothing is returned, the
   * result is 0.
   */
  def getCorpusSize: Float = {
    val q = Record()
    val allAudio = audio.find(q)
    var totalSize = 0.0f
    while (allAudio.hasNext) {
      val next = allAudio.next.asInstanceOf[BasicDBObject]
      val start = next.f("start")
      val end   = next.f("end"  )
      totalSize += (end - start)
    }
    totalSize
  }

  def parseArgs(args: Array[String]) {

    val usage = "\n" +
      "usage : $ java -cp hydec.jar:Utils.jar kws.KWSDriver true|false [args]\n" +
      "-sn | -server_name [string]     : server hosting mongo [default = \"localhost\"]\n" +
      "-sp | -server_port [integer]    : port for server hosting mongo [default = 27017]\n" +
      "-d  | -database [string]        : database name [REQUIRED]\n" +
      "-mp | -min_post [decimal]       : assign YES only to hits with posterior > min_post [default = 0.0]\n" +
      "-md | -max_delta [decimal]      : allow up to max_delta seconds between adjacent words [default = 0.1]\n" +
      "-n  | -norm [boolean]           : perform score normalization [default = true]\n" +
      "-b  | -beta [decimal]           : beta value for score normalization [default = 999.9]\n" +
      "-s  | -size [decimal]           : corpus size (in seconds) [calculated from database if not specified]\n" +
      "-o  | -output [string]          : write keyword hits to this file [default = \"hits\"]\n" +
      "-i  | -input [string]           : list of keywords to search for [REQUIRED]\n" +
      "-l  | -lowercase [boolean]      : lowercase keyword [default = false]\n" +
      "-r  | -reference [string]      : reference transcript [REQUIRED FOR SCORING]\n" +
      "-h  | -help                     : display this help message \n"

    val argIter = args.iterator
    var curArg = ""
    // Shrinks as flags are consumed. Both aliases of a flag are removed together, so giving -d and
    // then -database counts as a repeated flag.
    var remainingArgs = Set("-sn", "-server_name", "-sp", "-server_port", "-d", "-database", "-mp", "-min_post", "-n", "-norm", "-md", "-max_delta", "-b", "-beta", "-s", "-size",
                            "-o", "-output", "-l", "-lowercase", "-i", "-input", "-h", "-help", "-r", "-reference")

    val allowedArgs = Set("-sn", "-server_name", "-sp", "-server_port", "-d", "-database", "-mp", "-min_post", "-n", "-norm", "-md", "-max_delta", "-b", "-beta", "-s", "-size",
                          "-o", "-output", "-l", "-lowercase", "-i", "-input", "-h", "-help", "-r", "-reference")


    // Any exception reaches the catch below, which prints the usage text and exits with status 1.
    // That covers an unknown or repeated flag, a missing value, a value that fails `toInt`,
    // `toFloat` or `toBoolean`, and -h.
    try {
      // the first argument selects the mode and is handled by main
      argIter.next
      while (argIter.hasNext) {
        curArg = argIter.next
        allowedArgs.contains(curArg) match {
          case false => { System.err.println("\nERROR: Unknown flag %s" % curArg); throw new Exception }
          case true => {}
        }
        remainingArgs.contains(curArg) match {
          case false => { System.err.println("\nERROR: Flag %s already specified!" % curArg); throw new Exception }
          case true => {}
        }
        // A value-taking flag in the last position has nothing to read, so it is rejected here
        // rather than letting `argIter.next` fail.
        if (curArg != "-h" && curArg != "-help" && curArg != "-version" && !argIter.hasNext) {
          System.err.println("\nERROR: Flag %s specified without a value!" % curArg); throw new Exception
        }

        curArg match {
          case "-sn" | "-server_name"  => { serverName   = argIter.next; remainingArgs --= Set("-sn", "-server_name") }
          case "-sp" | "-server_port"  => { serverPort   = argIter.next.toInt; remainingArgs --= Set("-sp", "-server_port") }
          case "-d" | "-database"      => { database     = argIter.next; remainingArgs --= Set("-d", "-database") }
          case "-mp" | "-min_post"     => { minPost      = argIter.next.toFloat; remainingArgs --= Set("-mp", "-min_post") }
          case "-n" | "-norm"          => { normalization= argIter.next.toBoolean; remainingArgs --= Set("-n", "-norm") }
          case "-l" | "-lowercase"     => { lowercase    = argIter.next.toBoolean; remainingArgs --= Set("-l", "-lowercase") }
          case "-md" | "-max_delta"    => { maxDelta     = argIter.next.toFloat; remainingArgs --= Set("-md", "-max_delta") }
          case "-b" | "-beta"          => { beta         = argIter.next.toFloat; remainingArgs --= Set("-b", "-beta") }
          case "-s" | "-size"          => { totalSec     = argIter.next.toFloat; remainingArgs --= Set("-s", "-size") }
          case "-o" | "-output"        => { output       = argIter.next; remainingArgs --= Set("-o", "-output") }
          case "-i" | "-input"         => { input        = argIter.next; remainingArgs --= Set("-i", "-input") }
          case "-r" | "-reference"         => { referenceTranscript = argIter.next; remainingArgs --= Set("-r", "-reference") }
          // Help never sets anything; it throws only so that the catch prints the usage and exits.
          case "-h" | "-help"          => { remainingArgs --= Set("-h", "-help"); throw new Exception }
          case _ => {}
        }
      }
    } catch {
      case _: Exception => { System.err.println(usage); System.exit(1) }
    }
  }

  def main(args: Array[String]): Unit = {
    // An empty argument array fails at `head` before any parsing. A first argument other than true
    // or false (in any letter case) throws from `toBoolean`.
    val choice = args.head.toBoolean
    if (choice) keywordSearchScore(args)
    else keywordSearch(args)
  }

  def keywordSearch(args: Array[String]) {
    parseArgs(args)
    initdb

    // These run after `parseArgs` and `initdb`. A failure raises an AssertionError with the
    // message rather than printing the usage text.
    assert(database != "", "ERROR: Database not specified!")
    assert(input != "", "ERROR: No input kwlist specified!")

    if (totalSec == -1.0f && normalization) totalSec = getCorpusSize
    withPrint(output) { f =>
      for (incomingQuery <- new FileLines(input)) {
        log("INFO", "Querying for: %s" % incomingQuery)
        val (hits, unique, nTrue) = {
          val processedQuery = lowercase match {
            // Every Unicode separator becomes ';' before preprocessing. For example, "New York"
            // becomes "New;York", or "new;york" when lowercasing is on.
            case true => PreprocessKeywords(incomingQuery.toLowerCase.replaceAll("\\p{Z}", ";"))
            case false => PreprocessKeywords(incomingQuery.replaceAll("\\p{Z}", ";"))
          }
          wordSearch(processedQuery, ngrams, audio, maxDelta, minPost, normalization, beta, totalSec)
        }
        // Only the hit lines are written, in reverse of the list's order. The unique set and nTrue
        // are not used in this mode.
        hits.reverse.foreach(f.println(_))
      }
    }

    conn.close
  }

  def keywordSearchScore(args: Array[String]) {
    parseArgs(args)
    initdb

    assert(database != "", "ERROR: Database not specified!")
    assert(input != "", "ERROR: No input kwlist specified!")
    assert(referenceTranscript != "", "ERROR: Precision/Recall scoring requires a reference transcript")

    if (totalSec == -1.0f && normalization) totalSec = getCorpusSize

    // `terms` maps each keyword to the id used both in its file name and in its kwid attribute.
    // `maxPhraseLength` bounds the phrases indexed from the reference transcript.
    val (terms, maxPhraseLength) = readKwlist(input)

    log("INFO", "Building the WordIndex from: " + referenceTranscript)
    val truth: WordIndex = WordIndex(referenceTranscript, maxPhraseLength)
    log("INFO", "-----------------------------------------------------")

    // An existing directory is reused, emptied of an earlier run's scores.
    s2f("tmpScores").mkdir
    s2f("tmpScores").listFiles.foreach(_.delete)

    // For each keyword, the callback runs the search, writes that keyword's detected_kwlist
    // fragment, and returns the utterances the search reported as unique. Those are scored against
    // `truth` by `scoreWordSearch`.
    scoreWordSearch(terms.keys.toList,
                            truth)(w => {
                              log("INFO", "Querying for \"%s\" (%s)", w, terms(w))
                              var uniqueUtts = Set[String]()
                              withPrint("tmpScores/" + terms(w) + ".xml") { f =>
                                f.println("  <detected_kwlist kwid=\"%s\" search_time=\"1\" oov_count=\"0\">" % terms(w))
                                val (hits, unique, nTrue) = {
                                  // Unlike plain search mode, only ordinary spaces are turned into
                                  // ';' here, and no lowercasing is applied.
                                  val processed = PreprocessKeywords(w.replaceAll(" ", ";"))
                                  wordSearch(processed, ngrams, audio, maxDelta, minPost, normalization, beta, totalSec)
                                }
                                uniqueUtts = unique
                                log("INFO", "Estimated nTrue: %f", nTrue)
                                // Each hit is a tab-separated line. Field 1 is the file, 2 the
                                // start, 3 the end, 4 the score and 5 the decision. The duration
                                // is end minus start: 12.30 and 12.85 give about 0.55, printed as
                                // a float.
                                hits.reverse.map(_.split("\\t")).foreach { hit =>
                                  val fn = hit(1)
                                  val start = hit(2).toFloat
                                  val duration = hit(3).toFloat - start
                                  val score = hit(4)
                                  val decision = hit(5)
                                  f.println("    <kw file=\"%s\" channel=\"1\" tbeg=\"%s\" dur=\"%s\" score=\"%s\" decision=\"%s\" />" % (fn, start, duration, score, decision))
                                }
                                f.println("  </detected_kwlist>")
                              }
                              uniqueUtts.toList
                            })

    // The combined list goes to the output name plus ".xml", wrapping the fragments from tmpScores
    // in a kwslist element.
    withPrint(output + ".xml") { f =>
      f.println("<kwslist kwlist_filename=\"%s\" language=\"\" system_id=\"\">" % input)
      // Every file in tmpScores is concatenated, in whatever order listFiles returns.
      s2f("tmpScores").listFiles.map(_.getAbsolutePath).foreach { file =>
        for (entry <- new FileLines(file))
          f.println(entry)
      }
      f.println("</kwslist>")
    }


    // The connection is closed only on normal completion; an exception thrown earlier skips this
    // line.
    conn.close
  }

}
