// Stand-in for HDecode.mod (HTK's HDecode that aligns given lattices): for each segment of -S
// (`name=file[a,b]`), the net -L/name.<-X ext> with its words aligned over the segment's frames by
// Aligner (node times, a= acoustic scores and d= model alignments), written as -l/name.<-z ext>,
// through the -C config's lattice filters. Positional: dict hmmlist.
package stubs

import Utils._

object HDecodeMod {
  def main(args: Array[String]) {
    val o = new Opts(args, Map("-D" -> 0, "-C" -> 1, "-T" -> 1, "-t" -> 2, "-s" -> 1, "-p" -> 1, "-H" -> 1, "-o" -> 1,
      "-q" -> 1, "-z" -> 1, "-w" -> 0, "-L" -> 1, "-l" -> 1, "-X" -> 1, "-S" -> 1))
    val Seq(dict, hmmlist) = o.rest.takeRight(2)
    val m = MMF.load(o.all("-H"))
    m.select(hmmlist)
    val d = corpus.Dictionary(dict, "htk")
    for ((name, x) <- HERest.segments(o("-S")))
      Lattice.write(o, o("-l"), new Aligner(m, d, x).align(Lattice.read(o, o("-L"), name, o("-X")).copy(utt = name)), o("-z"))
  }
}
