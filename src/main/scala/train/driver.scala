/*
 * A command-line training driver: it declares the training, language-model, processing and e-mail
 * options as Args grouped into config sections, registers the stage classes, and holds a small
 * parser for language-model file specs. run reads the filled-in options to build the training
 * corpus, transcript and optional dictionary, and runs the training pipe descriptor. It then runs
 * the LM training and LM optimization descriptors when their specs are non-empty, decodes, and
 * mails a summary. The format setters validate their values as soon as the Args are assigned,
 * before run reads them.
 */
package train
import decode.DecodeSupport
import scala.util.matching.Regex
import scala.util.parsing.combinator.RegexParsers
import Utils.{Arg, FileLines, PipeRunner}
import corpus.Dictionary
import corpus.Transcript
import corpus.HTKCorpus
import corpus.allArcs
import corpus.phonesOnly

object driver extends PipeRunner with DecodeSupport[Unit] with Utils.EmailSupport with RegexParsers {
  val program = "train"
  //////////////////////////////////////////
  // command-line arguments and processing
  //
  val arch = Arg("linux", "Specifies the binary architecture (linux, linux64, macos)")
  val train = Arg("", "Specifies an input list of audio files/segments for training")
  val trtranscript = Arg("", "Specifies an input transcript for segments in the train list")
  /**
   * Backing value for trformat; the getter returns it, so it stays "mlf" unless the option is
   * given.
   */
  var transcriptFormat = "mlf"
  // setter validates the format and stores it lower-cased
  val trformat = new Arg(() => transcriptFormat, { format : String =>
    val lcformat = format.toLowerCase
    assert(Transcript.availableFormats(lcformat), "Unknown transcript format: " + format)
    transcriptFormat = lcformat
  }, f"Specifies the type of training transcript ${Transcript.availableFormats}")
  val trdict = Arg("", "Specifies dictionary to use for training (can be unspecified if phone MLF is specified)")
  var dictionaryFormat = "bbn"
  /**
   * Same pattern as trformat: an unknown dictionary format fails the assert when the option is
   * set.
   */
  val trdictformat = new Arg(() => dictionaryFormat, { format : String =>
    val lcformat = format.toLowerCase
    assert(Dictionary.availableFormats(lcformat), "Unknown dictionary format: " + format)
    dictionaryFormat = lcformat
  }, f"Specifies the type of training dictionary ${Dictionary.availableFormats}")
  val trprefix = Arg("", "Specifies a common filename prefix for training audio files")
  val lmtrain = Arg("", "Use these ,-separated file->prefix pair(s) to train additional target language model in addition to the target file")
  val lmopt = Arg("", "Use these ,-separated file->prefix pair(s) as optimization dev-sets for interpolating language models")
  // The keys in each Params become the option names listed under that section heading.
  config += "Training Options" -> Utils.Params("train" -> train, "train-transcript" -> trtranscript, "transcript-format" -> trformat, "train-dictionary" -> trdict, "dictionary-format" -> trdictformat, "train-prefix" -> trprefix, "lmtrain" -> lmtrain, "lmopt" -> lmopt)
  config += "Decoding Options" -> setupDecodeArgs()
  val trainprocess = Arg("1 = 0 :> fe.CepFE -> fe.Norm -> fe.NN -> train.NNTrain", "Training process description")
  val lmprocess = Arg("1 = 0 :> train.NgramLM[prefix=\"\", ngMin=2, ngMax=8];", "Processing procedure for training language models")
  val oprocess = Arg("1 = 0 :> train.InterpolateLM[ngMin=2, ngMax=9, interpolations=\"0+1 0+1+2\"];", "Processing procedure for language model optimization")
  val decprocess = Arg("1 = 0 :> decode.Splitter -> fe.CepFE -> fe.Norm -> fe.NN -> decode.HybridDecode", "Decoding process description")
  config += "Processing Stages" -> Utils.Params("train-process" -> trainprocess, "lm-train-process" -> lmprocess, "lm-opt-process" -> oprocess, "decprocess" -> decprocess)
  config += "E-mail Experiment Options" -> Utils.Params("name" -> Arg("", "Experiment Name (should be non-numeric)"), "desc" -> Arg("", "A verbose description for this run"))
  
