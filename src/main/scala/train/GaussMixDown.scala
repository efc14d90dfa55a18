/*
 * Reduces each emitting state's Gaussian mixture to one component by writing an HHEd edit script,
 * running HHEd through the job queue into the stage's init directory, and pointing every aggregate
 * entry's model at the resulting hmmdefs and macros.
 */
package train

import fe.FEInfo
import fe.SegmentedFeatureFile
import Utils._

/** Perform mixing down from several mixtures per state to a single mixture per
  * state with HHEd.
  */
case class GaussMixDown(@arg(name = "stage", help = "Training Stage name") var stage: String = "1gspamd",
  @arg(name = "outdir", help = "Specifies an output directory for storing models and decoding results") override var outdir: String = "models")(implicit val log: Log, val tmpdir: Arg[String], val Qfactory: JobQFactory)
  extends CombinerM[SegmentedFeatureFile, FEInfo] with OutputStage with Serializable {

  def oname = out(s2path(stage) / "init")

  def combineM(q: JobQ, aggregate: Vector[(FEInfo, Iterable[SegmentedFeatureFile])]): Vector[(FEInfo, Iterable[SegmentedFeatureFile])] = {
    // setup output dirs
    s2f(dir).mkdirs
    s2f(oname).mkdirs

    // Only the first entry's metadata drives the HHEd run, and an empty aggregate makes head
    // throw.
    val meta = aggregate.head._1

    val scp = "split.hed"
    withPrintStream(scp) { f =>
      f.println("MD 1 {*.state[2-%d].mix}" % (meta.model.nstates + 1))
    }

    q.add(jobName,
      "%s -T 1 %s -M %s %s %s" format
        (exe("HHEd"), meta.model.toHTK, oname, fn(scp), meta.hmmlist))
    q.run

    // Every entry gets the model built from that head metadata, so any differing per-entry models
    // are replaced rather than merged.
    aggregate.map {
      x =>
        val newModel = meta.model.copy(hmmdefs = s2path(oname) / "hmmdefs", macros = s2path(oname) / "macros")
        x._1.copy(model = newModel) -> x._2
    }

  }

}
