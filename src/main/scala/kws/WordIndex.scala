/*
 * Builds a map from every word n-gram, up to a maximum length, of each transcript utterance to the
 * set of utterance keys containing it, then scores result lists against that map.
 */
package kws

import corpus.Transcript
import scala.collection.mutable.HashMap

class WordIndex extends HashMap[String,  Set[String]] {
  /**
   * Marks each result with "*" when the set for w holds it, counting those as correct; results [a,
   * b] against {a, c, d} give (["*", ""], Score(1, 2, 3)).
   */
  def score(w: String, results: List[String]) = {
    var hits = 0
    if (this.contains(w)) {
      val ret = results.map( {r =>
	if (this(w) contains r) {
	  hits += 1
	  "*"
	} else { "" }
      } )
      ret -> Score(hits, results.length, this(w) size)
    } else {
      (Nil, Score(0, 0, 0))
    }
  }

}

/**
 * An index that maps ngrams to sets of utterances.
 */
object WordIndex {
  def apply(fn: String, maxLength: Int) = {
    val truth = new WordIndex
    
    val trans = Transcript.SWB(fn)
    for ((u, tg) <- trans) {

      // join the utterance's words into one line
      var wholeLine: String = ""
      tg.events(corpus.wordsOnly)
      .foreach( {w =>
	if (wholeLine == "") {
	  wholeLine = w.word
	} else {
	  wholeLine += " " + w.word} })
      
      // Windows run from maxLength down to 1, so maxLength 2 on "a b c" adds "a b", "b c", "a",
      // "b" and "c".
      var window = maxLength
      while (window > 0) {
	val slide = wholeLine.split(" ").toList.sliding(window)
	while (slide.hasNext) {
	  val t = slide.next mkString " "
	  // The entry must exist first, since += reads the current set before adding u.
	  if (! truth.isDefinedAt(t)) { truth(t) = Set() }
	  truth(t) += u
	}
	window -= 1
      }
    }

    truth
  }
}
