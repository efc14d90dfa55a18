package fe

import java.io.File
import Utils._

/** Forwards the features through the MLP that train.NNTrain wrote (qnsfwd, one job a part) and hands
  * on its outputs, the posteriors, with nfeat set to their number. While that weights file does not
  * exist (as before NNTrain has run) it hands the features on unchanged. */
case class NN(
  @arg(name="weights", help="The MLP weights written by train.NNTrain") var weights: String = "models/nn-weights"
)(implicit val log: Log, val tmpdir: Arg[String], val Qfactory: JobQFactory)
    extends ParallelProcessM[SegmentedFeatureFile, FEInfo, SegmentedFeatureFile]
    with ComposableM[SegmentedFeatureFile, FEInfo, SegmentedFeatureFile] {
  def doitM(f: SegmentedFeatureFile, m: FEInfo) = SegmentedFeatureFile(fn(new File(f.fn).getName), f.segments)

  def startM(q: JobQ, in: Iterable[SegmentedFeatureFile], ii: Int, meta: FEInfo) {
    if (!weights.existe) log("INFO", "%s: no weights %s yet; features are handed on unchanged", jobName, weights)
    else {
      withPrintStream(ii, "list") { f => for (sf <- in) f.println(sf.fn + " " + doitM(sf, meta).fn) }
      q.add(jobName(ii), "%s ftr1_file=%s init_weight_file=%s" % (exe("qnsfwd"), fn(ii, "list"), weights))
    }
  }

  def collectorM(q: JobQ, in: Iterable[SegmentedFeatureFile], ii: Int, meta: FEInfo) =
    if (!weights.existe) Vector(meta -> in)
    else {
      val out = in.map(doitM(_, meta))
      Vector(meta.copy(nfeat = HTKFile.read(out.head.fn).frames.head.length) -> out)
    }
}
