package fe

import java.io.File
import Utils._

/** Forwards the features through the MLP that train.NNTrain wrote (qnsfwd, one job a part) and hands
  * on its outputs, the posteriors, with nfeat set to their number. In decoding that is models/nn-weights
  * unless weights are given; in training (the meta carries a transcript) only weights given here are
  * used, so NNTrain learns from the same features the net sees in decoding. Without a weights file (as
  * before NNTrain has run) it hands the features on unchanged. */
case class NN(
  @arg(name="weights", help="The MLP weights written by train.NNTrain (default in decoding: models/nn-weights)") var weights: String = ""
)(implicit val log: Log, val tmpdir: Arg[String], val Qfactory: JobQFactory)
    extends ParallelProcessM[SegmentedFeatureFile, FEInfo, SegmentedFeatureFile]
    with ComposableM[SegmentedFeatureFile, FEInfo, SegmentedFeatureFile] {
  def net(meta: FEInfo) = if (weights != "" || meta.train411 != null) weights else "models/nn-weights"
  def doitM(f: SegmentedFeatureFile, m: FEInfo) = SegmentedFeatureFile(fn(new File(f.fn).getName), f.segments)

  def startM(q: JobQ, in: Iterable[SegmentedFeatureFile], ii: Int, meta: FEInfo) {
    if (!net(meta).existe) log("INFO", "%s: no weights '%s'; features are handed on unchanged", jobName, net(meta))
    else {
      withPrintStream(ii, "list") { f => for (sf <- in) f.println(sf.fn + " " + doitM(sf, meta).fn) }
      q.add(jobName(ii), "%s ftr1_file=%s init_weight_file=%s" % (exe("qnsfwd"), fn(ii, "list"), net(meta)))
    }
  }

  def collectorM(q: JobQ, in: Iterable[SegmentedFeatureFile], ii: Int, meta: FEInfo) =
    if (!net(meta).existe) Vector(meta -> in)
    else {
      val out = in.map(doitM(_, meta))
      Vector(meta.copy(nfeat = HTKFile.read(out.head.fn).frames.head.length) -> out)
    }
}
