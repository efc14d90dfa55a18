/*
 * Runs a semi-tied/HLDA transform estimation stage over partitioned feature data. It writes the
 * transcript MLF, an HADAPT config file and a single-class base file. It then writes one SCP list
 * per partition, queues one job per partition and runs the queue. The jobs' results are combined
 * by sync, and the FEInfo is returned with only its model replaced. The config files and SCP lists
 * must exist before the queue runs.
 */
package train

import Utils._
import fe.{FEInfo, SegmentedFeatureFile}

case class HLDA(
  @arg(name = "stage", help = "Training stage")
  var stage: String = "hlda",

  @arg(name = "transform-type", help = "Transform type: either hlda or semitied cov (must be hlda or semitied)")
  var transformType: String = "hlda",

  @arg(name = "nuisance-dims", help = "Number of nuisance dimensions during HLDA estimation")
  var nuisanceDims: Int = 0,

  @arg(name = "iterations", help = "Number of iterations of HLDA estimation to perform")
  var iterations: Int = 20,

  @arg(name = "use-dictionary", help = "If available, use the dictionary to translate words in the transcript to phones")
  var useDictionary: Boolean = false,

  @arg(name = "outdir", help = "Specifies an output directory for storing models and decoding results")
  var outdir: String = "models"
)(implicit val log: Log, val tmpdir: Arg[String], val Qfactory: JobQFactory)
    extends Trainer with OutputStage with decode.SCPWriter with EM
    with MLFWriter {

  /**
   * Settings written to hlda.cfg; only transformType, nuisanceDims and iterations vary with the
   * arguments, the rest are fixed.
   */
  val map = List(
    ConfigValue("HADAPT:SEMITIEDMACRO", transformType),
    ConfigValue("HADAPT:NUMNUISANCEDIM", nuisanceDims),
    ConfigValue("HADAPT:TRANSKIND", "SEMIT"),
    ConfigValue("HADAPT:USEBIAS", "FALSE"),
    ConfigValue("HADAPT:BASECLASS", "global"),
    ConfigValue("HADAPT:ADAPTKIND", "BASE"),
    ConfigValue("HADAPT:SPLITTHRESH", "0.0"),
    ConfigValue("HADAPT:SEMITIED2INPUTXFORM", "TRUE"),
    ConfigValue("HADAPT:MAXXFORMITER", "100"),
    ConfigValue("HADAPT:MAXSEMITIEDITER", iterations),
    ConfigValue("HMODEL:SAVEBINARY", "FALSE")
  )

  def mkConfigs(meta: FEInfo): Unit = {
    // Each entry becomes one "name = value" line.
    withPrintStream("hlda.cfg") {f => map.foreach { c => f.println(c.name + " = " + c.value) }}
    withPrintStream("global.base") { f =>
      f.println("~b \"global\"")
      f.println("<MMFIDMASK> *")
      f.println("<PARAMETERS> MIXBASE")
      f.println("<NUMCLASSES> 1")
      // State range runs from 2 to nstates+2, so a model with nstates 3 gives state[2-5]; the
      // mixture range is fixed at 1-4000.
      f.println("<CLASS> 1 {*.state[%d-%d].mix[1-4000]}" % (2, meta.model.nstates+2))
    }
  }

  override def process(q: JobQ, aggregate: Vector[Iterable[SegmentedFeatureFile]], meta: FEInfo): FEInfo = {

    writeMLF(q, meta, fn("mlf"))
    mkConfigs(meta)

    // Partition p gets the list named p.scp, which the per-partition job below reads.
    q.checkpoint(jobName + "-write-scp", 0) {
      Range(0, aggregate.length) foreach (p => writeSCP(fn(p + ".scp"), aggregate(p), meta))
    }

    Range(0, aggregate.length) foreach { p =>
      q.add(jobName + "-part-" + p,
        E(dir, p, fn(p + ".scp"), fn("mlf"), meta, "-C %s -u stw -H %s" % (fn("hlda.cfg"), fn("global.base"))))
    }

    // All partition jobs must finish before sync combines their output.
    q.run

    val synced = sync(
      jobName, dir, stage / "init", meta, q, aggregate.length,
      "-C %s -u stw -H %s -K %s t" % (fn("hlda.cfg"), fn("global.base"), dir))

    meta.copy(model = synced)
  }
}
