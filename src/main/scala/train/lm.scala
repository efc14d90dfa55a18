/*
 * Builds language-model training stages that run per input chunk: cleaning stages rewrite each
 * sentence, while the n-gram stages write a chunk's sentences and vocabulary to files and queue
 * external jobs per model order. SentProcess appends each chunk's rewritten sentences to a shared
 * buffer in startM and reads them back by chunk index in collectorM. Start calls therefore have to
 * arrive in chunk-index order before any collection. The LM stages pass their input through
 * unchanged, keyed by meta, so the models exist only as files written by the queued jobs.
 */
package train

import Utils._

import scala.collection.mutable.{HashMap, ArrayBuffer}

trait LMUtils extends Processor with ParallelProcessM[String, String, String] {
  /**
   * An empty prefix leaves the name alone; affix("dev", "order-3.srilm") gives
   * "dev.order-3.srilm".
   */
  def affix(pre: String, post: String) = pre match { case "" => post; case _ => pre + "." + post }
  // writes the input sentences and their vocabulary (with sentence boundary markers) to files
  def prep(i: Int, meta: String, in: Iterable[String]) {
    // Counts default to zero so a word's first sighting can be incremented without an existing
    // entry; only the keys are written out, so the counts just deduplicate.
    val vocab = new HashMap[String, Int] { override def default(key: String) = 0 }
    withPrintStream(i, "sents") {f =>
      for(l <- in) {
        f.println(l)
        // Both markers are added for every sentence, so they reach the vocabulary whenever there
        // is at least one sentence.
        for(w <- l.trim.split("""\s+""") ++ List("<s>", "</s>")) { vocab(w) += 1 }
      }
    }
    // Lines come out in hash-map iteration order, not by frequency.
    withPrintStream(i, "vocab") { v => for((w, _) <- vocab) { v.println(w) } }
  }
}

abstract class SentProcess[M] extends Processor with ParallelProcessM[String, M, String] with ComposableM[String, M, String] {
  /**
   * One entry per startM call; collectorM looks an entry up by its ii, so appends must happen in
   * index order.
   */
  var ret = new ArrayBuffer[Iterable[String]]
  def startM(q: JobQ, in: Iterable[String], ii: Int, meta: M) { ret += in.map(doitM(_, meta)) }
  def collectorM(q: JobQ, in: Iterable[String], ii: Int, meta: M) = Vector(meta -> ret(ii))
}

case class RemoveWords(@arg(name="exclude", help="space-separated list of words/symbols to remove from input sentences")
                       var exclude: Set[String] = Set())
                      (implicit val log: Log, implicit val tmpdir: Arg[String], implicit val Qfactory: JobQFactory)
    extends SentProcess[String] {
  /**
   * Splitting on whitespace and rejoining with single spaces also collapses runs of spaces; with
   * exclude {"uh"}, " so uh yes " becomes "so yes".
   */
  def doitM(s: String, meta: String) = s.trim.split("""\s+""").filter(!exclude(_)).mkString(" ")
}

case class LowerCase()
                    (implicit val log: Log, implicit val tmpdir: Arg[String], implicit val Qfactory: JobQFactory)
    extends SentProcess[String] {
  def doitM(s: String, meta: String) = s.trim.toLowerCase
}

