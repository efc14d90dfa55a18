package corpus

import scala.collection.mutable
import fe.SegmentedFeatureFile

/** The audio files (and segments) of a list, with their speakers. */
class HTKCorpus(prefix: String, srate: Float, speakerMap: String, listfn: String) {
  val analist: mutable.LinkedHashMap[String, SegmentedFeatureFile] = ???
  val file2spk: mutable.Map[String, String] = ???
  val spk2file: mutable.Map[String, Array[String]] = ???
}
