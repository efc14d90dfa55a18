// Stand-in for SRILM's lattice-tool, only its n-gram index writing:
//   lattice-tool -read-htk (-in-lattice-list list | -in-lattice file) -write-ngram-index out[.gz]
//     -order N -posterior-scale s -ngrams-time-tolerance t -min-count c [-posterior-prune p] [-ignore-vocab file]
// Reads HTK SLF lattices (through Lattice.parse: node 0 starts, the last node ends, links go from
// lower to higher node numbers) and writes, per lattice, the lines `utterance start end posterior
// w1 ... wN` for every n-gram up to the order, its posterior found by forward-backward over the link
// scores (a + lmscale*l + wdpenalty) / s; word nodes whose posterior is below p are dropped. !NULL,
// <s>, </s> and ignored words are skipped over, not indexed. The utterance is UTT=, else the file's
// base name.
package stubs

import java.io.{File, FileInputStream, FileOutputStream, PrintStream}
import java.util.zip.{GZIPInputStream, GZIPOutputStream}
import scala.collection.mutable

object LatticeTool {
  def logAdd(a: Double, b: Double) =
    if (a == Double.NegativeInfinity) b else if (b == Double.NegativeInfinity) a
    else math.max(a, b) + math.log1p(math.exp(-math.abs(a - b)))

  def lines(fn: String): List[String] = {
    val raw = new FileInputStream(fn)
    val src = scala.io.Source.fromInputStream(if (fn.endsWith(".gz")) new GZIPInputStream(raw) else raw, "UTF-8")
    try src.getLines.toList finally src.close()
  }

  /** Bytes above ASCII as \ooo, as lattice-tool writes them. */
  def octal(w: String) = w.getBytes("UTF-8").map(b => if (b < 0) "\\%03o".format(b & 0xff) else b.toChar.toString).mkString

  /** The index lines of one lattice. */
  def index(fn: String, order: Int, scale: Double, tolerance: Double, minCount: Double, prune: Double,
            ignore: Set[String]): Seq[String] = {
    val lat = Lattice.parse(lines(fn), new File(fn).getName.replaceAll("\\.gz$", "").replaceAll("\\.[^.]*$", ""))
    val nodes = lat.nodes
    def score(k: Link) = lat.score(k) / scale
    val out = lat.links.groupBy(_.s).withDefaultValue(Nil)
    val in = lat.links.groupBy(_.e).withDefaultValue(Nil)
    val (alpha, beta) = lat.fb(logAdd, 1 / scale)
    val total = alpha.last
    // topological order (a node once all its links in are taken, first come first served): it decides
    // the order of lines of equal times
    val order0 = mutable.ArrayBuffer[Int]()
    val indeg = nodes.indices.map(in(_).size).toArray
    val ready = mutable.Queue(nodes.indices.filter(indeg(_) == 0): _*)
    while (ready.nonEmpty) {
      val n = ready.dequeue(); order0 += n
      for (l <- out(n)) { indeg(l.e) -= 1; if (indeg(l.e) == 0) ready += l.e }
    }

    def isWord(n: Int) = !Set("!NULL", "<s>", "</s>")(nodes(n).w) && !ignore(nodes(n).w)
    def kept(n: Int) = math.exp(alpha(n) + beta(n) - total) >= prune
    // word nodes reachable from n through non-word nodes only, with the summed log score of the paths
    lazy val next: Int => Map[Int, Double] = Memo { n =>
      out(n).flatMap { l =>
        if (isWord(l.e)) (if (kept(l.e)) Seq(l.e -> score(l)) else Nil)
        else next(l.e).toSeq.map { case (w, s) => w -> (score(l) + s) }
      }.groupBy(_._1).map { case (w, ss) => w -> ss.map(_._2).reduce(logAdd) }
    }

    val post = mutable.Map[(Seq[String], Double, Double), Double]().withDefaultValue(Double.NegativeInfinity)
    def extend(words: List[Int], start: Double, score: Double) {
      val key = (words.reverse.map(nodes(_).w), start, nodes(words.head).t)
      post(key) = logAdd(post(key), score + beta(words.head) - total)
      if (words.length < order) for ((w, s) <- next(words.head)) extend(w :: words, start, score + s)
    }
    for (n <- order0 if isWord(n) && kept(n); l <- in(n)) extend(List(n), nodes(l.s).t, alpha(l.s) + score(l))

    // occurrences within the time tolerance of an earlier one of the same words are merged into it
    val merged = mutable.ArrayBuffer[((Seq[String], Double, Double), Double)]()
    for (((ws, s, e), p) <- post.toSeq.sortBy(x => (x._1._2, x._1._3))) {
      val i = merged.indexWhere { case ((ws2, s2, e2), _) => ws2 == ws && math.abs(s2 - s) <= tolerance && math.abs(e2 - e) <= tolerance }
      if (i < 0) merged += ((ws, s, e) -> math.exp(p)) else merged(i) = merged(i)._1 -> (merged(i)._2 + math.exp(p))
    }
    for (((ws, s, e), p) <- merged if p >= minCount)
      yield "%s %.2f %.2f %.6g %s".format(lat.utt, s, e, math.min(p, 1.0), ws.map(octal).mkString(" "))
  }

  object Memo {
    def apply[A, B](f: A => B): A => B = { val m = mutable.Map[A, B](); a => m.getOrElseUpdate(a, f(a)) }
  }

  def main(args: Array[String]) {
    val o = new Opts(args, Map("-read-htk" -> 0, "-in-lattice-list" -> 1, "-in-lattice" -> 1, "-write-ngram-index" -> 1,
      "-order" -> 1, "-posterior-scale" -> 1, "-ngrams-time-tolerance" -> 1, "-min-count" -> 1, "-posterior-prune" -> 1,
      "-ignore-vocab" -> 1))
    val lattices = o.get("-in-lattice-list").map(lines(_).map(_.trim).filter(_.nonEmpty)).getOrElse(List(o("-in-lattice")))
    val ignore = o.get("-ignore-vocab").map(lines(_).map(_.trim).toSet).getOrElse(Set[String]())
    val fn = o("-write-ngram-index")
    val raw = new FileOutputStream(fn)
    val ps = new PrintStream(if (fn.endsWith(".gz")) new GZIPOutputStream(raw) else raw, false, "UTF-8")
    for (l <- lattices; line <- index(l, o.get("-order").getOrElse("3").toInt, o.get("-posterior-scale").getOrElse("1").toDouble,
      o.get("-ngrams-time-tolerance").getOrElse("0").toDouble, o.get("-min-count").getOrElse("0").toDouble,
      o.get("-posterior-prune").getOrElse("0").toDouble, ignore)) ps.println(line)
    ps.close()
  }
}
