/*
 * Writes an utterance transcript to an MLF file as a step run through q.checkpoint. Words are
 * expanded through the dictionary and written as phones only when useDictionary is set and a
 * dictionary exists.
 */
package train

import corpus.phonesOnly
import fe.FEInfo
import Utils._

/* write MLF */
trait MLFWriter extends Processor {
  private def MLFwriter(meta: FEInfo, fn: String) =
    if (useDictionary && meta.dictionary != null) meta.transcript.dictExpand(meta.dictionary).writeMLF(fn, phonesOnly) else meta.transcript.writeMLF(fn)

  def writeMLF(q: JobQ, meta: FEInfo, fn: String): Unit = {
    q.checkpoint(jobName + "-write-mlf", 0, { MLFwriter(meta, fn) })
  }

  /**
   * The part index goes into the step name, so each part gets a distinct checkpoint.
   */
  def writeMLF(q: JobQ, i: Int, meta: FEInfo, fn: String): Unit = {
    q.checkpoint(jobName + "-part-" + i + "-write-mlf", 0, { MLFwriter(meta, fn) })
  }

  var useDictionary: Boolean
}
