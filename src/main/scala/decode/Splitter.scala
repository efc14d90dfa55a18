package decode

import Utils._
import fe.{FEInfo, SegmentedFeatureFile}

/**
 * Splits the corpus into parts so that the parallel stages after it run per part. A speaker's files
 * stay in one part (its speaker is meta.file2spk of its base name,
 * else itself); the speakers go round-robin.
 */
case class Splitter(@arg(name="parts", help="Number of parts to split the corpus into") var parts: Int = 4)
                   (implicit val log: Log, val tmpdir: Arg[String], val Qfactory: JobQFactory)
                   extends CombinerM[SegmentedFeatureFile, FEInfo] {
  def combineM(q: JobQ, aggregate: Vector[(FEInfo, Iterable[SegmentedFeatureFile])]) =
    for ((meta, files) <- aggregate; part <- split(meta, files.toVector)) yield meta -> part

  def split(meta: FEInfo, files: Vector[SegmentedFeatureFile]) = {
    def spk(f: SegmentedFeatureFile) = {
      val base = new java.io.File(f.fn).getName.replaceAll("\\.[^.]*$", "")
      if (meta.file2spk == null) base else meta.file2spk.getOrElse(base, base)
    }
    val partOf = files.map(spk).distinct.zipWithIndex.toMap.mapValues(_ % parts)
    (0 until parts).map(p => files.filter(f => partOf(spk(f)) == p)).filter(_.nonEmpty)
  }
}
