/*
 * Decodes an audio list through a configured pipeline: decoder builds the corpus, passes it with
 * the sample rate and speaker maps to decprocess, and prints each returned segment's 1-best line
 * to the output file.
 */
package decode

import Utils._

trait DecodeSupport[T] extends PipeRunner {
  val decode = Arg("", "Specifies an input list of audio files/segments to decode")
  val prefix = Arg("", "Specifies a common filename prefix for decoding audio files")
  val srate = Arg(16000f, "Sample rate of the audio")
  val speakerMap = Arg("", "Specifies a file -> speaker map for the audio files")
  val output = Arg("decode.out", "Write the 1-best of each decoded segment here")
  def decprocess: Arg[String]
  def setupDecodeArgs() = Params("decode" -> decode, "decode-prefix" -> prefix, "srate" -> srate,
    "speaker-map" -> speakerMap, "output" -> output)
  def makeDecodeCorpus: corpus.HTKCorpus
  /** Runs decprocess over the decode corpus and writes each segment's 1-best, `name word word ...`. */
  def decoder() {
    if (decode.s == "") { logger("INFO", "No --decode list given; not decoding"); return }
    val c = makeDecodeCorpus
    // The whole corpus enters as a single (meta, files) pair, so any split into parts happens
    // inside the pipeline.
    val out = runMetaPipeDescriptor(decprocess, Vector((fe.FEInfo(srate.f, c.file2spk, c.spk2file), c.analist.values)))
    withPrint(output.s) { f =>
      // Each returned part's items are cast to DecoderOutput, so the pipeline's last stage must
      // yield them.
      for ((_, part) <- out; d <- part.asInstanceOf[Iterable[DecoderOutput]]; s <- d.segments)
        f.println((s.name +: s.onebest.words.map(_.typedName)).mkString(" "))
    }
  }
}
