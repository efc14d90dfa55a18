/*
 * Builds and queues an HTK HERest adaptation job for each part of a parallel run, and records the
 * resulting transform directory in the metadata. Part 0 does the shared setup once: it writes the
 * HADAPT config file, writes the global base file, runs HHEd through GenerateRTrees for a
 * one-class global tree and a numClasses-class tree, and checkpoints the transcript as an MLF.
 * Every part then writes its own SCP list and calls HERest with those tree files. Any transforms
 * already in the metadata are chained in. collectorM then appends this run's output directory to a
 * copy of the metadata, so a later Adapt stacks on it.
 */
package decode

import Utils._
import fe._
import java.io.File
import scala.collection.mutable.HashMap
import train.Model

case class Adapt(
  @arg(name="model", help="A models directory with a standard model, if none specified, uses the input metadata will model") var model: String = "",
  @arg(name="transformation", help="What kind of transformation to do (CMLLR, VMLLR, or MLLR).") var transformation: String = "cmllr",
  @arg(name="splitThreshold", help="Split threshold.") var splitThreshold: Int = 1000,
  @arg(name="numClasses", help="Number classes.") var numClasses: Int = 16,
  @arg(name="max-transform-iter", help="Max iterations for transform generation") var maxTransformIter: Int = 100,
  @arg(name="adapt-kind", help="Adaptation kind") var adaptKind: String = "base",
  @arg(name="baseclass", help="BASECLASS param for HAdapt") var baseclass: String = "rtree-global.base",
  @arg(name="regtree", help="REGTREE param for HAdapt") var regtree: String = "rtree-global.tree"
)(
  implicit val log: Log,
  val tmpdir: Arg[String],
  val Qfactory: JobQFactory
) extends Processor with ParallelProcessM[DecoderOutput,FEInfo,DecoderOutput] with ComposableM[DecoderOutput,FEInfo,DecoderOutput] with SCPWriter {
  def doitM(f: DecoderOutput, m: FEInfo): DecoderOutput = {
    assert(false, "ERROR: This isn't implemented yet!")
    null
  }
  def startM(q:JobQ, in: Iterable[DecoderOutput], ii:Int, meta:FEInfo): Unit = {

    if(ii == 0) log("info", s"Adapt.startm on $ii... and meta ${meta}")
    s2f(dir(ii)).mkdirs

    require(transformation == "cmllr" || transformation == "vmllr" || transformation == "mllr",
      s"Adaptation type is $transformation but expecting one of cmllr, vmllr, or mllr.")

    if(ii == 0) {
      // This maps the transformation name to an HTK TRANSKIND value. For example, "vmllr" gives
      // MLLRCOV, and USEBIAS is FALSE only for vmllr. The require above means no other value gets
      // this far.
      val kind = if (transformation == "cmllr") "CMLLR" else if (transformation == "mllr") "MLLRMEAN" else "MLLRCOV"
      makeParams(transformation + "-global.cfg",
        HashMap(
          params.kv("HADAPT:TRANSKIND", kind),
          params.kv("HADAPT:USEBIAS", if (transformation == "vmllr") "FALSE" else "TRUE"),
          params.kv("HADAPT:MAXXFORMITER", maxTransformIter.toString),
          params.kv("HADAPT:BASECLASS", baseclass),
          params.kv("HADAPT:REGTREE", regtree),
          params.kv("HADAPT:ADAPTKIND", adaptKind.toUpperCase),
          params.kv("HADAPT:SPLITTHRESH", "" + splitThreshold),
          params.kv("HMODEL:SAVEBINARY", "FALSE"),
          // TRACE options as described in the HTK book
          params.kv("HADAPT:KEEPXFORMDISTINCT", "TRUE"),
          params.kv("HADAPT:TRACE", "61"),
          params.kv("HMODEL:TRACE", "512")
        ))
    }

    // A non-empty model argument overrides the model that comes from the upstream metadata.
    val modelObject = if(model != "") Model(model) else meta.model // path to model

    val transcriptMLF = fn("mlf")
    // generate rtrees
    if (ii == 0) {
      s2f(modelObject.rtreeDir()).mkdirs
      log("INFO","on part "+ii+" making the rtree dir in model " + modelObject.rtreeDir())
      // TODO: what's up with rtree and model.rtree?
      val rtreeGenerator = new GenerateRTrees(this)
      // The base file written here is global+sil.base, and HERest loads it below through -H.
      rtreeGenerator.generateGlobalBase("global+sil", modelObject.rtreeDir())
      q.runNow(jobName(ii) +"_GenerateTreesGlobal",
        rtreeGenerator.generateRTrees(meta, "rtree-global", modelObject.rtreeDir(), 1, model))
      q.runNow(jobName(ii) + "_GenerateTrees",
        rtreeGenerator.generateRTrees(meta, "rtree", modelObject.rtreeDir(), numClasses, model))
      // TODO: move this block until after HERest?
      // TODO: checkpoint all this?
      // write the transcript to disk in mlf file format
      q.checkpoint(jobName() + "-write-mlf", 0,
        meta.transcript.writeMLF(transcriptMLF, corpus.phonesOnly, true))
    }

    q.checkpoint(jobName(ii) + "-write-scp", 0,
        writeSCPAddSuffix(fn(ii, "scp"), in, meta))

    // HERest cannot run without these files, so the check comes before the command string is
    // built.
    assert(modelObject.hmmlist != null && modelObject.hmmdefs != null && modelObject.macros != null)
    // read the HTK book on HERest. Pass [-u tmvwa] over the data
    val f = "%s -T 1 -u a %s -H %s -H %s -H %s -H %s -H %s -C %s -K %s  -S %s %s  %s  -I %s %s"
    // Every earlier transform directory is passed as an input through -J, but only the last one
    // becomes the parent through -E. For example, with transforms [a, b] the loop gives " -J a -J
    // b" and " -E b t2".
    var previousTransformDirs = ""
    var parentTransform = ""
    if (!(meta.transforms == null)) {
       var tcount = 1
       for (transform <- meta.transforms) {
          previousTransformDirs = previousTransformDirs + " -J " + transform.getPath()
          parentTransform = " -E " + transform.getPath() + " t" + tcount
          tcount = tcount + 1
       }
    }
    // The format string has fourteen %s slots, and they are filled in the same order as the
    // arguments. The -K output pairs this part's t directory with the next transform ID.
    val cmd = s2path(f) % (
      exe("HERest"),
      modelObject.toHTK,
      s2path(modelObject.rtreeDir()) / "rtree.base",
      s2path(modelObject.rtreeDir()) / "rtree.tree",
      s2path(modelObject.rtreeDir()) / "rtree-global.base",
      s2path(modelObject.rtreeDir()) / "rtree-global.tree",
      s2path(modelObject.rtreeDir()) / "global+sil.base",
      fn(transformation+"-global.cfg"),
      getOutputTransformsDir(ii, meta) + " t"+getOutputTransformID(meta),
      fn(ii, "scp"),
      previousTransformDirs,
      parentTransform,
      transcriptMLF,
      modelObject.hmmlist)
    q.add(jobName(ii), cmd)

  }
  def collectorM(q:JobQ, in:Iterable[DecoderOutput], ii:Int, meta:FEInfo) = {
    // The metadata is copied so that the input meta stays as it is. The :+ operator builds a new
    // array, so the input's transforms array is never changed.
    val copy = meta.copy()
    if(copy.transforms == null)
      copy.transforms = Array[File]()
    copy.transforms = copy.transforms :+ new File(getOutputTransformsDir(ii, meta))
    Vector(copy -> in)
  }
  /**
   * The ID is one more than the number of transforms already present. For example, two existing
   * transforms give ID 3, and null gives 1.
   */
  def getOutputTransformID(meta:FEInfo) = {
    // one more than the number of transforms already in the metadata
    if(meta.transforms == null)
      1
    else
      meta.transforms.length + 1
  }

  def getOutputTransformsDir(ii:Int, meta: FEInfo) = {
    // Joins dir(ii) with "t" and the ID, for example giving a t3 directory. The directory is
    // created here so HERest has somewhere to write.
    val d = ((s2path(dir(ii)) / "t") + getOutputTransformID(meta).toString())
    s2f(d).mkdirs
    d
  }
}
