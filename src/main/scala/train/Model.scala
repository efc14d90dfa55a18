package train

import Utils._
import corpus.{Dictionary, Transcript}

/** An HMM set: its files, the number of emitting states and what training wrote beside it. */
case class Model(hmmdefs: String, macros: String, hmmlist: String, numStates: Int = 3, stats: String = null,
                 sctrees: String = null, targetmodels: String = null) {
  def nstates = numStates
  def toHTK = "-H %s -H %s" % (macros, hmmdefs)
  def rtreeDir() = s2f(hmmdefs).getAbsoluteFile.getParent / "rtrees"
  /** The HHEd command that writes the models, with an empty edit script, into dir. */
  def binarize(hhed: String, nulldev: String, dir: String) = "%s -T 1 %s -M %s %s %s" % (hhed, toHTK, dir, nulldev, hmmlist)
  def save(dir: String) { if (stats != null) cp(stats, dir / "stats.txt") }
}

object Model {
  val HMMS = "hmms"
  /** Loads what SyncModels wrote into dir. */
  def apply(dir: String): Model = {
    def opt(name: String) = if ((dir / name).existe) dir / name else null
    val states = FileLines(dir / "hmmdefs").collectFirst { case l if l.toUpperCase.contains("<NUMSTATES>") =>
      l.trim.split("\\s+").last.toInt - 2 }.getOrElse(3)
    Model(dir / "hmmdefs", dir / "macros", dir / HMMS, states, opt("stats.txt"), opt("sc.trees"))
  }
}

case class Train411(transcript: Transcript, dictionary: Dictionary)
