// Stand-in for MITLM's interpolate-ngram: `-order o -op devtext -wl out.srilm -lm a.srilm,b.srilm
// [-s method]` mixes the ARPA LMs linearly, with weights tuned by EM on the -op sentences, and
// writes the mixture as one ARPA LM (its n-grams are those of every input, up to order o).
package stubs

object InterpolateNgram {
  def main(args: Array[String]) {
    val o = new Opts(args, Map("-order" -> 1, "-op" -> 1, "-wl" -> 1, "-lm" -> 1, "-s" -> 1))
    val lms = o("-lm").split(",").toSeq.map(Arpa.read)
    val mix = new Arpa(o("-order").toInt)
    // per dev-set word, each LM's probability (a word an LM lacks counts as its <unk>)
    val probs = for (s <- Arpa.sentences(o("-op")).toSeq; i <- 1 until s.size) yield lms.map { lm =>
      val w = if (lm.grams.contains(Seq(s(i)))) s(i) else "<unk>"
      lm.prob(s.take(i), w)
    }
    val used = probs.filter(_.sum > 0)
    var weights = lms.map(_ => 1.0 / lms.size)
    for (_ <- 1 to 20) {
      val post = used.map { p => val j = (weights, p).zipped.map(_ * _); j.map(_ / j.sum) }
      weights = lms.indices.map(k => post.map(_(k)).sum / used.size)
    }
    System.err.println("weights: " + weights.mkString(" "))
    for (g <- lms.flatMap(_.grams.keys).distinct.filter(_.size <= mix.order).sortBy(_.size))
      mix.grams(g) = ((weights, lms).zipped.map((l, lm) => l * lm.prob(g.init, g.last)).sum, 1.0)
    mix.setBackoffs()
    mix.write(o("-wl"))
  }
}
