package fe

/** A stretch of a file, times in seconds. */
case class Segment(name: String, start: Float, end: Float)

/** A feature (or audio) file with the segments taken from it. */
case class SegmentedFeatureFile(fn: String, segments: Seq[Segment]) {
  def idx(time: Float, frate: Float): Int = math.round(time * frate)
  /** HTK script form: name=file[first,last]. */
  def toHTK(segment: Segment, frate: Float) =
    segment.name + "=" + fn + "[" + idx(segment.start, frate) + "," + (idx(segment.end, frate) - 1) + "]"
}
