/*
 * Regroups a keyword of semicolon-separated terms into as many three-term phrases as fit, then one
 * two-term or one single-term phrase from the remainder. Terms inside a phrase are joined by
 * spaces, and phrases are separated by semicolons.
 */
package kws

object PreprocessKeywords {
  def apply(keyword: String) = {
    val indTerms = keyword.split("\\;+")
      .toList
    val len = indTerms.length
    val numTriGrams = len / 3
    // At most two terms remain after the trigrams, so there is at most one bigram or one unigram;
    // e.g. the five terms a;b;c;d;e give "a b c;d e".
    val numBiGrams = (len - numTriGrams * 3) / 2
    val numUniGrams = len - numTriGrams * 3 - numBiGrams * 2

    var kwList = List[String]()
    if (numTriGrams != 0) {
      for( (term, index) <- indTerms.dropRight(numBiGrams * 2 + numUniGrams).zipWithIndex){
        index % 3 match {
          case 0 | 1 =>
            kwList = term + " " :: kwList
          case _ =>
            kwList = term :: kwList
            kwList = ";" :: kwList
        }
      }
    }
    if (numBiGrams != 0){
      for( (term, index) <- indTerms.drop(numTriGrams * 3).zipWithIndex) {
        index % 2 match {
          case 0 =>
            kwList = term + " " :: kwList
          case _ =>
            kwList = term :: kwList
        }
      }
    } else if (numUniGrams != 0) {
      kwList = indTerms.drop(numTriGrams * 3)(0) :: kwList
    }
    kwList.reverse.mkString("")
  }
}
