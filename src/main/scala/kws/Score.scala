/*
 * Holds the counts of one retrieval result and derives precision, recall and the weighted
 * F-measure from them.
 */
package kws

case class Score(correct: Int, hits: Int, rtotal: Int) {
  def precision: Float =
    // A zero count gives 0 instead of dividing by zero; Score(3, 4, 6) gives precision 0.75 and
    // recall 0.5.
    if (hits == 0) { 0f } else { correct.toFloat / hits }
  def recall: Float =
    if (rtotal == 0) { 0f } else { correct.toFloat / rtotal }

  /**
   * With beta 1 and the numbers above: 2 * 0.75 * 0.5 / (0.75 + 0.5) = 0.6.
   */
  def f(beta: Float = 1f) =
    (1f + beta * beta) * precision * recall / (beta * beta * precision + recall)

  override def toString =
    "Precision/Recall = %.2f/%.2f [precision: %d/%d] [recall: %d/%d]".format(precision, recall,
                                                                             correct, hits,
                                                                             correct, rtotal)
}
