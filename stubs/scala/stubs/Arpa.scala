// Part of the stand-ins for MITLM (estimate-ngram, interpolate-ngram) and HTK's HBuild: a backoff
// n-gram LM read from and written as ARPA text (log10 probabilities and backoff weights).
package stubs

import scala.collection.mutable

class Arpa(val order: Int) {
  /** n-gram -> (probability, backoff weight), both as plain (not log) values. */
  val grams = mutable.LinkedHashMap[Seq[String], (Double, Double)]()

  def vocab = grams.keys.filter(_.size == 1).map(_.head)

  /** p(w | h) with backoff; 0 for a word the LM does not hold. */
  def prob(h: Seq[String], w: String): Double = {
    val ctx = h.takeRight(order - 1)
    grams.get(ctx :+ w) match {
      case Some((p, _)) => p
      case None if ctx.isEmpty => 0.0
      case None => grams.get(ctx).map(_._2).getOrElse(1.0) * prob(ctx.tail, w)
    }
  }

  /** Sets each context's backoff weight (lower orders first) so that p(. | h) sums to 1. */
  def setBackoffs() {
    for ((h, ws) <- grams.keys.toSeq.filter(_.size > 1).groupBy(_.init).toSeq.sortBy(_._1.size)) {
      val explicit = ws.map(g => grams(g)._1).sum
      val lower = ws.map(g => prob(h.tail, g.last)).sum
      val (p, _) = grams(h)
      grams(h) = (p, if (lower < 1 - 1e-9) math.max(1 - explicit, 0) / (1 - lower) else 1.0)
    }
  }

  def write(fn: String) {
    def log10(x: Double) = if (x <= 0) -99.0 else math.log10(x)
    Utils.withPrint(fn) { f =>
      val byOrder = grams.toSeq.groupBy(_._1.size)
      f.println("\n\\data\\")
      for (n <- 1 to order) f.println("ngram %d=%d".format(n, byOrder.getOrElse(n, Nil).size))
      for (n <- 1 to order) {
        f.println("\n\\%d-grams:".format(n))
        for ((g, (p, b)) <- byOrder.getOrElse(n, Nil))
          f.println("%.6f\t%s".format(log10(p), g.mkString(" ")) + (if (n < order) "\t%.6f".format(log10(b)) else ""))
      }
      f.println("\n\\end\\")
    }
  }
}

object Arpa {
  def read(fn: String): Arpa = {
    val lines = Utils.FileLines(fn).map(_.trim).filter(_.nonEmpty).toList
    val lm = new Arpa(lines.count(_.startsWith("ngram ")))
    var n = 0
    for (l <- lines) l match {
      case s if s.matches("""\\\d+-grams:""") => n = s.drop(1).takeWhile(_.isDigit).toInt
      case s if s.startsWith("\\") || s.startsWith("ngram ") =>
      case s =>
        val t = s.split("""\s+""")
        val b = if (t.length > n + 1) math.pow(10, t(n + 1).toDouble) else 1.0
        lm.grams(t.slice(1, n + 1).toSeq) = (math.pow(10, t(0).toDouble), b)
    }
    lm
  }

  /** The sentences' words with <s> and </s> around each. */
  def sentences(fn: String): Iterable[Seq[String]] =
    Utils.FileLines(fn).map(l => "<s>" +: l.trim.split("""\s+""").filter(_.nonEmpty).toSeq :+ "</s>")
}
