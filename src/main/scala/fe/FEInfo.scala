package fe

import java.io.File
import scala.collection.mutable.Map
import Utils._
import train.{Model, Train411}

/** What the stages hand on beside the features: corpus, transcript, dictionary, model, front end. */
case class FEInfo(srate: Float,
                  file2spk: Map[String, String] = null,
                  spk2file: Map[String, Array[String]] = null,
                  train411: Train411 = null,
                  model: Model = null,
                  var transforms: Array[File] = null,
                  nfeat: Int = 0,
                  frate: Float = 100f) {
  def transcript = train411.transcript
  def dictionary = train411.dictionary
  def hmmlist = model.hmmlist
  /** The model names to train: model.targetmodels when set, else the transcript's phones, or those of
    * its words through the dictionary when it has none (a word transcript). */
  def targetmodels(): Seq[String] =
    if (model != null && model.targetmodels != null) FileLines(model.targetmodels).map(_.trim).filter(_.nonEmpty).toSeq
    else (if (transcript.phones.isEmpty && dictionary != null) transcript.dictExpand(dictionary) else transcript).phones.toSeq.sorted
}
