// Part of the stand-ins for HTK's model tools (HCompV, HInit, HERest, HHEd, HMMIRest): HTK MMF text
// (macros and hmmdefs) read into an HMM set and written back.
package stubs

import java.util.Locale
import scala.collection.mutable
import Utils._

/** One diagonal Gaussian of a state's mixture. */
class Mix(var weight: Double, var mean: Array[Double], var vari: Array[Double]) {
  def copy = new Mix(weight, mean.clone, vari.clone)
  /** log(weight * N(x; mean, vari)) */
  def logp(x: Array[Double]) = {
    var s = math.log(weight)
    for (d <- x.indices) s -= 0.5 * (math.log(2 * math.Pi * vari(d)) + (x(d) - mean(d)) * (x(d) - mean(d)) / vari(d))
    s
  }
}

/** An emitting state; `tie` names its ~s macro when HMMs share it. */
class State(val mixes: mutable.ArrayBuffer[Mix], var tie: String = null) {
  def copy = new State(mixes.map(_.copy))
  /** Index of the mixture that scores x best. */
  def nearest(x: Array[Double]) = mixes.indices.maxBy(mixes(_).logp(x))
}

/** A transition matrix (entry and exit states included); `tie` names its ~t macro when shared. */
class TransP(val m: Array[Array[Double]], var tie: String = null)

/** An HMM; states(0) is HTK's state 2, the first emitting state. */
class HMM(var name: String, val states: Array[State], var transP: TransP) {
  def copy(to: String) = new HMM(to, states.map(_.copy), new TransP(transP.m.map(_.clone)))
}

/** An HMM set: the global options, the variance floor and the physical HMMs; `names` maps the logical
  * names of the HMM list to physical ones. */
class MMF {
  var vecSize = 0
  var kind = "USER"
  var setId: String = null
  var vFloor: Array[Double] = null
  val hmms = mutable.LinkedHashMap[String, HMM]()
  val names = mutable.LinkedHashMap[String, String]()
  private[stubs] val stateMacros = mutable.Map[String, State]()
  private[stubs] val transMacros = mutable.Map[String, TransP]()

  /** Keeps the HMMs the list names (lines `logical [physical]`). */
  def select(list: String) {
    names.clear()
    for (l <- FileLines(list).map(_.trim) if l.nonEmpty) {
      val a = l.split("\\s+")
      if (!hmms.contains(a.last)) sys.error("HMM " + a.last + " of list " + list + " is not in the loaded MMFs")
      names(a(0)) = a.last
    }
    val used = names.values.toSet
    hmms.retain((k, _) => used(k))
  }

  def resolve(label: String): HMM =
    hmms(names.getOrElse(label, sys.error("label " + label + " is not in the HMM list")))

  /** The global options: 3 lines. */
  def header = "~o\n" + (if (setId != null) "<HMMSETID> " + setId + "\n" else "") +
    "<STREAMINFO> 1 " + vecSize + "\n<VECSIZE> " + vecSize + "<NULLD><" + kind + "><DIAGC>\n"

  def stateText(s: State) = {
    val b = new StringBuilder
    if (s.mixes.length > 1) b ++= "<NUMMIXES> " + s.mixes.length + "\n"
    for ((x, k) <- s.mixes.zipWithIndex) {
      if (s.mixes.length > 1) b ++= "<MIXTURE> " + (k + 1) + " " + MMF.num(x.weight) + "\n"
      b ++= "<MEAN> " + x.mean.length + "\n" + MMF.vec(x.mean) + "<VARIANCE> " + x.vari.length + "\n" + MMF.vec(x.vari)
    }
    b.toString
  }

  def transText(t: TransP) = "<TRANSP> " + t.m.length + "\n" + t.m.map(MMF.vec).mkString

  def hmmText(h: HMM) = "~h \"" + h.name + "\"\n<BEGINHMM>\n<NUMSTATES> " + (h.states.length + 2) + "\n" +
    h.states.zipWithIndex.map { case (s, i) =>
      "<STATE> " + (i + 2) + "\n" + (if (s.tie != null) "~s \"" + s.tie + "\"\n" else stateText(s))
    }.mkString + (if (h.transP.tie != null) "~t \"" + h.transP.tie + "\"\n" else transText(h.transP)) + "<ENDHMM>\n"

