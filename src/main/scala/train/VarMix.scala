/*
 * Trains an HMM set whose number of Gaussians per state varies, using HTK's HHEd. After a first EM
 * stage, each split stage writes an HHEd script, runs HHEd as a queued job, and then reruns EM on
 * the new model. Each stage's FEInfo carries its model into the next, so the stages run strictly
 * in order.
 */
package train

import Utils._
import fe._

/** Varying gaussians per state...
  */

class VarMix(
  @arg(name = "suffix", help = "Suffix for model names")
  var suffix: String = "g",

  @arg(name = "target-gaussians", help = "Target number of Gaussians")
  var targetGaussians: Int = 32,

  @arg(name = "num-splits", help = "Number of splits for to achieve targetGaussians")
  var numSplits: Int = 5,

  @arg(name = "power", help = "the power term in $N^power$")
  var power: Float = 0.2f,

  @arg(name = "em-iters", help = "Number of EM iterations to run between splits")
  var emIters: Int = 5,

  @arg(name = "sil-factor", help = "Number of sil splits relative to non-sil models, should be greater than 1.0 or will not have an effect")
  var silFactor: Float = 1.0f,

  _stage: String = "si",
  _useDictionary: Boolean = false,
  _outdir: String = "models"
)(
  implicit log: Log,
  tmpdir: Arg[String],
  Qfactory: JobQFactory
) extends EMTrain(_stage, emIters, _useDictionary, _outdir) {

  def split(que: JobQ, curSplit: Int, stage: String, meta:FEInfo): FEInfo = {
    s2f(oname(stage)).mkdirs
    s2f(dname(stage)).mkdirs
    val scp = dname(stage) / "split.hed"

    // The remaining split count goes down each stage. With numSplits 5, stage 1 passes 5 and stage
    // 5 passes 1.
    val splitsLeft = numSplits - curSplit + 1

    withPrint(scp) {f =>
      // LS loads the current model's occupation statistics, which the PS command that follows
      // works from.
      f.println("LS %s" % (meta.model.stats))
      f.println("PS %d %f %d" format (targetGaussians, power, splitsLeft))
      f.close
    }

    que.add(namer(stage),
      "%s -T 1 %s -M %s %s %s" format (
        exe("HHEd"),
        meta.model.toHTK,
        oname(stage),
        scp,
        meta.hmmlist))
    
    // The queue runs the HHEd job here, and the model returned below points at that job's output
    // files.
    que.run

    val model = meta.model.copy(
      hmmdefs=(oname(stage) / "hmmdefs"),
      macros=(oname(stage) / "macros"))

    meta.copy(model=model)
  }

  /**
   * The MLF is written once and every stage reuses it. If numSplits is 0 the range is empty, so
   * the first-stage result is returned unchanged.
   */
  override def process(q:JobQ, aggregate:Vector[Iterable[SegmentedFeatureFile]], meta:FEInfo): FEInfo = {
    writeMLF(q, meta, fn("mlf"))
    val outmeta1 = iterate(q, "1"+suffix, fn("mlf"), aggregate, meta)

    (1 to numSplits).foldLeft(outmeta1) {(meta, n) =>
      val splitmeta = split(q, n, "%d_split_%s" format (n, suffix), meta)
      iterate(q, "%d_split_%s" format (n, suffix), fn("mlf"), aggregate, splitmeta)
    }
  }
  
  private def namer(stage:String) = "%s-%s-init" format (jobName, stage)
  private def dname(stage:String) = dir / stage
  /**
   * The split model goes to out(stage/init), while the edit script stays under dir/stage.
   */
  private def oname(stage:String) = out(stage / "init")
}

object VarMix {
  def apply(
    suffix: String = "g",
    targetGaussians: Int = 32,
    numSplits: Int = 5,
    power: Float = 0.2f,
    emIters: Int = 5,
    silFactor: Float = 1.0f,
    stage: String = "si",
    useDictionary: Boolean = false,
    outdir: String = "models"
  )(implicit log: Log, tmpdir: Arg[String], Qfactory: JobQFactory) =
    new VarMix(suffix, targetGaussians, numSplits, power, emIters, silFactor, stage, useDictionary, outdir)
}
