// Stand-in for HTK's HERest. Each utterance of the script is aligned to its MLF labels (by the MLF
// times, else evenly; a label's frames evenly over its HMM's emitting states; each frame to the
// state's best-scoring mixture).
//   -p N (N > 0): accumulates occupancy, sum and sum of squares per HMM, state and mixture into
//                 -M dir/HERN.acc (text: `C hmm count` and `A hmm state mix occ sums squares`).
//   -p 0:         sums the .acc files listed in -S and re-estimates (-u: m means, v variances,
//                 w weights, p MAP means with HMAP:MAPTAU, s semi-tied: means, variances and a
//                 transform into -K dir), writes -M dir/hmmdefs, macros and the -s stats file.
//   -u a:         adaptation: writes -K dir/global.ext, a bias (model mean minus data, after the -E
//                 parent's bias) and a diagonal scale, kind HADAPT:TRANSKIND of the -C config.
package stubs

import java.io.File
import scala.collection.mutable
import Utils._
import fe.HTKFile

object HERest {
  /** Occupancy, sum and sum of squares of frames. */
  class Acc(n: Int) {
    var occ = 0.0
    val sum = new Array[Double](n)
    val sq = new Array[Double](n)
    def add(x: Array[Double]) { occ += 1; for (d <- 0 until n) { sum(d) += x(d); sq(d) += x(d) * x(d) } }
    def +=(a: Acc) { occ += a.occ; for (d <- 0 until n) { sum(d) += a.sum(d); sq(d) += a.sq(d) } }
    def mean = sum.map(_ / occ)
    def vari = Array.tabulate(n)(d => sq(d) / occ - sum(d) * sum(d) / occ / occ)
  }

  private val Seg = """(.*)=(.*)\[(\d+),(\d+)\]""".r
  /** An HTK script's segments: name and frames (`name=file[first,last]`, or a whole file). */
  def segments(scp: String): Iterator[(String, Array[Array[Double]])] =
    FileLines(scp).map(_.trim).filter(_.nonEmpty).iterator.map {
      case Seg(name, fn, a, b) => name -> frames(fn).slice(a.toInt, b.toInt + 1)
      case fn => new File(fn).getName.replaceAll("\\.[^.]*$", "") -> frames(fn)
    }
  def frames(fn: String) = HTKFile.read(fn).frames.map(_.map(_.toDouble))

  /** The labels (first name of an MLF line) of each utterance, with their times in seconds. */
  def labels(mlf: String) = corpus.Transcript.MLF(mlf).utts.map { case (u, utt) => u -> utt.events(corpus.phonesOnly) }

  /** The frames [lo, hi) of label k of count labels in an n-frame utterance (by times, else evenly). */
  def span(l: corpus.Arc, k: Int, count: Int, timed: Boolean, n: Int) =
    if (timed) (math.min(n, math.round(l.start * 100)), math.min(n, math.round(l.end * 100)))
    else (k * n / count, (k + 1) * n / count)

  /** Per label of each utterance: its HMM and its frames, each with its state (2..). */
  def align(m: MMF, scp: String, mlf: String): Iterator[(HMM, Seq[(Int, Array[Double])])] = {
    val lab = labels(mlf)
    segments(scp).flatMap { case (name, x) =>
      val ls = lab.getOrElse(name, sys.error("no labels for " + name + " in " + mlf))
      val timed = ls.exists(_.end > 0)
      ls.zipWithIndex.map { case (l, k) =>
        val h = m.resolve(l.word)
        val (lo, hi) = span(l, k, ls.length, timed, x.length)
        h -> (lo until hi).map(t => (2 + (t - lo) * h.states.length / (hi - lo), x(t)))
      }
    }
  }

  def config(files: Seq[String]) = files.flatMap(FileLines(_)).map(_.split("=")).filter(_.length == 2)
    .map(a => a(0).trim.toUpperCase -> a(1).trim.stripPrefix("\"").stripSuffix("\"")).toMap

  def main(args: Array[String]) {
    val o = new Opts(args, Map("-C" -> 1, "-H" -> 1, "-M" -> 1, "-S" -> 1, "-I" -> 1, "-p" -> 1, "-s" -> 1,
      "-u" -> 1, "-m" -> 1, "-T" -> 1, "-t" -> 1, "-D" -> 0, "-K" -> 2, "-J" -> 1, "-E" -> 2))
    val m = MMF.load(o.all("-H"))
    m.select(o.rest.last)
    val cfg = config(o.all("-C"))
    val upd = o.get("-u").getOrElse("tmvw")
    if (upd.contains('a')) adapt(o, m, cfg)
    else if (o("-p") == "0") update(o, m, cfg, upd)
    else accumulate(o, m)
  }

  def accumulate(o: Opts, m: MMF) {
    val count = mutable.LinkedHashMap[String, Int]()
    val acc = mutable.LinkedHashMap[(String, Int, Int), Acc]()
    for ((h, xs) <- align(m, o("-S"), o("-I"))) {
      count(h.name) = count.getOrElse(h.name, 0) + 1
      for ((s, x) <- xs)
        acc.getOrElseUpdate((h.name, s, h.states(s - 2).nearest(x) + 1), new Acc(x.length)).add(x)
    }
    withPrint(o("-M") / ("HER" + o("-p") + ".acc")) { f =>
      for ((h, c) <- count) f.println("C " + h + " " + c)
      for (((h, s, k), a) <- acc) f.println("A " + h + " " + s + " " + k + " " + a.occ + " " + (a.sum ++ a.sq).mkString(" "))
    }
  }

