package object corpus {
  val allArcs: Arc => Boolean = _ => true
  val wordsOnly: Arc => Boolean = _.level == Arc.Word
  val phonesOnly: Arc => Boolean = _.level == Arc.Phone
  val statesOnly: Arc => Boolean = _.level == Arc.State

  /** lattice-tool writes the non-ASCII bytes of a word as \ooo octal escapes; this gives the UTF-8 text back. */
  def oct2string(s: String): String = {
    val b = new java.io.ByteArrayOutputStream
    var i = 0
    while (i < s.length) {
      if (s(i) == '\\' && i + 4 <= s.length && s.substring(i + 1, i + 4).forall(c => c >= '0' && c <= '7')) {
        b.write(Integer.parseInt(s.substring(i + 1, i + 4), 8)); i += 4
      } else { b.write(s.substring(i, i + 1).getBytes("UTF-8")); i += 1 }
    }
    new String(b.toByteArray, "UTF-8")
  }
}
