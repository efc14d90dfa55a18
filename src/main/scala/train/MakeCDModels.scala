/*
 * Expands the current phone models into context-dependent ones by running two HTK tools on the job
 * queue. HLEd first rewrites the context-independent labels as context-dependent labels and lists
 * the models they use. HHEd then clones each phone model into those contexts and, when enabled,
 * ties transition matrices per center phone. Each tool run is followed by q.run, so every file one
 * step writes exists before the next step reads it.
 */
package train

import Utils.Arg
import Utils.FileLines
import Utils.JobQ
import Utils.JobQFactory
import Utils.Log
import Utils.arg
import Utils.s2f
import Utils.s2path
import corpus.Transcript
import decode.SCPWriter
import fe.FEInfo

/**
 * Expands the current phone models into context-dependent models, cloning
 * them with HHEd and optionally tying the transition matrices of models that
 * share a center phone.
 */
case class MakeCDModels(
  @arg(name = "stage", help = "Name to assign output models") var stage: String = "1gspa-tph",
  @arg(name = "tied-transitions", help = "Tie transition matrices of models sharing the same center phone") var tiedTransitions: Boolean = true,
  @arg(name = "use-dictionary", help = "If available, use the dictionary to translate words in the transcript to phones") var useDictionary: Boolean = false,
  @arg(name = "rc-expand", help = "Expand right contexts for all phones") var rcExpand: Boolean = true,
  @arg(name = "lc-expand", help = "Expand left  contexts for all phones") var lcExpand: Boolean = true,
  @arg(name = "outdir", help = "Specifies an output directory for storing models and decoding results") var outdir: String = "models")(implicit val log: Log, val tmpdir: Arg[String], val Qfactory: JobQFactory) extends Trainer
  with OutputStage
  with SCPWriter
  with CDMaker
  with MLFWriter {

  override def process(q: JobQ, aggregate: Vector[Iterable[fe.SegmentedFeatureFile]], meta: FEInfo): FEInfo = {
    val oname = out(s2path(stage) / "init")
    // The output directory is created before HHEd runs so the tool has somewhere to write.
    s2f(oname).mkdirs
    val phonesWithSP = new FileLines(meta.hmmlist).toList
    // sp is dropped here so that no transition-tying line is ever written for it.
    val phones = phonesWithSP.filter(_ != "sp")
    writeMLF(q, meta, fn("ci.mlf"))
    withPrintStream("expand-cd.led") { h =>
      h.println("NB sp")
      h.println("TC")
      h.println("IT")
      h.println("RE sil sil")
      h.println("RE sp sp")
    }

    // With -n and -i, HLEd reads ci.mlf and writes both cd.mlf and the model list
    // train-triphones.lst.
    q.add(jobName + "-trans", s2path("%s -n %s -l '*' -i %s %s %s") % (exe("HLEd"), fn("train-triphones.lst"), fn("cd.mlf"), fn("expand-cd.led"), fn("ci.mlf")))
    // This must finish first because the HHEd job reads the list that HLEd writes.
    q.run
    withPrintStream("mkcd.hed") { f =>
      // Backslashes become forward slashes so that a Windows path stays valid inside the quoted CL
      // argument.
      f.println(s2path("CL \"%s\"") % fn("train-triphones.lst").replace("\\", "/"))
      if (tiedTransitions)
        for (ph <- phones) {
          // Tie the transition matrices of all context-dependent models of this phone
          f.println(s2path("TI Trans_%s { (%s).transP }") % (ph, cdmodels(ph).mkString(",")))
        }
    }
    // HHEd loads the current models with the original list meta.hmmlist and writes the cloned set
    // into oname.
    q.add(jobName + "-tph", s2path("%s %s -M %s %s %s") % (exe("HHEd"), meta.model.toHTK, oname, fn("mkcd.hed"), meta.hmmlist))
    q.run

    val trans = Transcript.MLF(fn("cd.mlf"))
    val train411 = meta.train411.copy(trans)
    val model = meta.model.copy(
      s2path(oname) / "hmmdefs",
      s2path(oname) / "macros",
      fn("train-triphones.lst"))
    // Later stages train on cd.mlf with the new hmmdefs, macros and triphone list, and every other
    // field of meta is kept.
    meta.copy(
      train411 = train411,
      model = model)
  }

}
