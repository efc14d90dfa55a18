/*
 * Lists every feature file in pca.lst, queues feacat to pack them into one pfile and pfile_klt to
 * estimate the transform keeping nfeat minus nuisanceDims dimensions, then runs the queue and
 * passes the input through.
 */
package train
import  Utils._

import fe._

// estimate a PCA (KLT) transform over all feature files, keeping nfeat-nuisanceDims dimensions
case class PCA(
  @arg(name="transform", help="name of the output transform [relative to outdir]")
    var transform : String = "pca",
  @arg(name="nuisance-dims", help="Number of nuisance dimensions during HLDA estimation")
    var nuisanceDims  : Int    = 0,
  @arg(name="outdir", help="Specifies an output directory for storing models and decoding results")
    var outdir : String = "models"
)(implicit val log:Log, val tmpdir:Arg[String], val Qfactory:JobQFactory)
   extends CombinerM[SegmentedFeatureFile,FEInfo] with OutputStage {
  def combineM(q:JobQ, aggregate:Vector[(FEInfo,Iterable[SegmentedFeatureFile])]) = {
    dir.mkdirs()
    // Only the first group's FEInfo sets nfeat, and an empty aggregate makes head throw.
    val meta = aggregate.head._1
    // With nfeat 39, nuisanceDims 39 fails here, while 3 keeps 36.
    assert( meta.nfeat > nuisanceDims, "Too many nuisance dimensions (%d), feature stream is size %d" %(nuisanceDims,meta.nfeat) )
    withPrintStream("pca.lst") { f => for( (info,ds) <- aggregate; d <- ds ) f.print(d.fn+"\n")}
    q.add( jobName, "%s -ip htk -op pfile -o %s -lists %s" %( exe("feacat") ,fn("pfile"),fn("pca.lst")),
      "%s -i %s -os %s -fr 0:%d" %( exe("pfile_klt"), fn("pfile"), out(transform), meta.nfeat-nuisanceDims))
    q.run
    // The input is returned unchanged for later stages.
    aggregate
  }
}
