package fe

import java.io.File
import Utils._

/** Per-speaker mean and variance normalisation: each feature file's frames less its speaker's mean,
  * over its speaker's deviation, over all the speaker's files in all parts. A file's speaker is
  * meta.file2spk of its base name; a file without one is its own speaker. */
case class Norm()(implicit val log: Log, val tmpdir: Arg[String], val Qfactory: JobQFactory)
    extends CombinerM[SegmentedFeatureFile, FEInfo] {
  def target(f: String) = fn(new File(f).getName)

  def combineM(q: JobQ, aggregate: Vector[(FEInfo, Iterable[SegmentedFeatureFile])]) = {
    def speaker(m: FEInfo, f: String) = {
      val base = new File(f).getName.replaceAll("\\.[^.]*$", "")
      if (m.file2spk == null) base else m.file2spk.getOrElse(base, base)
    }
    q.checkpoint(jobName, 0) {
      val files = for ((m, in) <- aggregate; sf <- in) yield speaker(m, sf.fn) -> sf.fn
      for ((spk, fns) <- files.groupBy(_._1)) {
        val feats = fns.map(f => f._2 -> HTKFile.read(f._2))
        val frames = feats.flatMap(_._2.frames)
        val dim = frames.head.length
        val mean = Array.tabulate(dim)(d => frames.map(_(d).toDouble).sum / frames.length)
        val std = Array.tabulate(dim)(d => math.sqrt(math.max(1e-10, frames.map(x => math.pow(x(d) - mean(d), 2)).sum / frames.length)))
        log("INFO", "Norm: speaker %s, %d files, %d frames", spk, feats.length, frames.length)
        for ((f, h) <- feats)
          h.copy(frames = h.frames.map(x => Array.tabulate(dim)(d => ((x(d) - mean(d)) / std(d)).toFloat))).write(target(f))
      }
    }
    aggregate.map { case (m, in) => m -> in.map(sf => sf.copy(fn = target(sf.fn))) }
  }
}
