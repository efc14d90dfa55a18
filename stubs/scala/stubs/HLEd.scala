// Stand-in for HTK's HLEd (-n list -l dir -i out.mlf script in.mlf) with the commands MakeCDModels
// writes: TC makes each label l-c+r from its neighbours (labels named by NB are no context; labels
// named by NB or RE are not expanded), RE x y... renames y to x, NB and IT take no further action.
// Times are kept; -n lists every distinct label written.
package stubs

import Utils._
import corpus._

object HLEd {
  def main(args: Array[String]) {
    val o = new Opts(args, Map("-n" -> 1, "-l" -> 1, "-i" -> 1, "-T" -> 1))
    val List(script, in) = o.rest.toList
    val cmds = FileLines(script).map(_.trim.split("\\s+").toList).filter(_.head.nonEmpty).toList
    val nb = cmds.collect { case "NB" :: ls => ls }.flatten.toSet
    val re = cmds.collect { case "RE" :: x :: ys => ys.map(_ -> x) }.flatten.toMap
    val tc = cmds.exists(_.head == "TC")
    val tr = Transcript.MLF(in)
    val out = new Transcript(tr.utts.map { case (u, utt) =>
      val arcs = utt.events(phonesOnly)
      def near(js: Seq[Int]) = js.map(arcs(_).word).find(!nb(_))
      u -> new Utterance(arcs.indices.map { i =>
        val w = arcs(i).word
        val cd = near(i - 1 to 0 by -1).map(_ + "-").getOrElse("") + w + near(i + 1 until arcs.length).map("+" + _).getOrElse("")
        arcs(i).copy(word = re.getOrElse(w, if (!tc || nb(w)) w else cd))
      })
    })
    out.writeMLF(o("-i"), allArcs, tr.utts.values.exists(_.arcs.exists(_.end > 0)))
    for (n <- o.get("-n")) withPrint(n) { f => out.utts.values.flatMap(_.arcs.map(_.word)).toSeq.distinct.foreach(f.println) }
  }
}
