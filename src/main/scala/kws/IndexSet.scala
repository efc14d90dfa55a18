/*
 * Pairs decoder outputs with the string indexfn; iterating yields decout's elements unchanged.
 */
package kws

import decode.DecoderOutput

case class IndexSet(indexfn: String, decout: Iterable[DecoderOutput]) extends Iterable[DecoderOutput] {
  override def iterator = decout.iterator
}
