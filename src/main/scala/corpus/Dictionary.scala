package corpus

/** Word -> pronunciations (phone sequences). A search term is words joined by ';'. */
class Dictionary {
  val prons = collection.mutable.LinkedHashMap[String, Seq[Seq[String]]]()
  def isDefinedAt(term: String): Boolean = ???
  /** Phone n-grams (space-joined) of the term's pronunciation. */
  def ngrams(term: String, n: Int): List[String] = ???
  /** Words whose only phone is silphone. */
  def silwords(silphone: String): Array[String] = ???
  /** Copies every pronunciation into `into`, with addpron appended except for the words in addprob. */
  def copy(addpron: Array[String], addprob: Array[String])(into: Dictionary): Dictionary = ???
  def write(fn: String, f: Seq[String] => Seq[String]): Unit = ???
  /** Writes every pronunciation; applied to a filter, writes the file again with it. */
  def write(fn: String): (Seq[String] => Seq[String]) => Unit = { write(fn, identity[Seq[String]] _); f => write(fn, f) }
}

class HTKDictionary(fn: String) extends Dictionary {
  def this() = this("")
}

object HTKDictionary {
  def apply(fn: String) = new HTKDictionary(fn)
  def apply() = new HTKDictionary()
}

object Dictionary {
  val availableFormats = Set("bbn", "htk")
  def apply(fn: String, format: String): Dictionary = ???
}
