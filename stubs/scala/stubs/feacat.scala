// Stand-in for QuickNet's feacat, as called here: `feacat -ip htk -op pfile -o out -lists list`.
// Each list line (a feature file, or `name=file[first,last]` for its frames first to last) is one
// sentence of the pfile. The pfile form is the stand-ins' own, plain text (stubs.PFile).
package stubs

import fe.HTKFile

object feacat {
  val Range = """^[^=]*=(.*)\[(\d+),(\d+)\]$""".r
  def main(args: Array[String]) {
    val o = new Opts(args, Map("-ip" -> 1, "-op" -> 1, "-o" -> 1, "-lists" -> 1))
    val sents = Utils.FileLines(o("-lists")).map(_.trim).filter(_.nonEmpty).map {
      case Range(fn, first, last) => HTKFile.read(fn).frames.slice(first.toInt, last.toInt + 1)
      case fn => HTKFile.read(fn).frames
    }
    PFile.write(o("-o"), sents)
    println("feacat: %d sentences".format(sents.size))
  }
}

/** The stand-ins' pfile: a line per frame, `sentence frame f1 f2 ...`. */
object PFile {
  def write(fn: String, sents: Iterable[Array[Array[Float]]]) = Utils.withPrint(fn) { f =>
    for ((s, i) <- sents.zipWithIndex; (x, t) <- s.zipWithIndex) f.println(i + " " + t + " " + x.mkString(" "))
  }
  def read(fn: String): IndexedSeq[Array[Array[Float]]] = {
    val bySent = Utils.FileLines(fn).map(_.split(" ")).toVector.groupBy(_(0).toInt)
    (0 to bySent.keys.max).map(i => bySent.getOrElse(i, Vector()).map(_.drop(2).map(_.toFloat)).toArray)
  }
}
