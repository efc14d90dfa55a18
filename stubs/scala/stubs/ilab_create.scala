// Stand-in for QuickNet's ilab_create: reads `utterance frame label` lines (-i, "-" for stdin), in
// frame order, and writes them as an ilab file (-o). The ilab form is the stand-ins' own, plain
// text: a line per utterance, `utterance label label ...` (read by stubs.qnmultitrn).
package stubs

import scala.collection.mutable

object ilab_create {
  def main(args: Array[String]) {
    val o = new Opts(args, Map("-i" -> 1, "-o" -> 1))
    val in = if (o("-i") == "-") scala.io.Source.stdin.getLines else Utils.FileLines(o("-i")).iterator
    val utts = mutable.LinkedHashMap[String, mutable.ArrayBuffer[String]]()
    for (l <- in; a = l.trim.split("\\s+") if a.length == 3) utts.getOrElseUpdate(a(0), mutable.ArrayBuffer()) += a(2)
    Utils.withPrint(o("-o")) { f => for ((u, labels) <- utts) f.println(u + " " + labels.mkString(" ")) }
    println("ilab_create: %d utterances, %d frames".format(utts.size, utts.values.map(_.size).sum))
  }
}
