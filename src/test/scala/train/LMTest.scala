/*
 * Checks the language-model stages: driver.lmInput turns "file:format->prefix" specs into pipeline
 * input, NgramLM writes one SRILM file per order in its range plus a bigram SLF network,
 * InterpolateLM mixes named models on a dev text, LowerCase and RemoveWords change the sentences
 * passed on, and parseLMs rejects malformed specs.
 */
package train

import java.io.File
import java.nio.file.Files
import org.junit.Test
import org.junit.Assert._
import Utils._

class LMTest {
  val d = Files.createTempDirectory("lm").toString
  val m = d / "models"
  driver.tmpdir.set(d / "tmp")
  def write(name: String, text: String) = withPrint(d / name)(_.print(text))
  def run(desc: String, spec: String) =
    // Outputs become lists so they compare by value.
    driver.runMetaPipeDescriptor(desc, driver.lmInput(spec)).map { case (k, v) => k -> v.toList }.toList
  /**
   * A set of whitespace-separated tokens, so checks ask whether a token occurs anywhere.
   */
  def words(fn: String) = FileLines(fn).flatMap(_.split("\\s+")).toSet

  @Test def ngramLMWritesOneLMPerOrderAndTheBigramNetwork() {
    write("a.txt", "the cat sat\nthe dog sat on the mat\n")
    write("p.mlf", "#!MLF!#\n\"*/u1.lab\"\nsil\nhh\neh\nl\nsil\n.\n")
    val out = run(s"""1 = 0 :> train.NgramLM[prefix="", ngMin=2, ngMax=3, outdir="$m"]""",
      s"$d/a.txt:txt->news,$d/p.mlf:mlf->phn")
    // Only "hh eh l" of the MLF utterance reaches the output; the sil labels do not.
    assertEquals(List("news" -> List("the cat sat", "the dog sat on the mat"), "phn" -> List("hh eh l")), out)
    for (p <- Seq("news", "phn")) {
      // ngMin=2 and ngMax=3 give order 2 and 3 files only.
      assertEquals(Seq(false, true, true, false), (1 to 4).map(o => new File(m / s"$p.order-$o.srilm").exists))
      assertTrue(FileLines(m / s"$p.order-3.srilm").exists(_ == "\\3-grams:"))
      // Only the order-2 model gets a network.
      assertFalse(new File(m / s"$p.order-3.slf").exists)
    }
    assertTrue(words(m / "news.order-2.slf")("W=mat"))
    assertTrue(words(m / "phn.order-2.slf")("W=eh"))
  }

  @Test def interpolateLMMixesTheNamedLMs() {
    write("a.txt", "the cat sat\n")
    write("b.txt", "a bird flew\n")
    write("dev.txt", "the bird sat\n")
    run(s"""1 = 0 :> train.NgramLM[ngMin=2, ngMax=2, hbuild=false, outdir="$m"]""", s"$d/a.txt:txt->a,$d/b.txt:txt->b")
    // Spaces separate mixes and commas the models in one mix: the first, of a and b, writes
    // dev.interp-2, the second, b alone, writes dev.1.interp-2.
    run(s"""1 = 0 :> train.InterpolateLM[ngMin=2, ngMax=2, interpolations="$m/a.order,$m/b.order $m/b.order", outdir="$m"]""",
      s"$d/dev.txt:txt->dev")
    val w = words(m / "dev.interp-2.srilm")
    assertTrue(w("cat") && w("flew") && w("\\2-grams:"))
    val w1 = words(m / "dev.1.interp-2.srilm")
    assertTrue(w1("flew") && !w1("cat"))
  }

  @Test def lowerCaseAndRemoveWordsChangeTheSentencesTheLMGets() {
    write("c.txt", "The Cat <unk> sat\nUH the  dog\n")
    val out = run(s"""1 = 0 :> train.LowerCase -> train.RemoveWords[exclude="<unk> uh"] -> train.NgramLM[hbuild=false, outdir="$m"]""",
      s"$d/c.txt:txt->c")
    // "UH" is lower-cased before removal and the double space disappears.
    assertEquals(List("c" -> List("the cat sat", "the dog")), out)
    val w = words(m / "c.order-2.srilm")
    assertTrue(w("cat") && !w("Cat") && !w("uh"))
    // the default orders run from 2 to 9
    assertEquals(Seq(false, true, true, false), Seq(1, 2, 9, 10).map(o => new File(m / s"c.order-$o.srilm").exists))
  }

  @Test def parseLMsReadsFilePrefixPairsAndFailsOnMalformedOnes() {
    // Without ":format" the format is txt, and a given format is lower-cased.
    assertEquals(List(("a.txt", "txt", "en"), ("b", "mlf", "fr")), driver.parseLMs("a.txt->en,b:mlf->fr"))
    assertEquals(List(("c.mlf", "mlf-words", "x"), ("d", "swb", "y")), driver.parseLMs("c.mlf:MLF-Words->x,d:swb->y"))
    // A missing arrow, an empty prefix, an unknown format, a trailing comma and a slash in the
    // prefix must each fail.
    for (bad <- Seq("a.txt", "a.txt->", "b:wav->x", "a.txt->x,", "a->b/c")) {
      val failed = try { driver.parseLMs(bad); false } catch { case _: AssertionError => true }
      assertTrue(bad, failed)
    }
  }
}
