// Stand-in for HTK's HCompV (-f f -m -S scp -M dir proto): the global mean and variance of every frame
// the script lists go into each state of the proto, written as dir/<proto's name> (the 3 option lines,
// then the HMM), and f times the variance into dir/vFloors (~v "varFloor1").
package stubs

import java.io.File
import Utils._

object HCompV {
  def main(args: Array[String]) {
    val o = new Opts(args, Map("-f" -> 1, "-m" -> 0, "-S" -> 1, "-M" -> 1, "-T" -> 1))
    val proto = o.rest.head
    val m = MMF.load(Seq(proto))
    val all = new HERest.Acc(m.vecSize)
    for ((_, x) <- HERest.segments(o("-S")); f <- x) all.add(f)
    for (h <- m.hmms.values; s <- h.states; x <- s.mixes) { x.mean = all.mean; x.vari = all.vari }
    withPrint(o("-M") / new File(proto).getName) { f => f.print(m.header + m.hmms.values.map(m.hmmText).mkString) }
    withPrint(o("-M") / "vFloors") { f => f.print(MMF.vFloorText(all.vari.map(_ * o("-f").toDouble))) }
  }
}
