package decode

/** One word of a 1-best, with its kind (word, phone) in typedName where it is not a word. */
case class RecoWord(typedName: String, start: Float, end: Float)
case class OneBest(words: Seq[RecoWord])
/** A decoded segment: its 1-best and an HTK SLF lattice file (or null). */
case class RecoSegment(name: String, start: Float, end: Float, onebest: OneBest, lattice: String)
/** The decoding of one input file. */
case class DecoderOutput(inputfn: String, segments: Seq[RecoSegment])
