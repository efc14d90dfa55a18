package decode

// Generate regression trees for a corpus, in the context of a mlf and a model.
// Not sure if this class should be called RTreesPathCommon or GenerateRTrees ..


/**
 * In HTK, the regression tree is defined by a two sets of files. One is a .base file, which gives a list of
 * information about "base classes" (super-phones) for each model; a base class is a set of phones that is
 * modeled by one regression class. The other is a .tree file, which is a decision tree that defines how base
 * classes are combined for different regression classes. In theory you can have any number of regression
 * tree files, but generally I think none or one is used.
 */

import Utils._
import fe._
import java.io._
import train.Model

private class GenerateRTrees(processor: Processor)(implicit val log: Log, val tmpdir: Arg[String], val Qfactory: JobQFactory) {
  /**
   * Mixture sets passed as the item list of the RC command below; every generated tree gets the
   * same list.
   */
  val SILCLASS = "{sp.state[2].mix,sil.state[2-4].mix,:n:.state[2-4].mix,:N:.state[2-4].mix}"

  def generateGlobalBase(name: String, destDir: String) = {
    val nameBase = name + ".base"
    // TODO: why does rtree need to be writing to a dest directory?
    // probably to avoid collision as RTrees are trained in parallel
    // TODO: why do we need this base file anyway?
    val outstream = new PrintStream(new BufferedOutputStream(new FileOutputStream(s2path(destDir) / nameBase)), true, "UTF8")
    // One base class covering mixtures 1-256 of states 2-4 of every model. The ~b name equals the
    // file name.
    outstream.print("~b \"" + nameBase + "\"\n<MMFIDMASK> *\n<PARAMETERS> MIXBASE\n<NUMCLASSES> 1\n<CLASS> 1 {*.state[2-4].mix[1-256]}\n")
    outstream.close()
    nameBase
  }

  // TODO: modelD and model?!
  def generateRTrees(meta: FEInfo, name: String, destDir: String, nc: Int, modelD: String) = {
    val nameBase = name + ".hed"
    val hedFile = processor.fn(nameBase)
    // An empty modelD falls back to the model recorded in the metadata.
    val model = if (modelD == "") meta.model else Model(modelD)
    // Fails here, before HHEd is ever run, if the stats file is absent.
    require(new File(model.stats).exists, s"Missing stats.txt file at ${model.stats}")
    val outstream = new PrintStream(new BufferedOutputStream(new FileOutputStream(hedFile)), true, "UTF8")
    outstream.print(
      s"""RN "${Model.HMMS}"
LS "${model.stats.replace('\\', '/')}"
RC $nc "$name" ${SILCLASS}\n""")
    outstream.close()

    val debug =
      "model htk " + (if(model.toHTK == null) "HTK NOT SET" else model.toHTK) +
      " hmms " + (if(model.hmmlist == null) "HMMLIST NOT SET" else model.hmmlist) +
      " dest " + destDir + " hedFile " + hedFile
    // Only logged when a field is null; the command is still built from those values.
    if(model.toHTK == null || model.hmmlist == null)
        log("DEBUG", debug)

    // Only returns the command line; the caller decides when it runs.
    s2path("%s %s -M %s %s %s") % (processor.exe("HHEd"), model.toHTK, destDir, hedFile,
      model.hmmlist)
  }
}
