/*
 * Builds a short-pause model from an existing silence model. The silence HMM text is pulled out of
 * the current hmmdefs, and a renamed copy is appended to it. An HHEd edit script produced by tie
 * is then run over the result. The returned FEInfo points at the new models, the phone list and
 * the dictionary.
 */
package train

import Utils.FileLines
import Utils.JobQ
import Utils.s2f
import Utils.s2path
import Utils.withPrint
import corpus.HTKDictionary
import fe.FEInfo
import decode.SCPWriter

abstract class CreateSP extends Trainer with OutputStage with SCPWriter {

  def silphone: String
  def stage: String
  // Captures the HMM definition of the silence phone from the hmmdefs text
  val SilFinder = ("(?msi)^.*(~h \\\"" + silphone + "\\\".*?<ENDHMM>).*$").r
  def tie(f: java.io.PrintStream, nStates: Int)
  def modify(sil: String): String

  override def process(q: JobQ, aggregate: Vector[Iterable[fe.SegmentedFeatureFile]], meta: FEInfo): FEInfo = {
    s2f(oname) mkdirs;

    val mf = (new FileLines(meta.model.hmmdefs) reduceLeft (_ + "\n" + _))
    // The pattern match throws a MatchError when hmmdefs holds no definition for silphone.
    val SilFinder(sil) = mf
    withPrintStream("hmmdefs") { tmpf =>
      tmpf println mf
      tmpf println modify(sil)
    }

    val nphones = (s2path(oname) / "phones+sp.lst")
    withPrint(nphones) { np =>
      meta.targetmodels foreach { phone => np.println(phone) }
      // sp follows every target model, so HHEd sees both the original phones and the new copy.
      np.println("sp")
    }

    withPrintStream("sp.hed") { f =>
      tie(f, meta.model.nstates)
    }

    q.add(jobName,
      "%s -T 1 -H %s -H %s -M %s %s %s" format (exe("HHEd"),
        meta.model.macros, fn("hmmdefs"), oname, fn("sp.hed"), nphones))

    q.run

    val ndict =
      // A null dictionary stays null; otherwise sp is added as a pronunciation with the value
      // silwords gives for silphone.
      if (meta.train411.dictionary == null) null
      else
        meta.train411.dictionary.copy(
          addpron = Array("sp"), addprob = meta.train411.dictionary.silwords(silphone))(HTKDictionary())

    meta.copy(
      model = meta.model.copy(hmmdefs = s2path(oname) / "hmmdefs", macros = s2path(oname) / "macros", hmmlist = nphones, targetmodels = nphones),
      train411 = meta.train411.copy(dictionary = ndict))
  }

  private def oname = out(s2path(stage) / "init")
}
