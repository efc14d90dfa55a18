package fe

import java.io.PrintStream
import Utils._

trait NNSupport[M] extends Processor {
  /** The kept segments as an HTK script (`name=file[first,last]`), in input order. */
  def writeSegmentList(name: String, in: Iterable[SegmentedFeatureFile], getPrintStream: String => PrintStream,
                       frate: Float, keep: Segment => Boolean): Unit = {
    val f = getPrintStream(name)
    for (sf <- in; s <- sf.segments if keep(s)) f.println(sf.toHTK(s, frate))
    f.close()
  }
  /** The feacat command that writes the listed segments' features into a pfile. */
  def htkSegments2pfile(list: String, pfile: String): String =
    "%s -ip htk -op pfile -o %s -lists %s" % (exe("feacat"), pfile, list)
}
