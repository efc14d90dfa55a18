// Stand-in for HTK's HInit (-S scp -I mlf -M dir -l label -o name [-v floor] proto): the frames of the
// MLF segments labelled `label` (by their times), each segment split evenly over the proto's emitting
// states, give each state's mean and variance (floored at -v); written as dir/name (the 3 option
// lines, then ~h "name").
package stubs

import Utils._

object HInit {
  def main(args: Array[String]) {
    val o = new Opts(args, Map("-T" -> 1, "-v" -> 1, "-S" -> 1, "-I" -> 1, "-M" -> 1, "-l" -> 1, "-o" -> 1))
    val m = MMF.load(Seq(o.rest.head))
    val h = m.hmms.values.head
    val ph = o("-l")
    val accs = h.states.map(_ => new HERest.Acc(m.vecSize))
    val lab = HERest.labels(o("-I"))
    for ((name, x) <- HERest.segments(o("-S")); ls <- lab.get(name); (l, k) <- ls.zipWithIndex if l.word == ph) {
      val (lo, hi) = HERest.span(l, k, ls.length, true, x.length)
      for (t <- lo until hi) accs((t - lo) * accs.length / (hi - lo)).add(x(t))
    }
    if (accs.forall(_.occ == 0)) sys.error("HInit: no frames labelled " + ph + " in " + o("-I"))
    val floor = o.get("-v").map(_.toDouble).getOrElse(0.0)
    for ((s, a) <- h.states zip accs if a.occ > 0; x <- s.mixes) { x.mean = a.mean; x.vari = a.vari.map(math.max(_, floor)) }
    h.name = o.get("-o").getOrElse(ph)
    withPrint(o("-M") / h.name) { f => f.print(m.header + m.hmmText(h)) }
  }
}
