package train

import fe.FEInfo
import fe.SegmentedFeatureFile
import Utils._

/* Combine meta level info: process all data against the first meta,
 * then pair the resulting meta with each data set.
 */
abstract class Trainer extends CombinerM[SegmentedFeatureFile, FEInfo] {
  def process(q: JobQ, aggregate: Vector[Iterable[SegmentedFeatureFile]], meta: FEInfo): FEInfo

  def combineM(q: JobQ, aggregate: Vector[(FEInfo, Iterable[SegmentedFeatureFile])]) = {
    s2f(dir).mkdirs;
    // Empty input has no first meta to process against.
    assert(aggregate.length > 0); // don't support empty aggregates
    val rmeta = process(q, aggregate.map(_._2), aggregate(0)._1);
    // Each data set's own meta is dropped and replaced by the shared result.
    aggregate.map { case (m, d) => rmeta -> d }
  }
}
