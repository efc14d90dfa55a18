package decode

import Utils._
import fe.{FEInfo, SegmentedFeatureFile}

/** Writes HTK script files (one `name=file[first,last]` a segment). */
trait SCPWriter {
  def writeSCP(fn: String, in: Iterable[SegmentedFeatureFile], meta: FEInfo) {
    withPrint(fn) { f => for (sf <- in; s <- sf.segments) f.println(sf.toHTK(s, meta.frate)) }
  }
  /** The decoded segments, each with its frame range added to the input file's name. */
  def writeSCPAddSuffix(fn: String, in: Iterable[DecoderOutput], meta: FEInfo) {
    writeSCP(fn, in.map(d => SegmentedFeatureFile(d.inputfn, d.segments.map(s => fe.Segment(s.name, s.start, s.end)))), meta)
  }
}
