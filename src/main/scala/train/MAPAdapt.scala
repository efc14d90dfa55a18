/*
 * Runs a MAP adaptation stage. process writes an MLF file and a config holding the tau value.
 * iterate then queues one EMap job per aggregate partition for each iteration. After each
 * iteration's jobs run, sync's result replaces the model in the metadata, so each iteration adapts
 * from the previous one, and the final metadata is returned.
 */
package train

import Utils.Arg
import Utils.JobQ
import Utils.JobQFactory
import Utils.Log
import Utils.arg
import Utils.s2f
import Utils.s2path
import Utils.withPrint
import decode.SCPWriter
import fe.FEInfo
import fe.SegmentedFeatureFile

class MAPAdapt(
  @arg(name = "stage", help = "Training Stage name") var stage: String = "map",
  @arg(name = "iterations", help = "Number of EM Iterations to train") var iterations: Int = 5,
  @arg(name = "use-dictionary", help = "If available, use the dictionary to translate words in the transcript to phones") var useDictionary: Boolean = false,
  @arg(name = "outdir", help = "Specifies an output directory for storing models and decoding results") var outdir: String = "models",
  @arg(name = "map-tau", help = "Value for tau used in MAP adaptation") var mapTau: Int = 16)(
  implicit val log: Log,
  val tmpdir: Arg[String],
  val Qfactory: JobQFactory) extends Trainer with OutputStage with SCPWriter with MAP with MLFWriter {

  /**
   * With iterations set to 0 the loop never runs, so meta comes back unchanged, though the SCP
   * files are still written.
   */
  def iterate(que: JobQ, stage: String, transfn: String, aggregate: Vector[Iterable[SegmentedFeatureFile]], meta: FEInfo): FEInfo = {

    def namer(i: Int) = jobName + "-" + stage + "-iter-" + i
    def fname(i: Int) = s2path(dir) / stage / i

    // metadata carrying the model adapted in the latest iteration
    var rmeta = meta

    // Runs once under a fixed checkpoint name, before any iteration, so the SCP files carry the
    // incoming meta; later iterations reuse them.
    que.checkpoint(jobName + "-" + stage + "-write-scp", 0) {
      { for (p <- 0 until aggregate.length)
        { writeSCP(fn(p + ".scp"), aggregate(p), rmeta) } }
    }

    for (i <- 1 to iterations) {
      fname(i).mkdirs
      for (p <- 0 until aggregate.length) {
        que.add(namer(i) + "-part-" + p, EMap(out = fname(i),
          idx = p,
          scp = fn(p + ".scp"),
          transfn = transfn,
          meta = rmeta,
          cfg = fn("MAP.cfg")))
      }
      // Runs the queued partition jobs before sync combines their output for this iteration.
      que.run
      // Only the model field changes: for example, iteration 2's jobs read the model synced from
      // iteration 1.
      rmeta = rmeta.copy(model = sync(namer(i), fname(i), s2path(stage) / i, rmeta, que, aggregate.length))
    }
    rmeta
  }

  def process(
    q: JobQ,
    aggregate: Vector[Iterable[SegmentedFeatureFile]],
    meta: FEInfo): FEInfo = {

    writeMLF(q, meta, fn("mlf"))

    // Each EMap job reads this file as its cfg, so it must exist before iterate queues the jobs.
    withPrint(fn("MAP.cfg")) { f =>
      f.println("HMAP:MAPTAU = %s" % mapTau)
    }

    iterate(q, stage, fn("mlf"), aggregate, meta)
  }
}

object MAPAdapt {
  def apply(stage: String, iterations: Int = 5, useDictionary: Boolean = false, outdir: String = "models", mapTau: Int = 16)(
    implicit log: Log,
    tmpdir: Arg[String],
    Qfactory: JobQFactory) = new MAPAdapt(stage, iterations, useDictionary, outdir, mapTau)
}