  // NNTrain, NgramLM and InterpolateLM, which the default process strings name, are among the
  // classes listed here.
  register(classOf[NNTrain], classOf[KMeansInit], classOf[FlatStart], classOf[EMTrain], classOf[GaussMixUp], classOf[GaussMixDown], classOf[VarMix], classOf[FullSP], classOf[OneStateSP], classOf[MakeCDModels], classOf[StateCluster], classOf[HLDA], classOf[PCA], classOf[SyncModels], classOf[RemoveWords], classOf[LowerCase], classOf[NgramLM], classOf[InterpolateLM])
  override def makeDecodeCorpus: corpus.HTKCorpus = new corpus.HTKCorpus(prefix.s, srate.f, speakerMap.s, decode.s)

  /**
   * Case-insensitive alternation of "txt" and every available transcript format, each quoted so
   * its characters match literally.
   */
  val formats = f"(?iu)(txt|${(corpus.Transcript.availableFormats map { java.util.regex.Pattern.quote }).mkString("|")})".r
  /**
   * File names stop at a colon, a comma or "->", so "name:fmt" splits there; ftype is tried before
   * f, and a name without a format defaults to "txt".
   */
  def ftype = """((?!->)[^\s:,])+""".r ~ ":" ~ formats ^^ { case a~":"~b => (a, b.toLowerCase) }
  def f = """((?!->)[^\s:,])+""".r ^^ { a => (a, "txt")}
  /**
   * Example: "a.lst:mlf->en" gives ("a.lst", "mlf", "en"), and "b.txt->fr" gives ("b.txt", "txt",
   * "fr"); a prefix may not contain whitespace, slashes, colons, commas, '>' or '-'.
   */
  def fpair = (ftype | f) ~ "->" ~ """[^\s:\\/,>-]+""".r ^^ { case ((fn, ftype))~"->"~prefix => (fn, ftype, prefix) }
  def lms = rep1sep(fpair, ",")
  /**
   * parseAll must consume the whole spec; on failure the assert fires, and null is returned only
   * if assertions are disabled.
   */
  def parseLMs(spec : String) = parseAll(lms, spec) match {
    case Success(ret, _) => ret
    case _               => assert(false, "failed to parse LM descriptor: " + spec); null
  }
  /**
   * Matches "mlf" alone or "mlf" followed by an optional dash and any suffix.
   */
  val MLFs = "^mlf-?(.*)$".r
  /**
   * Returns one (prefix, lines) pair per parsed spec entry, in spec order; the case order matters,
   * because "txt" is tested before the MLF pattern.
   */
  def lmInput(spec : String) = {
    Vector(parseLMs(spec) map {
      case ((f, "txt", prefix)) => (prefix, new FileLines(f))
      // Each phone-only utterance loses its first and last entries, and the remaining words are
      // joined with spaces into one line.
      case ((f, fmt @ MLFs(_), prefix)) => {
        val tr = Transcript(f, fmt)
        (prefix, tr.listView(phonesOnly) map { _ drop 1 dropRight 1 map { _.word } mkString " " })
      }
      case ((f, fmt, prefix)) => {
        val tr = Transcript(f, fmt)
        (prefix, tr.stringView(allArcs))
      }
    } : _*)
  }
  
  def run(args : Array[String]) {
    // The speaker map argument is null here, while file2spk and spk2file are still read from this
    // corpus below.
    val trcorpus = new HTKCorpus(trprefix.s, srate.f, null, train.s)
    // An empty train-dictionary option leaves the dictionary null rather than loading one.
    val dict = if(trdict.s == "") null else Dictionary(trdict.s, trdictformat.s)
    val trans = Transcript(trtranscript.s, trformat.s)
    val trainInput = Vector((TrainInfo(transcript = trans, dictionary = dict, srate = srate.f, file2spk = trcorpus.file2spk, spk2file = trcorpus.spk2file), trcorpus.analist.values))
    // Only the training pipe's result is checked; the LM pipe results below are not.
    assert(runMetaPipeDescriptor(trainprocess, trainInput) != null, "ERROR: Unable to run training process!")
    if(lmtrain.s != "")
      runMetaPipeDescriptor(lmprocess, lmInput(lmtrain))
    if(lmopt.s != "")
      runMetaPipeDescriptor(oprocess, lmInput(lmopt))
    decoder()
    // The experiment name is used for the mail, and the config is written to tmpdir/config and
    // passed along with the output.
    sendResults("train", config("E-mail Experiment Options", "name"), 
        f"exp_name: ${config("E-mail Experiment Options", "name")}\ndesc: ${config("E-mail Experiment Options", "desc")}\nstatus: completed\ndecfn: ${decode}\n",
        output, config.write(tmpdir / "config"))
  }
}
