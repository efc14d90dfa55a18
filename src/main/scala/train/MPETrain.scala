/*
 * Trains acoustic models with MPE in two phases over a vector of feature-file partitions, queuing
 * external HTK tools on a shared JobQ. First it writes the config files, dictionary and per-part
 * script lists. It then builds numerator and denominator lattices for every part and keeps only
 * the segments that got both. Next it runs the requested number of HMMIRest iterations, each
 * accumulating per part and then merging. The FEInfo passed between iterations carries the latest
 * model paths, and the final one is returned.
 */
package train

import Utils._
import fe._
import decode._

/**
 * Command-line configured MPE stage; unigramLM, bigramLM and pruneOptions default to empty strings
 * and are spliced verbatim into the lattice commands.
 */
case class MPETrain(@arg(name = "stage", help = "Training Stage name")
                     var stage: String = "si",
                   @arg(name = "iterations", help = "Number of MPE Iterations to train")
                     var iterations: Int = 9,
                   @arg(name = "use-dictionary", help = "If available, use the dictionary to translate words in the transcript to phones")
                     var useDictionary: Boolean = false,
                   @arg(name = "unigram-lm", help = "unigram LM [REQUIRED]")
                     var unigramLM: String = "",
                   @arg(name = "bigram-lm", help = "bigram LM [REQUIRED]")
                     var bigramLM: String = "",
                   @arg(name = "lm-weight", help = "Language model weight")
                     var lmWeight: Float = 1.0f,
                   @arg(name = "word-penalty", help = "Word insertion penalty")
                     var wordPenalty: Float = 0.0f,
                   @arg(name = "prune-options", help = "Pruning for denom lattices [REQUIRED]")
                     var pruneOptions: String = "",
                   @arg(name = "post-scale", help = "MPE lattice posterior scaling factor")
                     var postScale: Float = 7f,
                   @arg(name = "outdir", help = "Specifies an output directory for storing models and decoding results")
                     var outdir: String = "models",
                   @arg(name = "ismoothtau", help = "ISMOOTHTAU value")
                     var ismoothtau: Int = 50,
                   @arg(name = "ismoothtauw", help = "ISMOOTHTAUW value")
                     var ismoothtauw: Int = 10,
                   @arg(name = "ismoothtaut", help = "ISMOOTHTAUT value")
                     var ismoothtaut: Int = 10 
)(implicit val log: Log, val tmpdir: Arg[String], val Qfactory: JobQFactory) 
extends Trainer with OutputStage with SCPWriter with EM with MLFWriter {
  
  /**
   * Every HNETFILTER below uses this reader to decompress .gz lattices; on macOS it picks gzcat
   * instead of zcat.
   */
  val zcat = if (platform == "macos") "gzcat" else "zcat"

  /**
   * HMMIRest settings; LATPROBSCALE is the inverse of postScale, so the default 7 gives about
   * 0.143.
   */
  val mpeconf = List(
    s2cn("E")                --> 2.0,                // MPE EWfactor
    s2cn("LATPROBSCALE")     --> 1f / postScale,
    s2cn("MPE")              --> "TRUE",             // MPE instead of MMI
    s2cn("ISMOOTHTAU")       --> ismoothtau,         // I-smoothing factor
    s2cn("ISMOOTHTAUT")      --> ismoothtaut,        // I-smoothing factor
    s2cn("ISMOOTHTAUW")      --> ismoothtauw,        // I-smoothing factor
    s2cn("HNETFILTER")       --> "'%s $.gz'" % zcat  // Compressed Lattices
  )

  /**
   * HLRescore settings, shared by the numerator and denominator network passes; networks are
   * written through gzip, so they end in .gz.
   */
  val lgenconf = List(
    s2cn("HLRESCORE:STARTWORD") --> "<s>",
    s2cn("HLRESCORE:ENDWORD")   --> "</s>",
    s2cn("RAWMITFORMAT")        --> "T",
    s2cn("FIXBADLATS")          --> "T",
    s2cn("HNETFILTER")          --> "'%s $.gz'" % zcat,
    s2cn("HNETOFILTER")         --> "'gzip -c > $.gz'"
  )

  /**
   * HDecode settings, also gzip-compressing output lattices.
   */
  val hdconf = List(
    s2cn("STARTWORD")              --> "<s>",
    s2cn("ENDWORD")                --> "</s>",
    s2cn("RAWMITFORMAT")           --> "T",
    s2cn("HLVREC:BUILDLATSENTEND") --> "T",
    s2cn("FORCELATOUT")            --> "F",
    s2cn("HNETOFILTER")            --> "'gzip -c > $.gz'",
    s2cn("HNETFILTER")             --> "'%s $.gz'" % zcat
  )

  // Generate the lattices, then run the MPE iterations
  def iterate(que: JobQ, stage: String, transfn: String, aggregate: Vector[Iterable[SegmentedFeatureFile]], meta: FEInfo): FEInfo = {

    // With stage "si" and i = 3, this gives jobName-si-iter-3; fname gives dir/si/3.
    def namer(i: Int): String = jobName + "-" + stage + "-iter-" + i
    def fname(i: Int): String = dir/stage/i

    // Replaced after each iteration with the newly trained model's paths; if iterations is 0 the
    // input meta comes back unchanged.
    var rmeta = meta 

    withPrintStream("mpe.cfg")   { f => mpeconf.foreach   { c => f.println(c fmt "=") } }
    withPrintStream("lgen.cfg")  { f => lgenconf.foreach  { c => f.println(c fmt "=") } }
    withPrintStream("hd.cfg")    { f => hdconf.foreach    { c => f.println(c fmt "=") } }
    // The denominator HDecode pass uses this copy, which is hd.cfg without FORCELATOUT.
    withPrintStream("hd-d.cfg")  { f => for (c <- hdconf if c.name != "FORCELATOUT") f.println(c fmt "=") }

    // The supplied filter drops "sp" entries before the dictionary is written.
    meta.dictionary.write(fn("dict")) { _.filter(_ != "sp") }

    que.checkpoint(jobName + "-" + stage + "-write-scp", 0) {
      for (p <- 0 until aggregate.length) {
        writeSCP(fn(p + ".scp"), aggregate(p), rmeta)
        withPrintStream(p + "-lats.scp") { f => aggregate(p).foreach(_.segments.foreach { s => f.println("*/" + s.name + ".lat") }) }
        // The numerator HLRescore reads this list with -S, so labels are matched by segment name.
        withPrintStream(p + "-labs.scp") { f => aggregate(p).foreach(_.segments.foreach { s => f.println("*/" + s.name + ".lab") }) }
      }
    }

    // First pass: generate numerator and denominator lattices
    for (p <- 0 until aggregate.length) {

      (fn(s2path("nnets")/p)).mkdirs
      (fn(s2path("dbgs")/p)).mkdirs
      (fn(s2path("dnets")/p)).mkdirs
      (fn(s2path("numer")/p)).mkdirs
      (fn(s2path("denom")/p)).mkdirs

      // Numerator job: HLRescore turns each segment's transcript from the MLF into a word network
      // under nnets/p, and HDecode.mod then decodes constrained by those networks, with wide beams
      // 920/900, into numer/p.
      que.add(
        Array(jobName, "stage", "numer", "lattice", "part", p).mkString("-"),
        "%s -D -C %s/lgen.cfg -q tvalr -s %f -p %f -w -n %s -I %s -f -l %s -S %s %s" % (exe("HLRescore"), dir, lmWeight, wordPenalty, unigramLM, fn("mlf"), fn(s2path("nnets")/p), fn(p + "-labs.scp"), fn("dict")),
        "%s -T 1 -C %s/hd.cfg -D -t 920.0 900.0 -s %f -p %f %s -o M -q tvaldm -z lat -w -L %s -l %s -X lat -S %s %s %s" % (exe("HDecode.mod"), dir, lmWeight, wordPenalty, meta.model.toHTK, fn(s2path("nnets")/p), fn(s2path("numer")/p), fn(p + ".scp"), fn("dict"), meta.hmmlist)
      )

      // Denominator job: HDecode with the bigram LM and pruneOptions writes raw lattices to
      // dbgs/p, HLRescore rescores them with the unigram into dnets/p, and HDecode.mod re-decodes
      // over those with beams 220/200 into denom/p.
      que.add(
        Array(jobName, "stage", "denom", "lattice", "part", p).mkString("-"),
        "%s -T 1 -C %s/hd-d.cfg -D %s -s %f -p %f %s -o M -z lat -w %s -l %s -X lat -S %s %s %s" % (exe("HDecode"), dir, pruneOptions, lmWeight, wordPenalty, meta.model.toHTK, bigramLM, fn(s2path("dbgs")/p), fn(p + ".scp"), fn("dict"), meta.hmmlist),
        "%s -T 1 -D -C %s/lgen.cfg -q tvalr -s %f -p %f -w -t 400.0 -n %s -m f -L %s -l %s -S %s %s" % (exe("HLRescore"), dir, lmWeight, wordPenalty, unigramLM, fn(s2path("dbgs")/p), fn(s2path("dnets")/p), fn(p + ".scp"), fn("dict")),
        "%s -T 1 -C %s/hd.cfg -D -t 220.0 200.0 -s %f -p %f %s -o M -q tvaldm -z lat -w -L %s -l %s -X lat -S %s %s %s" % (exe("HDecode.mod"), dir, lmWeight, wordPenalty, meta.model.toHTK, fn(s2path("dnets")/p), fn(s2path("denom")/p), fn(p + ".scp"), fn("dict"), meta.hmmlist)
      )
    }

    // The lattice jobs must finish here because the existence check below reads their output
    // files.
    que.run

    que.checkpoint(jobName + "-" + stage + "nd-lats-write-scp", 0) {
      for (p <- 0 until aggregate.length) {
        var total = 0
        var nn = 0
        var nd = 0
        var both = 0
        // A segment enters this list only when both its lattices exist; for example, 95 pairs out
        // of 100 segments logs 95 / 100 (95.00%).
        withPrintStream(p + "-n+d-lats.scp") { f =>
          for (ff <- aggregate(p); s <- ff.segments) {
            // Test if both numerator and denominator lattice exist
            val nlat = fn(s2path(s2path("numer")/p)/s.name + ".lat.gz")
            val dlat = fn(s2path(s2path("denom")/p)/s.name + ".lat.gz")
            if (nlat existe) nn += 1
            if (dlat existe) nd += 1
            if ((nlat existe) && (dlat existe)) {
              both += 1
              f.println(ff.toHTK(s, meta.frate))
            }
            total += 1
          }
          log("INFO", "MMI/MPE Lattice pairs survived in part %3d: %10d / %10d (%-6.2f%%, numer: %10d, denom: %10d)", p, both, total, both * 100f / total, nn, nd)
        }

      }
    }

    // MPE EM Iteration
    for (i <- 1 to iterations) {

      (fname(i)).mkdirs

      for (p <- 0 until aggregate.length) 
        // Each part runs in HTK parallel mode with index p + 1, so part 0 writes HDR1.acc.* into
        // fname(i).
        que.add(namer(i) + "-part-" + p, "%s -D -C %s %s -M %s -q %s -r %s -S %s -p %d %s" % (exe("HMMIRest"), fn("mpe.cfg"), rmeta.model.toHTK, fname(i), fn(s2path("numer")/p), fn(s2path("denom")/p), fn(p + "-n+d-lats.scp"), p + 1, rmeta.hmmlist))
      que.run

      // Lists three accumulator files per part; two parts give six lines, HDR1.acc.1 through
      // HDR2.acc.3.
      withPrint(fname(i)/"acc.lst") { f =>
        for (p <- 0 until aggregate.length) 
          (1 to 3).map { x => fname(i)/"HDR" + (p + 1) + ".acc." + x }.foreach(f.println)
      }

      // With -p 0, HMMIRest merges the listed accumulators, writes the updated model into fname(i)
      // and writes statistics to stats.txt there.
      que.add(namer(i) + "-sync", "%s -D -C %s -s %s/stats.txt %s -M %s -p 0 -S %s %s" % (exe("HMMIRest"), fn("mpe.cfg"), fname(i), rmeta.model.toHTK, fname(i), fname(i)/"acc.lst", rmeta.hmmlist))
      que.run

      val outi = out(stage/i)
      outi.mkdirs

      // The cleaned hmmdefs and copied macros go to the output directory, which is what later
      // iterations read.
      que.checkpoint(namer(i) + "-clean", 0) {
        clean (fname(i)/"hmmdefs", outi/"hmmdefs")
        cp    (fname(i)/"macros",  outi/"macros")
      }

      // The next iteration starts from this model, but the lattices stay the ones built once from
      // the original model.
      rmeta = rmeta.copy(model  = rmeta.model.copy(
          hmmdefs = outi/"hmmdefs"
        , macros = outi/"macros"
        , stats  = fname(i)/"stats.txt"
      ))
    }
    rmeta
  }

  /**
   * Writes the words-only MLF that the numerator HLRescore pass reads, then runs lattice
   * generation and the iterations.
   */
  def process(q: JobQ, aggregate: Vector[Iterable[SegmentedFeatureFile]], meta: FEInfo): FEInfo = {

    q.checkpoint(jobName + "-write-mlf", 0) { meta.transcript.writeMLF(fn("mlf"))(corpus.wordsOnly) } 
    iterate(q, stage, fn("mlf"), aggregate, meta)
  }

}
