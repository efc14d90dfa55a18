/*
 * Builds an FEInfo for training from model file names, a transcript, an optional dictionary, the
 * sample rate and optional speaker/file maps.
 */
package train

import corpus.Transcript
import corpus.Dictionary
import fe.FEInfo
import collection.mutable.Map

/* Utterance level meta information, used for training */
object TrainInfo {

  /* create new FEInfo */
  def apply(hmmdefs: String = null,
    macros: String = null,
    hmms: String = null,
    transcript: Transcript,
    dictionary: Dictionary = null,
    srate: Float,
    file2spk: Map[String, String] = null,
    spk2file: Map[String, Array[String]] = null) = {
    // Any null defaults are handed to Model and Train411 unchanged.
    val model = new Model(hmmdefs, macros, hmms)
    val train = new Train411(transcript, dictionary)
    new FEInfo(srate = srate,
      file2spk = file2spk,
      spk2file = spk2file,
      train411 = train,
      model = model)
  }
}
