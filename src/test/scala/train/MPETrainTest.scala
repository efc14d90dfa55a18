/*
 * Holds the shared fixture and check for the discriminative-training tests. fixture writes a tiny
 * corpus into a fresh temp folder: two utterances of 2-dimensional features, one-state HTK models,
 * an MLF, a dictionary and a unigram LM. It returns the folder, the one-part input pipe and the LM
 * path. The stage under test is pointed at dir/m, and check expects per-iteration models under
 * dir/m/stage/i. check requires phone a's first mean to rise from the start model through
 * iterations 1 and 2. The MPE test passes the same LM as both the unigram and the bigram.
 */
package train

import java.nio.file.Files
import org.junit.Test
import org.junit.Assert._
import Utils._
import corpus.{Dictionary, Transcript}
import fe._

object MPETrainTest {
  /** Utterances of words x (phones a b) and y (b): 10 frames a phone near (1, 1) for a and (-1, -1)
    * for b; a one-state model with means 0.5 for a and -0.5 for b; a unigram LM. */
  def fixture(name: String) = {
    val dir = Files.createTempDirectory(name).toString
    // Work files of the runs land inside this test's own temp folder.
    driver.tmpdir.set(dir / "tmp")
    def write(f: String, text: String) = { withPrint(dir / f)(_.print(text)); dir / f }
    // A fixed seed makes the noisy features the same on every run.
    val rnd = new scala.util.Random(1)
    val dict = Map("x" -> Seq("a", "b"), "y" -> Seq("b"))
    val utts = Seq("u1" -> Seq("x", "y"), "u2" -> Seq("y", "x"))
    val files = for ((u, ws) <- utts) yield {
      // Each word expands to its phones and each phone to 10 noisy frames; u1 (x y) is a b b,
      // giving 30 frames.
      val x = ws.flatMap(dict).flatMap(p => Seq.fill(10)(Array.fill(2)((if (p == "a") 1 else -1) + 0.3f * rnd.nextGaussian.toFloat)))
      HTKFile(x.toArray).write(dir / u + ".fea")
      // At 100 frames a second, the 30 frames give a segment from 0 to 0.3 s.
      SegmentedFeatureFile(dir / u + ".fea", Seq(Segment(u, 0, x.length / 100f)))
    }
    val hmms = Seq("a" -> 0.5, "b" -> -0.5).map { case (p, m) => s"""~h "$p" <BEGINHMM> <NUMSTATES> 3 <STATE> 2 <MEAN> 2 $m $m
      <VARIANCE> 2 1 1 <TRANSP> 3 0 1 0 0 0.5 0.5 0 0 0 <ENDHMM>""" }
    val meta = TrainInfo(write("hmmdefs", hmms.mkString("\n")), write("macros", "~o <STREAMINFO> 1 2 <VECSIZE> 2<NULLD><USER><DIAGC>\n"),
      write("hmms", "a\nb\n"), Transcript(write("mlf", "#!MLF!#\n" + utts.map { case (u, ws) =>
        "\"*/" + u + ".lab\"\n" + ws.mkString("\n") + "\n.\n" }.mkString), "mlf-words"),
      Dictionary(write("dict", dict.map { case (w, p) => w + " " + p.mkString(" ") }.mkString("\n")), "htk"), 16000)
    (dir, Vector((meta, files)), write("lm", "\\data\\\nngram 1=4\n\n\\1-grams:\n-99 <s>\n-0.5 </s>\n-0.3 x\n-0.3 y\n\n\\end\\\n"))
  }

  /** The job's meta names the model of its last iteration, and each iteration moved a's mean towards 1. */
  def check(dir: String, r: Vector[(Any, Iterable[Any])], stage: String) {
    val m = r.head._1.asInstanceOf[FEInfo].model
    assertEquals(dir / "m" / stage / 2 / "hmmdefs", m.hmmdefs)
    assertTrue(m.macros.existe && m.stats.existe)
    // The start model has a's mean at 0.5 while a's frames lie near 1, so training should raise it
    // each iteration; the 1.2 bound rejects overshooting far past the data.
    val Seq(m0, m1, m2) = Seq(dir / "hmmdefs", dir / "m" / stage / 1 / "hmmdefs", m.hmmdefs)
      .map(f => stubs.MMF.load(Seq(f)).hmms("a").states(0).mixes(0).mean(0))
    assertTrue(s"$m0 $m1 $m2", m0 < m1 && m1 < m2 && m2 < 1.2)
  }
}

class MPETrainTest {
  @Test def mpeTrain() {
    val (dir, in, lm) = MPETrainTest.fixture("mpe")
    MPETrainTest.check(dir, driver.runMetaPipeDescriptor(s"""1 = 0 :> train.MPETrain[stage="mpe", unigram-lm="$lm",
      bigram-lm="$lm", prune-options="-t 50.0", iterations=2, outdir="${dir / "m"}"]""", in), "mpe")
  }
}
