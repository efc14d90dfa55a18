package object corpus {
  val allArcs: Arc => Boolean = _ => true
  val wordsOnly: Arc => Boolean = _.level == Arc.Word
  val phonesOnly: Arc => Boolean = _.level == Arc.Phone
  val statesOnly: Arc => Boolean = _.level == Arc.State

  /** lattice-tool writes the non-ASCII bytes of a word as \ooo octal escapes; this gives the UTF-8 text back. */
  def oct2string(s: String): String = ???
}
