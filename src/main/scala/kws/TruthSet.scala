/*
 * Wraps decoder outputs in an iterable that delegates straight to decout, carrying nothing else.
 */
package kws

import decode.DecoderOutput

case class TruthSet(decout: Iterable[DecoderOutput]) extends Iterable[DecoderOutput] {
  override def iterator = decout.iterator
}
