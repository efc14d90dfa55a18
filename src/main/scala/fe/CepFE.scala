package fe

import java.io.File
import scala.collection.mutable.HashMap
import Utils._

/** The front end: cepstral features of each part's audio through HCopy (one job a part). Hands on
  * the feature files, with the same segments, and sets nfeat and frate on the meta. */
case class CepFE(
  @arg(name="num-ceps", help="Number of cepstral coefficients") var numCeps: Int = 13,
  @arg(name="frame-rate", help="Frames a second") var frameRate: Float = 100f,
  @arg(name="window", help="Analysis window in seconds") var window: Float = 0.025f
)(implicit val log: Log, val tmpdir: Arg[String], val Qfactory: JobQFactory)
    extends ParallelProcessM[SegmentedFeatureFile, FEInfo, SegmentedFeatureFile]
    with ComposableM[SegmentedFeatureFile, FEInfo, SegmentedFeatureFile] {
  def doitM(f: SegmentedFeatureFile, m: FEInfo) =
    SegmentedFeatureFile(fn(new File(f.fn).getName.replaceAll("\\.[^.]*$", "") + ".fea"), f.segments)

  def startM(q: JobQ, in: Iterable[SegmentedFeatureFile], ii: Int, meta: FEInfo) {
    makeParams("hcopy.cfg", HashMap(
      "SOURCEFORMAT" -> "WAV",
      "TARGETKIND" -> "USER",
      "TARGETRATE" -> "%.1f" % (1e7 / frameRate),
      "WINDOWSIZE" -> "%.1f" % (window * 1e7),
      "NUMCEPS" -> numCeps.toString))
    withPrintStream(ii, "scp") { f => for (sf <- in) f.println(sf.fn + " " + doitM(sf, meta).fn) }
    q.add(jobName(ii), "%s -T 1 -C %s -S %s" % (exe("HCopy"), fn("hcopy.cfg"), fn(ii, "scp")))
  }

  def collectorM(q: JobQ, in: Iterable[SegmentedFeatureFile], ii: Int, meta: FEInfo) =
    Vector(meta.copy(nfeat = numCeps, frate = frameRate) -> in.map(doitM(_, meta)))
}
