// Stand-in for HTK's HBuild: `-n lm.srilm -s start end vocab out.slf` writes an SLF word network
// with a node per vocabulary word and a link from each word to each next word that the bigram LM
// gives a probability, with l= its natural log (start has no incoming, end no outgoing links).
package stubs

object HBuild {
  def main(args: Array[String]) {
    val o = new Opts(args, Map("-n" -> 1, "-s" -> 2))
    val Seq(vocabFn, outFn) = o.rest
    val List(start, end) = o.values("-s")
    val lm = Arpa.read(o("-n"))
    val words = (start +: Utils.FileLines(vocabFn).map(_.trim).filter(w => w.nonEmpty && w != start && w != end).toSeq) :+ end
    val links = for ((a, i) <- words.zipWithIndex if a != end; (b, j) <- words.zipWithIndex if b != start;
                     p = lm.prob(Seq(a), b) if p > 0) yield (i, j, math.log(p))
    Utils.withPrint(outFn) { f =>
      f.println("VERSION=1.0")
      f.println("N=%d L=%d".format(words.size, links.size))
      for ((w, i) <- words.zipWithIndex) f.println("I=%d W=%s".format(i, w))
      for (((s, e, l), k) <- links.zipWithIndex) f.println("J=%d S=%d E=%d l=%.4f".format(k, s, e, l))
    }
  }
}
