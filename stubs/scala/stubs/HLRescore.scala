// Stand-in for HTK's HLRescore in MPETrain's two forms (both `-C cfg -s lmscale -p penalty -n LM -S scp
// -l outdir dict`, the lattices named name.lat through the configs' filters):
//   -I mlf (-S lines `*/name.lab`): a word net per utterance of its MLF words between <s> and </s>;
//   -L indir -t beam: the lattices of indir, pruned to the links on a path within beam of the best;
// both with the LM scores of -n (no context: a unigram).
package stubs

import Utils._

object HLRescore {
  def main(args: Array[String]) {
    val o = new Opts(args, Map("-D" -> 0, "-C" -> 1, "-T" -> 1, "-q" -> 1, "-s" -> 1, "-p" -> 1, "-w" -> 0, "-n" -> 1,
      "-I" -> 1, "-f" -> 0, "-l" -> 1, "-S" -> 1, "-t" -> 1, "-m" -> 1, "-L" -> 1))
    val lm = Arpa.read(o("-n"))
    val mlf = o.get("-I").map(corpus.Transcript(_, "mlf-words"))
    for (line <- FileLines(o("-S")) if line.trim.nonEmpty; name = Lattice.name(line)) {
      val lat = mlf match {
        case Some(t) =>
          val ws = "<s>" +: t(name).events(corpus.wordsOnly).map(_.word) :+ "</s>"
          Lattice(name, ws.map(Node(0, _)).toIndexedSeq, (1 until ws.length).map(i => Link(i - 1, i, 0, 0)))
        case None => Lattice.read(o, o("-L"), name, "lat")
      }
      val scored = lat.copy(links = lat.links.map(k => k.copy(l = Lattice.lm(lm, "", lat.word(k)))),
        lmscale = o("-s").toDouble, wdpenalty = o("-p").toDouble)
      Lattice.write(o, o("-l"), o.get("-t").map(b => scored.prune(b.toDouble)).getOrElse(scored), "lat")
    }
  }
}
