// Stand-in for MITLM's estimate-ngram: `-order o -text sents -wl out.srilm [-unk] [-s method]`
// writes an ARPA LM of the sentences (<s> and </s> added) by absolute discounting (D = 0.5) with
// backoff, whatever the -s method; -unk gives <unk> the mass discounted from the unigrams.
package stubs

import scala.collection.mutable

object EstimateNgram {
  val D = 0.5

  def main(args: Array[String]) {
    val o = new Opts(args, Map("-order" -> 1, "-text" -> 1, "-wl" -> 1, "-s" -> 1, "-unk" -> 0))
    val lm = new Arpa(o("-order").toInt)
    val counts = mutable.LinkedHashMap[Seq[String], Double]().withDefaultValue(0)
    for (s <- Arpa.sentences(o("-text")); n <- 1 to lm.order; g <- s.sliding(n) if g.size == n) counts(g) += 1
    val history = counts.toSeq.filter(_._1.size > 1).groupBy(_._1.init).mapValues(_.map(_._2).sum)
    val unigrams = counts.filter(_._1.size == 1)
    val total = unigrams.filterKeys(_ != Seq("<s>")).values.sum
    val d = if (o.has("-unk")) D else 0.0
    for ((g, c) <- counts) lm.grams(g) = (g match {
      case Seq("<s>") => 0.0
      case Seq(_) => (c - d) / total
      case _ => (c - D) / history(g.init)
    }, 1.0)
    if (o.has("-unk")) lm.grams(Seq("<unk>")) = (d * (unigrams.size - 1) / total, 1.0)
    lm.setBackoffs()
    lm.write(o("-wl"))
  }
}
