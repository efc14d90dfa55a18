package corpus

import scala.collection.mutable
import Utils._

/** A timed label (seconds) of a transcript, at the word, phone or state level. */
case class Arc(word: String, start: Float, end: Float, level: Int)

object Arc { val Word = 0; val Phone = 1; val State = 2 }

/** The arcs of one utterance. */
class Utterance(val arcs: Seq[Arc]) {
  def events(filter: Arc => Boolean): Seq[Arc] = arcs.filter(filter)
}

/** Utterance name -> its arcs, in file order. */
class Transcript(val utts: collection.Map[String, Utterance]) extends Iterable[(String, Utterance)] {
  def iterator = utts.iterator
  def apply(utt: String): Utterance = utts(utt)
  private def labels(filter: Arc => Boolean) = utts.values.flatMap(_.events(filter).map(_.word)).toSet
  def phones: Set[String] = labels(phonesOnly)
  def states: Set[String] = labels(statesOnly)

  /** An HTK MLF of the arcs the filter keeps, with their times (100 ns) when times is set: a line
    * per arc of the finest level kept, followed by the names of the kept units above that begin there. */
  def writeMLF(fn: String, filter: Arc => Boolean, times: Boolean) {
    withPrint(fn) { f =>
      f.println("#!MLF!#")
      for ((u, utt) <- utts) {
        f.println("\"*/" + u + ".lab\"")
        val kept = utt.events(filter)
        val finest = if (kept.isEmpty) 0 else kept.map(_.level).max
        val above = kept.filter(_.level < finest).toBuffer
        for (a <- kept if a.level == finest) {
          val starting = above.filter(_.start <= a.start).sortBy(-_.level)
          above --= starting
          val names = (a +: starting).map(_.word).mkString(" ")
          f.println(if (times) "%d %d %s".format(math.round(a.start * 1e7), math.round(a.end * 1e7), names) else names)
        }
        f.println(".")
      }
    }
  }
  def writeMLF(fn: String, filter: Arc => Boolean): Unit = writeMLF(fn, filter, true)
  /** Writes every arc; applied to a filter, writes the file again with only those arcs. */
  def writeMLF(fn: String): (Arc => Boolean) => Unit = { writeMLF(fn, allArcs); f => writeMLF(fn, f) }

  /** Each word followed by the phones of its first pronunciation, which share its time evenly. */
  def dictExpand(dict: Dictionary): Transcript = new Transcript(utts.map { case (u, utt) =>
    u -> new Utterance(utt.events(wordsOnly).flatMap {
      case w @ Arc(word, s, e, Arc.Word) if dict.prons.contains(word) =>
        val ph = dict.prons(word).head
        w +: ph.zipWithIndex.map { case (p, i) => Arc(p, s + (e - s) * i / ph.length, s + (e - s) * (i + 1) / ph.length, Arc.Phone) }
      case a => Seq(a)
    })
  })
  def listView(filter: Arc => Boolean): Iterable[List[Arc]] = utts.values.map(_.events(filter).toList)
  def stringView(filter: Arc => Boolean): Iterable[String] = utts.values.map(_.events(filter).map(_.word).mkString(" "))
}

object Transcript {
  val availableFormats = Set("mlf-words", "mlf", "swb")
  val State = """^.+\[\d+\]$""".r

  def apply(fn: String, format: String): Transcript = format match {
    case "swb" => SWB(fn)
    case _ => readMLF(fn, if (format == "mlf-words") Arc.Word else Arc.Phone)
  }
  def MLF(fn: String): Transcript = apply(fn, "mlf")

  /** Lines `utterance start end word` (seconds). */
  def SWB(fn: String): Transcript = {
    val utts = mutable.LinkedHashMap[String, mutable.ArrayBuffer[Arc]]()
    for (l <- FileLines(fn); a = l.trim.split("\\s+") if a.length >= 4)
      utts.getOrElseUpdate(a(0), mutable.ArrayBuffer()) += Arc(a.drop(3).mkString(" "), a(1).toFloat, a(2).toFloat, Arc.Word)
    new Transcript(utts.map { case (u, arcs) => u -> new Utterance(arcs) })
  }

  /** HTK MLF: `start end label [names...]` or `label` lines. A label x[n] is a state; the non-numeric
    * names after a label are the units it begins at the levels above (a state's phone and word,
    * a phone's word), each lasting until the next name of its level. */
  def readMLF(fn: String, level: Int): Transcript = {
    val utts = mutable.LinkedHashMap[String, Utterance]()
    var name: String = null
    var arcs = mutable.ArrayBuffer[Arc]()
    val open = mutable.HashMap[Int, Int]()
    def close(lvl: Int, end: Float) = for (i <- open.remove(lvl)) arcs(i) = arcs(i).copy(end = end)
    for (raw <- FileLines(fn); l = raw.trim if l.nonEmpty && l != "#!MLF!#") {
      if (l.startsWith("\"")) {
        val f = l.replace("\"", "").split("/").last
        name = if (f.contains('.')) f.substring(0, f.lastIndexOf('.')) else f
        arcs = mutable.ArrayBuffer(); open.clear()
      } else if (l == ".") {
        val end = if (arcs.isEmpty) 0f else arcs.map(_.end).max
        open.keys.toList.foreach(close(_, end))
        utts(name) = new Utterance(arcs)
      } else {
        val a = l.split("\\s+")
        val timed = a.length >= 3 && a(0).matches("-?\\d+") && a(1).matches("-?\\d+")
        val (s, e) = if (timed) (a(0).toLong / 1e7f, a(1).toLong / 1e7f) else (0f, 0f)
        val names = (if (timed) a.drop(2) else a).filterNot(_.matches("-?\\d+(\\.\\d*)?([eE][-+]?\\d+)?"))
        val lvl = if (level == Arc.Word) Arc.Word else names.head match { case State() => Arc.State; case _ => Arc.Phone }
        for ((n, i) <- names.take(lvl + 1).zipWithIndex.reverse; nl = lvl - i) {
          close(nl, s)
          if (nl != lvl) open(nl) = arcs.length
          arcs += Arc(n, s, e, nl)
        }
        for (up <- open.keys) arcs(open(up)) = arcs(open(up)).copy(end = e)
      }
    }
    new Transcript(utts)
  }
}