  def update(o: Opts, m: MMF, cfg: Map[String, String], upd: String) {
    val count = mutable.Map[String, Int]().withDefaultValue(0)
    val occ = mutable.Map[(String, Int), Double]().withDefaultValue(0.0)
    val byState = mutable.LinkedHashMap[State, mutable.Map[Int, Acc]]()
    val all = new Acc(m.vecSize)
    for (fn <- FileLines(o("-S")).map(_.trim) if fn.nonEmpty; l <- FileLines(fn); a = l.split(" ")) a(0) match {
      case "C" => count(a(1)) += a(2).toInt
      case _ =>
        val (h, s, n) = (a(1), a(2).toInt, m.vecSize)
        val st = m.hmms.getOrElse(h, sys.error("HMM " + h + " of " + fn + " is not in the HMM list")).states(s - 2)
        val acc = new Acc(n)
        acc.occ = a(4).toDouble
        for (d <- 0 until n) { acc.sum(d) = a(5 + d).toDouble; acc.sq(d) = a(5 + n + d).toDouble }
        byState.getOrElseUpdate(st, mutable.Map()).getOrElseUpdate(a(3).toInt, new Acc(n)) += acc
        occ((h, s)) += acc.occ
        all += acc
    }
    val tau = cfg.get("HMAP:MAPTAU").map(_.toDouble)
    def floor(d: Int) = if (m.vFloor != null) m.vFloor(d) else 1e-6
    for ((st, accs) <- byState) {
      val total = accs.values.map(_.occ).sum
      for ((x, k) <- st.mixes.zipWithIndex; a <- accs.get(k + 1) if a.occ > 0) {
        val mean = a.mean
        if (upd.contains('v') || upd.contains('s')) x.vari = a.vari.zipWithIndex.map { case (v, d) => math.max(v, floor(d)) }
        if (upd.contains('p')) x.mean = x.mean.indices.map(d => (tau.get * x.mean(d) + a.sum(d)) / (tau.get + a.occ)).toArray
        else if (upd.contains('m') || upd.contains('s')) x.mean = mean
      }
      if (upd.contains('w')) {
        val w = st.mixes.indices.map(k => math.max(accs.get(k + 1).map(_.occ).getOrElse(0.0) / total, 1e-5))
        for ((x, k) <- st.mixes.zipWithIndex) x.weight = w(k) / w.sum
      }
    }
    m.write(o("-M"))
    for (s <- o.get("-s")) writeStats(s, m, count(_), occ)
    if (upd.contains('s') && o.has("-K")) {
      val List(dir, ext) = o.values("-K")
      val name = cfg.getOrElse("HADAPT:SEMITIEDMACRO", "SEMITIED")
      withPrint(dir / (name + "." + ext)) { f =>
        f.print("~j \"" + name + "\"\n<MMFIDMASK> *\n<PARAMETERS> MIXBASE\n<LINXFORM> <VECSIZE> " + m.vecSize + "\n" +
          xform(all.vari.map(v => 1 / math.sqrt(v))))
      }
    }
  }

  /** The stats file: per HMM its number, name, count and each emitting state's occupancy (occ by HMM and state 2..). */
  def writeStats(fn: String, m: MMF, count: String => Long, occ: ((String, Int)) => Double) {
    withPrint(fn) { f =>
      for ((h, i) <- m.hmms.values.zipWithIndex)
        f.println("%5d \"%s\" %6d ".format(i + 1, h.name, count(h.name)) + h.states.indices.map(j => "%f".format(occ((h.name, j + 2)))).mkString(" "))
    }
  }

  /** A one-block linear transform with the given diagonal. */
  def xform(diag: Array[Double]) = "<BLOCKINFO> 1 " + diag.length + "\n<BLOCK> 1\n<XFORM> " + diag.length + " " + diag.length + "\n" +
    diag.indices.map(i => MMF.vec(Array.tabulate(diag.length)(j => if (i == j) diag(i) else 0.0))).mkString

  def adapt(o: Opts, m: MMF, cfg: Map[String, String]) {
    val n = m.vecSize
    val parent = o.flags.get("-E").map(_.head).map { case List(dir, ext) =>
      val t = MMF.tokens(dir / ("global." + ext))
      val i = t.indexWhere(_.toUpperCase == "<BIAS>")
      Array.tabulate(n)(d => t(i + 2 + d).toDouble)
    }.getOrElse(new Array[Double](n))
    val diff = new Acc(n)
    val ratio = new Acc(n)
    for ((h, xs) <- align(m, o("-S"), o("-I")); (s, x0) <- xs) {
      val x = x0.indices.map(d => x0(d) + parent(d)).toArray
      val g = h.states(s - 2).mixes(h.states(s - 2).nearest(x))
      diff.add(x.indices.map(d => g.mean(d) - x(d)).toArray)
      ratio.add(x.indices.map(d => math.abs(x(d) - g.mean(d)) / math.sqrt(g.vari(d))).toArray)
    }
    if (diff.occ == 0) sys.error("no frames to adapt on in " + o("-S"))
    val List(dir, ext) = o.values("-K")
    val bias = if (cfg.getOrElse("HADAPT:USEBIAS", "TRUE").toUpperCase == "FALSE") None
      else Some(diff.mean.indices.map(d => parent(d) + diff.mean(d)).toArray)
    withPrint(dir / ("global." + ext)) { f =>
      f.print("~a \"global." + ext + "\"\n<ADAPTKIND> BASE\n<BASECLASS> ~b \"global\"\n<XFORMSET>\n<XFORMKIND> " +
        cfg.getOrElse("HADAPT:TRANSKIND", "MLLRMEAN") + "\n<NUMXFORMS> 1\n<LINXFORM> 1 <VECSIZE> " + n + "\n" +
        bias.map(b => "<OFFSET>\n<BIAS> " + n + "\n" + MMF.vec(b)).getOrElse("") + xform(ratio.mean.map(1 / _)))
    }
  }
}
