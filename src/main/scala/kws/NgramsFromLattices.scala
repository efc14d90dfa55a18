/*
 * Builds ngram index files from recognition lattices by running the external lattice-tool program
 * with the configured order, posterior scale, time tolerance, count floor and optional ignore-word
 * list. Used directly, doit runs one command per segment and writes a separate index file for
 * each. Used as a parallel process, start first writes all of a chunk's lattice paths into a list
 * file and then queues a single job for the chunk. collector then pairs that chunk's index file
 * with the inputs it came from.
 */
package kws

import Utils._
import decode.DecoderOutput
import decode.RecoSegment

case class NgramsFromLattices(
  @arg(name = "index-dir", help = "Write ngram index files to this directory")
  var indexDir: String = "",
  @arg(name = "max-index-order", help = "Maximum order of ngrams to index")
  var maxIndexOrder: Int = 3,
  @arg(name = "posterior-scale", help = "Posterior scaling factor")
  var posteriorScale: Float = 5f,
  @arg(name = "prune", help = "Prune posteriors with this threshold relative to max post path (-1 = OFF)")
  var prune: Float = -1f,
  @arg(name = "min-count", help = "Prune posteriors less than this value (0 = OFF)")
  var minCount: Float = 0f,
  @arg(name = "overlap-time-threshold", help = "Maximum time allowed between hits to consider them the same hit")
  var overlapTimeThreshold: Float = 0.0f,
  @arg(name = "ignoreVocab", help = "Don't use words in ignoreVocabFile in indexing.")
  var ignoreVocab: Boolean = false,
  @arg(name = "ignoreVocabFile", help = "Ignore these words when indexing.")
  var ignoreVocabFile: String = "")(implicit val log: Log, val tmpdir: Arg[String], val Qfactory: JobQFactory)
  extends Utils.Processor with ParallelProcess[DecoderOutput, DecoderOutput] with Composable[DecoderOutput, DecoderOutput] {
  // Every instance logs its settings once, when it is constructed.
  log("INFO", "------------NgramsFromLattices Parameters-------------")
  log("INFO", "index directory: %s", indexDir)
  log("INFO", "max ngram index order: %s", maxIndexOrder)
  log("INFO", "posterior scale: %s", posteriorScale)
  log("INFO", "prune: %s", prune)
  log("INFO", "minCount: %s", minCount)
  log("INFO", "time tolerance: %s", overlapTimeThreshold)
  log("INFO", "ignore vocab?: %s", ignoreVocab)
  log("INFO", "ignore vocab file: %s", ignoreVocabFile)
  log("INFO", "-----------------------------------------------------")

  val lsuffix = """^(.*)\.lat\.gz$""".r

  /**
   * The output is named from the segment, so a segment named a writes indexDir/a.index.gz. When
   * ignoreVocab is false the last format slot gets an empty string.
   */
  def indexCMD(seg: RecoSegment): String = {
    sprintf("%s -read-htk -in-lattice %s -write-ngram-index %s -order %s -posterior-scale %s -ngrams-time-tolerance %s -min-count %s %s",
      exe("lattice-tool"), seg.lattice, s2path(indexDir) / seg.name + ".index.gz",
      maxIndexOrder, posteriorScale, overlapTimeThreshold, minCount,
      if (ignoreVocab) ("-ignore-vocab " + ignoreVocabFile) else "")
  }

  /**
   * Segments are indexed one after another, and the input is returned unchanged so later stages
   * still receive the lattices.
   */
  def doit(f: DecoderOutput): DecoderOutput = {
    for (s <- f.segments) runProcess(indexCMD(s))
    // Pass the lattice along...
    f
  }

  //ParallelProcess
  def indexfn(ii: Int) = s2path(indexDir) / ii + ".index.gz"
  /**
   * For ii = 2 the job reads the chunk's lattice list and writes indexDir/2.index.gz.
   */
  def start(q: JobQ, in: Iterable[DecoderOutput], ii: Int): Unit = {
    // The chunk directory must exist before the list file is written into it.
    s2f(dir(ii)).mkdirs

    // Create list of lattices
    withPrintStream(ii, "lattices") { scp =>
      for (f <- in; s <- f.segments) {
        // A null lattice stops the run here, before any job is queued.
        assert(s.lattice != null, "ERROR: no lattices generated (check decoding to ensure lattice generation is enabled)")
        scp.println(s.lattice)
      }
    }

    q.add(jobName(ii),
      s2path("%s -read-htk -in-lattice-list %s -write-ngram-index %s -order %s -posterior-scale %s -ngrams-time-tolerance %s -min-count %s %s %s") % (
        exe("lattice-tool"), fn(ii, "lattices"), indexfn(ii),
        maxIndexOrder, posteriorScale, overlapTimeThreshold, minCount,
        if (prune == -1) "" else { "-posterior-prune " + prune },
        if (ignoreVocab) ("-ignore-vocab " + ignoreVocabFile) else ""))
  }

  /**
   * The result always has one element, pairing this chunk's index file with the inputs that built
   * it.
   */
  def collector(q: JobQ, in: Iterable[DecoderOutput], ii: Int): Vector[Iterable[DecoderOutput]] = {
    Vector(new IndexSet(indexfn(ii), in))
  }
}