  /** dir/macros (options, variance floor) and dir/hmmdefs (tied states and matrices, then the HMMs). */
  def write(dir: String) {
    withPrint(dir / "macros") { f => f.print(header + (if (vFloor != null) MMF.vFloorText(vFloor) else "")) }
    withPrint(dir / "hmmdefs") { f =>
      val hs = hmms.values.toSeq
      hs.flatMap(_.states).filter(_.tie != null).distinct.foreach(s => f.print("~s \"" + s.tie + "\"\n" + stateText(s)))
      hs.map(_.transP).filter(_.tie != null).distinct.foreach(t => f.print("~t \"" + t.tie + "\"\n" + transText(t)))
      hs.foreach(h => f.print(hmmText(h)))
    }
  }
}

object MMF {
  def num(x: Double) = "%e".formatLocal(Locale.ROOT, x)
  def vec(a: Array[Double]) = a.map(num).mkString(" ", " ", "\n")
  def vFloorText(v: Array[Double]) = "~v \"varFloor1\"\n<VARIANCE> " + v.length + "\n" + vec(v)

  private val Token = """<[^>]*>|"[^"]*"|~[a-zA-Z]|[^\s<"]+""".r
  def tokens(fn: String): Array[String] = Token.findAllIn(FileLines(fn).mkString("\n")).toArray

  /** Loads the MMF files in order; macros other than ~o, ~v, ~s, ~t and ~h are skipped. */
  def load(files: Seq[String]): MMF = {
    val m = new MMF
    files.foreach(f => new Reader(m, tokens(f)).read())
    m
  }

  private class Reader(m: MMF, t: Array[String]) {
    var i = 0
    def more = i < t.length
    def peek = if (more) t(i).toUpperCase else ""
    def next() = { i += 1; t(i - 1) }
    def num() = next().toDouble
    def name() = next().stripPrefix("\"").stripSuffix("\"")
    def vec() = { val n = num().toInt; Array.fill(n)(num()) }
    def matrix() = { val n = num().toInt; Array.fill(n, n)(num()) }

    def read() = while (more) next() match {
      case "~o" => while (more && !t(i).startsWith("~")) next().toUpperCase match {
        case "<VECSIZE>" => m.vecSize = num().toInt
        case "<STREAMINFO>" => (1 to num().toInt).foreach(_ => num())
        case "<HMMSETID>" => m.setId = next()
        case "<NULLD>" | "<DIAGC>" =>
        case k => if (k.startsWith("<")) m.kind = k.stripPrefix("<").stripSuffix(">")
      }
      case "~v" => val n = name(); next(); val v = vec(); if (n == "varFloor1") m.vFloor = v
      case "~s" => val n = name(); val s = state(); s.tie = n; m.stateMacros(n) = s
      case "~t" => val n = name(); next(); m.transMacros(n) = new TransP(matrix(), n)
      case "~h" => val h = hmm(name()); m.hmms(h.name) = h
      case _ => while (more && !t(i).startsWith("~")) i += 1
    }

    def state(): State = if (peek == "~S") { next(); m.stateMacros(name()) } else {
      val mixes = mutable.ArrayBuffer[Mix]()
      if (peek == "<NUMMIXES>") { next(); num() }
      while (peek == "<MIXTURE>" || peek == "<MEAN>") {
        val w = if (peek == "<MIXTURE>") { next(); num(); num() } else 1.0
        next(); val mean = vec()
        next(); val vari = vec()
        if (peek == "<GCONST>") { next(); num() }
        mixes += new Mix(w, mean, vari)
      }
      new State(mixes)
    }

    def hmm(n: String) = {
      var states = Array[State]()
      var tp: TransP = null
      while (more && peek != "<ENDHMM>") next().toUpperCase match {
        case "<NUMSTATES>" => states = new Array[State](num().toInt - 2)
        case "<STATE>" => val s = num().toInt; states(s - 2) = state()
        case "<TRANSP>" => tp = new TransP(matrix())
        case "~T" => tp = m.transMacros(name())
        case _ =>
      }
      next()
      new HMM(n, states, tp)
    }
  }
}
