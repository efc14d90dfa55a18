package fe

import java.io.PrintStream
import Utils._

trait NNSupport[M] extends Processor {
  def writeSegmentList(name: String, in: Iterable[SegmentedFeatureFile], getPrintStream: String => PrintStream,
                       frate: Float, keep: Segment => Boolean): Unit = ???
  def htkSegments2pfile(list: String, pfile: String): String = ???
}
