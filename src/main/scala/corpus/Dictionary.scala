package corpus

import scala.collection.mutable
import Utils._

/** Word -> pronunciations (phone sequences). A search term is words joined by ';'. */
class Dictionary {
  val prons = mutable.LinkedHashMap[String, Seq[Seq[String]]]()
  def add(word: String, pron: Seq[String]) { prons(word) = prons.getOrElse(word, Seq()) :+ pron }
  /** Lines `word [outsym] [prob] phone...`; bbn words may carry a `(n)` variant number. */
  def read(fn: String, format: String): this.type = {
    for (l <- FileLines(fn); a = l.trim.split("\\s+") if a(0).nonEmpty) {
      val word = if (format == "bbn") a(0).replaceAll("\\(\\d+\\)$", "") else a(0)
      add(word, a.drop(1).dropWhile(t => t.startsWith("[") || t.matches("\\d*\\.?\\d+")).toSeq)
    }
    this
  }
  private def words(term: String) = term.split(";+").filter(_.nonEmpty)
  def isDefinedAt(term: String): Boolean = words(term).forall(prons.contains)
  /** The term's pronunciation (its words' first ones in turn) cut into consecutive n-phone pieces,
    * space-joined; an odd last phone is a piece of its own. */
  def ngrams(term: String, n: Int): List[String] =
    words(term).flatMap(prons(_).head).toList.grouped(n).map(_.mkString(" ")).toList
  /** Words whose only phone is silphone. */
  def silwords(silphone: String): Array[String] =
    prons.collect { case (w, ps) if ps.forall(_ == Seq(silphone)) => w }.toArray
  /** Copies every pronunciation into `into`, with addpron appended except for the words in addprob. */
  def copy(addpron: Array[String], addprob: Array[String])(into: Dictionary): Dictionary = {
    for ((w, ps) <- prons; p <- ps) into.add(w, if (addprob.contains(w)) p else p ++ addpron)
    into
  }
  /** HTK form, each pronunciation through f. */
  def write(fn: String, f: Seq[String] => Seq[String]) {
    withPrint(fn) { o => for ((w, ps) <- prons; p <- ps) o.println((w +: f(p)).mkString(" ")) }
  }
  /** Writes every pronunciation; applied to a filter, writes the file again with it. */
  def write(fn: String): (Seq[String] => Seq[String]) => Unit = { write(fn, identity[Seq[String]] _); f => write(fn, f) }
}

class HTKDictionary(fn: String) extends Dictionary {
  read(fn, "htk")
  def this() = this("")
}

object HTKDictionary {
  def apply(fn: String) = new HTKDictionary(fn)
  def apply() = new HTKDictionary()
}

object Dictionary {
  val availableFormats = Set("bbn", "htk")
  def apply(fn: String, format: String): Dictionary = new Dictionary().read(fn, format)
}
