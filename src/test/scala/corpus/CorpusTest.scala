/*
 * Checks the corpus classes: reading an MLF at word and phone level with times turned into
 * seconds, writing it back whole or filtered, reading a dictionary with numbered variants and
 * ";"-joined terms, copying it with an "sp" suffix, expanding a word transcript through it, and
 * building an HTK corpus list from a WAV header, list lines and a speaker map. Every file goes
 * into one temporary folder.
 */
package corpus

import java.nio.file.Files
import org.junit.Test
import org.junit.Assert._
import Utils._

class CorpusTest {
  val dir = Files.createTempDirectory("corpus").toString
  def write(name: String, lines: String*) = { withPrint(dir / name) { f => lines.foreach(f.println) }; dir / name }

  @Test def mlfLevelsTimesAndRoundTrip() {
    // MLF times are in 100 ns units, so 300000 is 0.03 s; u1's word SIL covers the two sil lines
    // and BEE the two e lines.
    val t = Transcript(write("s.mlf", "#!MLF!#", "\"*/u1.lab\"", "0 100000 sil[2] sil SIL -3.5", "100000 300000 sil[3]",
      "300000 400000 e[2] e BEE", "400000 600000 e[3]", ".", "\"/x/u2.rec\"", "a", "b", "."), "mlf")
    def show(u: String, f: Arc => Boolean) = t(u).events(f).map(a => (a.word, a.start, a.end))
    assertEquals(Seq(("SIL", 0f, .03f), ("BEE", .03f, .06f)), show("u1", wordsOnly))
    assertEquals(Seq(("sil", 0f, .03f), ("e", .03f, .06f)), show("u1", phonesOnly))
    assertEquals((Set("sil[2]", "sil[3]", "e[2]", "e[3]"), Set("sil", "e", "a", "b")), (t.states, t.phones))
    t.writeMLF(dir / "a.mlf")
    // drop(4) skips the header, the u1 label line and both sil lines.
    assertEquals("300000 400000 e[2] e BEE", FileLines(dir / "a.mlf").drop(4).head)
    t.writeMLF(dir / "p.mlf")(phonesOnly)
    assertEquals(List(List("sil", "e"), List("a", "b")), Transcript.MLF(dir / "p.mlf").listView(allArcs).map(_.map(_.word)).toList)
    // u2's lines carry phones only, so its word view is the empty string.
    assertEquals(List("SIL BEE", ""), t.stringView(wordsOnly).toList)
  }

  @Test def dictionaryTermsExpansionAndCopy() {
    val d = Dictionary(write("d", "sil sil", "new(2) n uw", "york y ao r k", "new n y uw"), "bbn")
    // A term is defined when each ";"-separated word is in the dictionary, even with a doubled
    // separator; "boston" is not, so the second is false.
    assertTrue(d.isDefinedAt("new;;york") && !d.isDefinedAt("new;boston"))
    // Phones are paired within each word from the first listed pronunciation: "new" gives "n uw",
    // "york" gives "y ao" and "r k".
    assertEquals(List("n uw", "y ao", "r k"), d.ngrams("new;york", 2))
    val sp = d.copy(Array("sp"), d.silwords("sil"))(HTKDictionary())
    sp.write(dir / "sp.dict")
    // The copy drops the "(2)" marker, appends "sp" to every pronunciation but the silence word's,
    // and writes the entries sorted.
    assertEquals(List("sil sil", "new n uw sp", "new n y uw sp", "york y ao r k sp"), FileLines(dir / "sp.dict").toList)
    val words = Transcript(write("w.mlf", "#!MLF!#", "\"u.lab\"", "0 3000000 new", "."), "mlf-words")
    // 3000000 units are 0.3 s, split evenly over the two phones of "new"'s first pronunciation:
    // 0.15 s each.
    assertEquals(Seq(("n", 0f, .15f), ("uw", .15f, .3f)), words.dictExpand(d)("u").events(phonesOnly).map(a => (a.word, a.start, a.end)))
    assertEquals("caf\u00e9 x", oct2string("caf\\303\\251 x"))
  }

  @Test def corpusListSegmentsAndSpeakers() {
    // PCM header for 8000 samples per second, mono, 16 bits and 8000 data bytes, so a.wav lasts
    // 8000 / 16000 = 0.5 s.
    val wav = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
    wav.put("RIFF".getBytes).putInt(36 + 8000).put("WAVEfmt ".getBytes).putInt(16).putShort(1).putShort(1)
      .putInt(8000).putInt(16000).putShort(2).putShort(16).put("data".getBytes).putInt(8000)
    Files.write(java.nio.file.Paths.get(dir, "a.wav"), wav.array ++ new Array[Byte](8000))
    // A list line with only a file covers the whole file under its base name; one with times is
    // named base_start_end unless a name follows.
    val c = new HTKCorpus(dir, 8000, write("spk", "a.wav S1", "b S1"), write("list", "a.wav", "b.wav 0.5 1.5", "b.wav 2 3 b2"))
    assertEquals(Seq(Seq(fe.Segment("a", 0f, .5f)), Seq(fe.Segment("b_0.5_1.5", .5f, 1.5f), fe.Segment("b2", 2f, 3f))),
      c.analist.values.map(_.segments).toSeq)
    // Keys are full paths and the speaker map's "b" line needs no extension.
    assertEquals((dir / "b.wav", "S1"), (c.analist.keys.last, c.file2spk("b")))
    assertEquals(Set("a", "b"), c.spk2file("S1").toSet)
  }
}
