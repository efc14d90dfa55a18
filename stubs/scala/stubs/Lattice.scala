// Part of the stand-ins for HTK's HLRescore, HDecode, HDecode.mod, HMMIRest and SRILM's lattice-tool:
// SLF lattices (a node's W is the word ending there), read and written through the HNETFILTER /
// HNETOFILTER commands of the -C configs, and words aligned over a segment's frames (100 a second)
// through the dictionary's phones: a word's frames shared evenly by its phones, a phone's by its HMM's
// emitting states.
package stubs

import scala.sys.process._
import Utils._

case class Node(t: Double, w: String)
/** d is the model alignment `:phone,seconds:...`. */
case class Link(s: Int, e: Int, a: Double, l: Double, d: String = null)

/** Node 0 starts, the last node ends it, and links go from lower to higher node numbers. */
case class Lattice(utt: String, nodes: IndexedSeq[Node], links: Seq[Link], lmscale: Double = 1, wdpenalty: Double = 0) {
  def word(k: Link) = nodes(k.e).w
  def score(k: Link) = k.a + lmscale * k.l + wdpenalty

  /** Forward and backward scores of the nodes, link scores times scale combined with add
    * (LatticeTool.logAdd for posteriors, math.max for the best path). */
  def fb(add: (Double, Double) => Double, scale: Double = 1): (Array[Double], Array[Double]) = {
    val (f, b) = (Array.fill(nodes.length)(Double.NegativeInfinity), Array.fill(nodes.length)(Double.NegativeInfinity))
    f(0) = 0; b(nodes.length - 1) = 0
    for (k <- links.sortBy(_.s)) f(k.e) = add(f(k.e), f(k.s) + scale * score(k))
    for (k <- links.sortBy(-_.e)) b(k.s) = add(b(k.s), scale * score(k) + b(k.e))
    (f, b)
  }

  /** The links whose best path scores within beam of the best, with the nodes they use. */
  def prune(beam: Double): Lattice = {
    val (f, b) = fb(math.max)
    val kept = links.filter(k => f(k.s) + score(k) + b(k.e) >= f.last - beam)
    val used = kept.flatMap(k => Seq(k.s, k.e)).distinct.sorted
    val at = used.zipWithIndex.toMap
    copy(nodes = used.map(nodes).toIndexedSeq, links = kept.map(k => k.copy(s = at(k.s), e = at(k.e))))
  }

  def text = (Seq("VERSION=1.0", "UTT=" + utt, "lmscale=%.2f wdpenalty=%.2f".format(lmscale, wdpenalty),
    "N=%d L=%d".format(nodes.length, links.length)) ++
    nodes.zipWithIndex.map { case (n, i) => "I=%d t=%.2f W=%s".format(i, n.t, n.w) } ++
    links.zipWithIndex.map { case (k, j) => "J=%d S=%d E=%d a=%.3f l=%.3f".format(j, k.s, k.e, k.a, k.l) +
      (if (k.d == null) "" else " d=" + k.d) }).mkString("", "\n", "\n")
}

object Lattice {
  /** utt is the name when there is no UTT=; a node without t= is at 0, one without W= is !NULL. */
  def parse(lines: Seq[String], utt: String = ""): Lattice = {
    val fields = lines.map(_.trim.split("\\s+").filter(_.contains("=")).map { kv =>
      val i = kv.indexOf('='); kv.take(i) -> kv.drop(i + 1) }.toMap)
    val h = fields.takeWhile(!_.contains("I")).reduce(_ ++ _)
    Lattice(h.getOrElse("UTT", utt), fields.filter(_.contains("I"))
      .map(f => Node(f.getOrElse("t", "0").toDouble, f.getOrElse("W", "!NULL"))).toIndexedSeq,
      fields.filter(_.contains("J")).map(f => Link(f("S").toInt, f("E").toInt, f.getOrElse("a", "0").toDouble,
        f.getOrElse("l", "0").toDouble, f.getOrElse("d", null))),
      h.getOrElse("lmscale", "1").toDouble, h.getOrElse("wdpenalty", "0").toDouble)
  }

