// Stand-in for HTK's HDecode (`-C cfg -t beam -s lmscale -p penalty -H mmf... -w LM -l outdir -z ext
// -S scp dict hmmlist`): per segment (`name=file[a,b]`), the best sequence of words (those of both the
// LM and the dictionary, each over at least a frame a state, scored by Aligner) under the LM, and a
// lattice of it in which each word's frames also carry the words scoring within beam of it there;
// written as -l/name.<ext> through the config's HNETOFILTER.
package stubs

import scala.collection.mutable

object HDecode {
  def main(args: Array[String]) {
    val o = new Opts(args, Map("-D" -> 0, "-C" -> 1, "-T" -> 1, "-t" -> 1, "-s" -> 1, "-p" -> 1, "-H" -> 1, "-o" -> 1,
      "-z" -> 1, "-w" -> 1, "-l" -> 1, "-X" -> 1, "-S" -> 1))
    val Seq(dict, hmmlist) = o.rest.takeRight(2)
    val m = MMF.load(o.all("-H"))
    m.select(hmmlist)
    val d = corpus.Dictionary(dict, "htk")
    val lm = Arpa.read(o("-w"))
    val (lmscale, pen, beam) = (o("-s").toDouble, o("-p").toDouble, o("-t").toDouble)
    val vocab = lm.vocab.filter(w => d.prons.get(w).exists(_.head.nonEmpty)).toSeq
    def lms(h: String, w: String) = lmscale * Lattice.lm(lm, h, w) + pen

    for ((name, x) <- HERest.segments(o("-S"))) {
      val al = new Aligner(m, d, x)
      // best(t)(w): the best score of words over frames [0, t) ending in w, its start and previous word
      val best = Array.fill(x.length + 1)(mutable.Map[String, (Double, Int, String)]())
      best(0)("<s>") = (0.0, 0, null)
      for (t <- 1 to x.length; w <- vocab; s <- 0 to t - al.minFrames(w); (h, (sc, _, _)) <- best(s)) {
        val c = sc + al.score(w, s, t) + lms(h, w)
        if (best(t).get(w).forall(_._1 < c)) best(t)(w) = (c, s, h)
      }
      var (w, t) = (best(x.length).maxBy { case (h, (sc, _, _)) => sc + lms(h, "</s>") }._1, x.length)
      var path = List[(String, Int, Int)]()
      while (w != "<s>") { val (_, s, h) = best(t)(w); path ::= ((w, s, t)); w = h; t = s }

      val nodes = mutable.ArrayBuffer(Node(0, "<s>"))
      val links = mutable.ArrayBuffer[Link]()
      var prev = Seq(0)
      for ((w, s, t) <- path) {
        val here = vocab.filter(u => t - s >= al.minFrames(u) && al.score(u, s, t) >= al.score(w, s, t) - beam)
          .map { u => nodes += Node(t / al.frate, u); nodes.length - 1 }
        for (a <- prev; b <- here) links += Link(a, b, 0, Lattice.lm(lm, nodes(a).w, nodes(b).w))
        prev = here
      }
      nodes += Node(x.length / al.frate, "</s>")
      for (a <- prev) links += Link(a, nodes.length - 1, 0, Lattice.lm(lm, nodes(a).w, "</s>"))
      Lattice.write(o, o("-l"), al.align(Lattice(name, nodes.toIndexedSeq, links, lmscale, pen)), o("-z"))
    }
  }
}