case class NgramLM(@arg(name="type", help="Name of the LM type") var lmtype: String = "order",
                   @arg(name="ngMax", help="Maximum ngram language model order to train") var ngMax: Int = 9,
                   @arg(name="ngMin", help="Minimum ngram language model order to train") var ngMin : Int = 2,
                   @arg(name="discount", help="Additional discounting parameters for LM training") var discount : String = "-unk -s ModKN",
                   @arg(name="hbuild", help="Build SLF via HBuild for SVDecode") var hbuild: Boolean = true,
                   @arg(name="outdir", help="Specifies an output directory for storing models and decoding results") var outdir: String = "models")
                  (implicit val log: Log, implicit val tmpdir: Arg[String], implicit val Qfactory: JobQFactory)
    extends Processor with LMUtils with OutputStage {
  /**
   * With meta "dev", lmtype "order" and o = 3, the model goes to dev.order-3.srilm.
   */
  def cmd(i: Int, o: Int, prefix: String) = sprintf("%s -order %d -text %s -wl %s %s", exe("estimate-ngram"), o, fn(i, "sents"), out(affix(prefix, lmtype + "-" + o + ".srilm")), discount)
  def startM(q: JobQ, in: Iterable[String], i: Int, meta: String) {
    s2f(dir(i)).mkdirs()
    prep(i, meta, in)
    // The range includes both ends, so the defaults give orders 2 to 9, eight jobs; if ngMin
    // exceeds ngMax, nothing is queued.
    for(o <- ngMin until (ngMax + 1))
      // Only the order-2 job, and only when hbuild is set, gets an HBuild step after the estimate
      // command in the same job; it reads the order-2 model and the vocab file and writes a
      // matching .slf file.
      q.add(jobName(i) + "-order-" + o, (List(cmd(i, o, meta)) ++ (if(o == 2 && hbuild)
        List("""%s -n %s -s '<s>' '</s>' %s %s""" % (exe("HBuild"), out(affix(meta, lmtype + "-" + o + ".srilm")), fn(i, "vocab"), out(affix(meta, lmtype + "-" + o + ".slf"))))
      else Nil)): _*)
  }
  /**
   * Input passes through unchanged; the models exist only as files written by the queued jobs.
   */
  def collectorM(q: JobQ, in: Iterable[String], i: Int, meta: String) = { Vector(meta -> in) }
}

case class InterpolateLM(@arg(name="type", help="Name of the LM type") var lmtype: String = "interp",
                         @arg(name="discount", help="LM smoothing method") var discount : String = "-s ModKN",
                         @arg(name="ngMax", help="Maximum ngram language model order to train") var ngMax: Int = 9,
                         @arg(name="ngMin", help="Minimum ngram language model order to train") var ngMin : Int = 2,
                         @arg(name = "interpolations", help = "Combinations of LM files names to interpolate (each interpolation is space-separated, with , between lm names WITHOUT SUFFIXes") var interpolations: String = "",
                         @arg(name="outdir", help="Specifies an output directory for storing models and decoding results") var outdir: String = "models")
                  (implicit val log: Log, implicit val tmpdir: Arg[String], implicit val Qfactory: JobQFactory)
    extends Processor with LMUtils with OutputStage {
  def cmd(i: Int, o: Int, combo: Array[String], prefix: String) = """%s -order %d -op %s -wl %s -lm %s %s""" % (exe("interpolate-ngram"), o, fn(i, "sents"), out(affix(prefix, lmtype + "-" + o + ".srilm")),  combo.mkString(","), discount)
  def startM(q: JobQ, in: Iterable[String], i: Int, meta: String) {
    s2f(dir(i)).mkdirs()
    prep(i, meta, in)
    // Every order is paired with every interpolation; orders 2..3 with "a,b c,d" queue four jobs,
    // suffixed -order-2-0, -order-2-1, -order-3-0 and -order-3-1.
    for(o <- ngMin until (ngMax + 1); (c, n) <- interpolations.split("""\s+""").zipWithIndex) {
      // The ",+" split treats repeated commas as one; with o = 3, "a,,b" becomes
      // "a-3.srilm,b-3.srilm". The first interpolation writes prefix.interp-3.srilm, the one after
      // it prefix.1.interp-3.srilm, and so on.
      q.add(jobName(i) + "-order-" + o + "-" + n, cmd(i, o, c.split(",+").map(_ + "-" + o + ".srilm"), if (n == 0) meta else affix(meta, "" + n)))
    }
  }
  /**
   * Input passes through unchanged, as in NgramLM.
   */
  def collectorM(q: JobQ, in: Iterable[String], i: Int, meta: String) = { Vector(meta -> in) }
}