  /** The -C configs' value of key, without quotes. */
  def cfg(o: Opts, key: String) = HERest.config(o.all("-C")).get(key).map(_.stripPrefix("'").stripSuffix("'"))

  /** dir/name.ext, through the HNETFILTER command (`$` stands for the file) when one is set. */
  def read(o: Opts, dir: String, name: String, ext: String): Lattice = {
    val fn = dir / name + "." + ext
    parse(cfg(o, "HNETFILTER").map(c => Seq("sh", "-c", c.replace("$", fn)).!!.split("\n").toSeq).getOrElse(FileLines(fn).toSeq))
  }

  def write(o: Opts, dir: String, lat: Lattice, ext: String) {
    val fn = dir / lat.utt + "." + ext
    cfg(o, "HNETOFILTER") match {
      case Some(c) => (Seq("sh", "-c", c.replace("$", fn)) #< new java.io.ByteArrayInputStream(lat.text.getBytes("UTF-8"))).!!
      case None => withPrint(fn)(_.print(lat.text))
    }
  }

  /** n spans sharing the frames [a, b) evenly. */
  def spans(n: Int, a: Int, b: Int) = (0 until n).map(i => (a + (b - a) * i / n, a + (b - a) * (i + 1) / n))

  /** A segment's name in a script line (`name=file[a,b]` or `*\/name.lab`). */
  def name(line: String) = new java.io.File(line.trim.takeWhile(_ != '=')).getName.stripSuffix(".lab")

  /** The LM's natural log probability of w after h. */
  def lm(arpa: Arpa, h: String, w: String) = math.log(arpa.prob(Seq(h), w))
}

/** A segment's frames x scored and aligned with the HMMs m of the dictionary's phones. */
class Aligner(m: MMF, dict: corpus.Dictionary, x: Array[Array[Double]]) {
  val frate = 100.0
  def pron(w: String): Seq[String] = dict.prons.get(w).map(_.head).getOrElse(Nil)

  /** Each phone of w with its frames. */
  def phones(w: String, a: Int, b: Int) = pron(w).zip(Lattice.spans(pron(w).length, a, b))
  /** Each emitting state of a phone with its frames. */
  def states(p: String, a: Int, b: Int) = { val h = m.resolve(p); h.states.toSeq.zip(Lattice.spans(h.states.length, a, b)) }

  private val cum = collection.mutable.Map[State, Array[Double]]()
  /** Summed log likelihoods of state s over frames [a, b). */
  def ll(s: State, a: Int, b: Int) = {
    val c = cum.getOrElseUpdate(s, x.scanLeft(0.0)((z, f) => z + s.mixes.map(_.logp(f)).reduce(LatticeTool.logAdd)))
    c(b) - c(a)
  }
  def score(w: String, a: Int, b: Int) =
    phones(w, a, b).map { case (p, (pa, pb)) => states(p, pa, pb).map { case (s, (sa, sb)) => ll(s, sa, sb) }.sum }.sum
  /** The fewest frames w takes: one a state. */
  def minFrames(w: String) = pron(w).map(m.resolve(_).states.length).sum

  /** lat with its own times, or, when they are all 0, each node at the frame its longest run of
    * phones reaches (phones sharing the frames evenly); a= and d= of every link from these. */
  def align(lat: Lattice): Lattice = {
    val frame: IndexedSeq[Int] = if (lat.nodes.last.t > 0) lat.nodes.map(n => math.round(n.t * frate).toInt) else {
      val depth = Array.fill(lat.nodes.length)(0)
      for (k <- lat.links.sortBy(_.s)) depth(k.e) = math.max(depth(k.e), depth(k.s) + pron(lat.word(k)).length)
      depth.map(_ * x.length / math.max(depth.last, 1))
    }
    lat.copy(nodes = lat.nodes.zip(frame).map { case (n, f) => n.copy(t = f / frate) }, links = lat.links.map { k =>
      val (w, a, b) = (lat.word(k), frame(k.s), frame(k.e))
      k.copy(a = score(w, a, b), d = phones(w, a, b).map { case (p, (pa, pb)) => "%s,%.2f".format(p, (pb - pa) / frate) }.mkString(":", ":", ":"))
    })
  }
}
