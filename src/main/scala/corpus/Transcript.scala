package corpus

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
  def phones: Set[String] = ???
  def states: Set[String] = ???
  def writeMLF(fn: String, filter: Arc => Boolean, times: Boolean): Unit = ???
  def writeMLF(fn: String, filter: Arc => Boolean): Unit = writeMLF(fn, filter, true)
  /** Writes every arc; applied to a filter, writes the file again with only those arcs. */
  def writeMLF(fn: String): (Arc => Boolean) => Unit = { writeMLF(fn, allArcs); f => writeMLF(fn, f) }
  def dictExpand(dict: Dictionary): Transcript = ???
  def listView(filter: Arc => Boolean): Iterable[List[Arc]] = ???
  def stringView(filter: Arc => Boolean): Iterable[String] = ???
}

object Transcript {
  val availableFormats = Set("mlf", "mlf-words", "swb")
  def apply(fn: String, format: String): Transcript = ???
  def MLF(fn: String): Transcript = apply(fn, "mlf")
  def SWB(fn: String): Transcript = apply(fn, "swb")
}
