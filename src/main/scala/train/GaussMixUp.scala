/*
 * Grows Gaussian mixtures by repeated HHEd splits interleaved with EM training inherited from
 * EMTrain. process writes one master label file and trains single-component models. For n from 1
 * to numSplits it then calls split to raise states 2 through nstates+1 to 2^n components and
 * retrains, feeding each round's FEInfo into the next. split returns metadata pointing at the new
 * hmmdefs and macros.
 */
package train

import java.io.PrintStream
import fe.FEInfo
import fe.SegmentedFeatureFile
import Utils._

/** Starts from single-component models and repeatedly doubles the number of
  * Gaussian mixture components per state with HHEd, running EM training
  * after each split.
  */
class GaussMixUp(
  @arg(name = "suffix", help = "Suffix for model names") var suffix: String = "g",
  @arg(name = "num-splits", help = "2^N splits with EM training between splits") var numSplits: Int = 5,
  @arg(name = "sil-factor", help = "Number of sil splits relative to non-sil models, should be greater than 1.0 or will not have an effect") var silFactor: Float = 1.0f,
  _stage: String = "si",
  _iterations: Int = 5,
  _useDictionary: Boolean = false,
  _outdir: String = "models")(implicit log: Log, tmpdir: Arg[String], Qfactory: JobQFactory) extends EMTrain(_stage, _iterations, _useDictionary, _outdir) {

  def split(que: JobQ, nG: Int, stage: String, meta: FEInfo): FEInfo = {
    s2f(oname(stage)).mkdirs
    s2f(dname(stage)).mkdirs

    val scp = s2path(dname(stage)) / "split.hed"
    val f = new PrintStream(new java.io.FileOutputStream(scp), true, "UTF8")
    f.println("MU %d {*.state[2-%d].mix}" format (nG, meta.model.nstates + 1))
    // With silFactor 2.0 and nG 4, a second MU line gives sil states math.round(8.0) = 8
    // components, while factors at or below 1.0 add nothing.
    if (silFactor > 1.0f)
      f.println("MU %d {sil.state[2-%d].mix}" % (math.round(nG * silFactor), meta.model.nstates + 1))
    f.close

    que.add(namer(stage),
      "%s -T 1 %s -M %s %s %s" format
        (exe("HHEd"), meta.model.toHTK, oname(stage), scp, meta.hmmlist))
    // The queued HHEd job is run here, before the new model paths are handed back for training.
    que.run

    val newModel = meta.model.copy(hmmdefs = s2path(oname(stage)) / "hmmdefs", macros = s2path(oname(stage)) / "macros")
    meta.copy(model = newModel)
  }

  override def process(q: JobQ, aggregate: Vector[Iterable[SegmentedFeatureFile]], meta: FEInfo): FEInfo = {
    // create initial master label file (mlf)
    var rmeta = meta
    writeMLF(q, rmeta, fn("mlf"))

    // train the single-component models
    rmeta = iterate(q, "1" + suffix, fn("mlf"), aggregate, rmeta)

    // now we have 1 mixture, lets build from there
    1.to(numSplits).foreach(n => {
      // With numSplits 5 the stages are 2g, 4g, 8g, 16g and 32g, each split target matching its
      // stage name.
      rmeta = split(q, (1 << n), (1 << n) + suffix, rmeta)
      rmeta = iterate(q, (1 << n) + suffix, fn("mlf"), aggregate, rmeta)
    })
    rmeta
  }

  private def namer(stage: String) = jobName + "-" + stage + "-init"
  private def dname(stage: String) = s2path(dir) / stage
  /**
   * This per-stage init directory is both HHEd's -M target in split and the base of the model
   * paths split returns.
   */
  private def oname(stage: String) = out(s2path(stage) / "init")
}

object GaussMixUp {
  def apply(
    suffix: String = "g",
    numSplits: Int = 5,
    silFactor: Float = 1.0f,
    stage: String = "si",
    iterations: Int = 5,
    useDictionary: Boolean = false,
    outdir: String = "models")(implicit log: Log, tmpdir: Arg[String], Qfactory: JobQFactory) =
    new GaussMixUp(suffix, numSplits, silFactor, stage, iterations, useDictionary, outdir)
}
