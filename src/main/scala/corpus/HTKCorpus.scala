package corpus

import java.io.{DataInputStream, File, FileInputStream}
import scala.collection.mutable
import Utils._
import fe.{Segment, SegmentedFeatureFile}

/** The audio files of a list, one line per file or segment: `path [start end [name]]` (seconds;
  * without times the whole file, named by its base name), paths joined to prefix. The speaker map
  * has lines `file speaker` (file by base name); without one each file is its own speaker. */
class HTKCorpus(prefix: String, srate: Float, speakerMap: String, listfn: String) {
  def base(p: String) = { val n = new File(p).getName; if (n.contains('.')) n.substring(0, n.lastIndexOf('.')) else n }

  val analist = mutable.LinkedHashMap[String, SegmentedFeatureFile]()
  for (l <- FileLines(listfn); a = l.trim.split("\\s+") if a(0).nonEmpty) {
    val fn = if (prefix == "") a(0) else prefix / a(0)
    val seg = if (a.length < 3) Segment(base(fn), 0f, seconds(fn))
      else Segment(if (a.length > 3) a(3) else base(fn) + "_" + a(1) + "_" + a(2), a(1).toFloat, a(2).toFloat)
    analist(fn) = SegmentedFeatureFile(fn, analist.get(fn).map(_.segments).getOrElse(Seq()) :+ seg)
  }

  val file2spk: mutable.Map[String, String] = mutable.LinkedHashMap(
    (if (speakerMap == null || speakerMap == "") analist.keys.map(f => base(f) -> base(f))
     else FileLines(speakerMap).map(_.trim.split("\\s+")).filter(_.length >= 2).map(a => base(a(0)) -> a(1))).toSeq: _*)
  val spk2file: mutable.Map[String, Array[String]] =
    mutable.LinkedHashMap(file2spk.groupBy(_._2).mapValues(_.keys.toArray).toSeq: _*)

  /** The length of a WAV file from its header, or of raw 16-bit audio at srate. */
  def seconds(fn: String): Float = {
    val in = new DataInputStream(new FileInputStream(fn))
    def le(n: Int) = (0 until n).map(i => in.readUnsignedByte.toLong << (8 * i)).sum
    try {
      val riff = new Array[Byte](4); in.readFully(riff)
      if (new String(riff) != "RIFF") return new File(fn).length / 2f / srate
      in.skipBytes(8)
      var bytesPerSecond = 2 * srate
      while (true) {
        val id = new Array[Byte](4); in.readFully(id)
        val size = le(4)
        new String(id) match {
          case "data" => return size / bytesPerSecond
          case "fmt " => in.skipBytes(8); bytesPerSecond = le(4); in.skipBytes(size.toInt - 12)
          case _ => in.skipBytes(size.toInt)
        }
      }
      0f
    } finally in.close()
  }
}
