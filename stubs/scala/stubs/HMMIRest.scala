// Stand-in for HTK's HMMIRest (discriminative training from lattices), in MPETrain's two forms:
//   -q numdir -r dendir -S scp -p N (N > 0): per segment (`name=file[a,b]`) its lattices numdir/name.lat
//     and dendir/name.lat (through the config's HNETFILTER); each link's frames, by its d= model
//     alignment, shared evenly by the phone's states, each frame to the state's best-scoring mixture,
//     weighted by the link's posterior (scores times LATPROBSCALE). Writes -M dir/HDR<N>.acc.1
//     (numerator), .acc.2 (denominator) and .acc.3 (the numerator's again: the ML statistics for
//     I-smoothing), in HERest's acc text. The accuracy weighting of MPE is left out (MMI statistics).
//   -p 0 -S acc.lst -s stats: sums the listed files by their ending and moves each mean and variance by
//     extended Baum-Welch: numerator minus denominator statistics, D = E (config) times the
//     denominator occupancy (doubled until the variances are positive), ISMOOTHTAU points of the ML
//     statistics; writes -M dir/hmmdefs, macros, and the stats file from the ML statistics.
package stubs

import scala.collection.mutable
import Utils._
import HERest.Acc

object HMMIRest {
  def main(args: Array[String]) {
    val o = new Opts(args, Map("-D" -> 0, "-C" -> 1, "-T" -> 1, "-H" -> 1, "-M" -> 1, "-q" -> 1, "-r" -> 1, "-S" -> 1,
      "-p" -> 1, "-s" -> 1))
    val m = MMF.load(o.all("-H"))
    m.select(o.rest.last)
    val cfg = HERest.config(o.all("-C"))
    if (o("-p") == "0") update(o, m, cfg) else accumulate(o, m, cfg)
  }

  def accumulate(o: Opts, m: MMF, cfg: Map[String, String]) {
    val scale = cfg.get("LATPROBSCALE").map(_.toDouble).getOrElse(1.0)
    val count = mutable.LinkedHashMap[String, Double]()
    val accs = Seq.fill(2)(mutable.LinkedHashMap[(String, Int, Int), Acc]())
    for ((name, x) <- HERest.segments(o("-S")); (dir, acc) <- Seq(o("-q"), o("-r")).zip(accs)) {
      val lat = Lattice.read(o, dir, name, "lat")
      val (f, b) = lat.fb(LatticeTool.logAdd, scale)
      for (k <- lat.links; g = math.exp(f(k.s) + scale * lat.score(k) + b(k.e) - f.last)) {
        var t = math.round(lat.nodes(k.s).t * 100).toInt
        for (pd <- k.d.split(":") if pd.nonEmpty; Array(p, secs) = pd.split(",")) {
          val (h, end) = (m.resolve(p), t + math.round(secs.toDouble * 100).toInt)
          if (dir == o("-q")) count(h.name) = count.getOrElse(h.name, 0.0) + g
          for (((st, (sa, sb)), i) <- Lattice.spans(h.states.length, t, end).zipWithIndex.map { case (s, i) => (h.states(i), s) -> i };
               y <- x.slice(sa, sb)) {
            val a = acc.getOrElseUpdate((h.name, i + 2, st.nearest(y) + 1), new Acc(y.length))
            a.occ += g
            for (d <- y.indices) { a.sum(d) += g * y(d); a.sq(d) += g * y(d) * y(d) }
          }
          t = end
        }
      }
    }
    for ((acc, e) <- (accs :+ accs(0)).zipWithIndex) withPrint(o("-M") / "HDR" + o("-p") + ".acc." + (e + 1)) { f =>
      for ((h, c) <- count) f.println("C " + h + " " + c)
      for (((h, s, k), a) <- acc) f.println((Seq("A", h, s, k, a.occ) ++ a.sum ++ a.sq).mkString(" "))
    }
  }

  def update(o: Opts, m: MMF, cfg: Map[String, String]) {
    val n = m.vecSize
    val accs = Seq.fill(3)(mutable.Map[(State, Int), Acc]())
    val count = mutable.Map[String, Double]().withDefaultValue(0.0)
    val occ = mutable.Map[(String, Int), Double]().withDefaultValue(0.0)
    for (fn <- FileLines(o("-S")).map(_.trim) if fn.nonEmpty; e = fn.last.asDigit; l <- FileLines(fn); a = l.split(" ")) a(0) match {
      case "C" => if (e == 3) count(a(1)) += a(2).toDouble
      case _ =>
        val acc = new Acc(n)
        acc.occ = a(4).toDouble
        for (d <- 0 until n) { acc.sum(d) = a(5 + d).toDouble; acc.sq(d) = a(5 + n + d).toDouble }
        accs(e - 1).getOrElseUpdate((m.hmms(a(1)).states(a(2).toInt - 2), a(3).toInt), new Acc(n)) += acc
        if (e == 3) occ((a(1), a(2).toInt)) += acc.occ
    }
    val (e, tau) = (cfg.getOrElse("E", "2").toDouble, cfg.getOrElse("ISMOOTHTAU", "0").toDouble)
    for (st <- m.hmms.values.flatMap(_.states).toSeq.distinct; (g, k) <- st.mixes.zipWithIndex) {
      val Seq(num, den, ml) = accs.map(_.getOrElse((st, k + 1), new Acc(n)))
      val (mu, v) = (g.mean, g.vari)
      val (muMl, vMl) = if (ml.occ > 0) (ml.mean, ml.vari) else (mu, v)
      def est(dc: Double) = {
        val c = num.occ - den.occ + dc + tau
        val mean = Array.tabulate(n)(i => (num.sum(i) - den.sum(i) + dc * mu(i) + tau * muMl(i)) / c)
        (c, mean, Array.tabulate(n)(i => (num.sq(i) - den.sq(i) + dc * (v(i) + mu(i) * mu(i)) +
          tau * (vMl(i) + muMl(i) * muMl(i))) / c - mean(i) * mean(i)))
      }
      var dc = e * den.occ
      while (est(dc)._1 <= 0 || est(dc)._3.exists(_ <= 0)) dc = 2 * dc + 1
      val (_, mean, vari) = est(dc)
      g.mean = mean
      g.vari = vari.zipWithIndex.map { case (x, i) => if (m.vFloor != null) math.max(x, m.vFloor(i)) else x }
    }
    m.write(o("-M"))
    HERest.writeStats(o("-s"), m, h => math.round(count(h)), occ)
  }
}
