/*
 * Runs the hybrid decoding stages on a tiny grammar. Tiny writes a dictionary, a grammar of three
 * one-state models and a ten-frame posterior file; the tests then run a split decode that writes
 * one-best lines, a decode over a given word network whose output carries times, a lattice and
 * phones, and two chained adaptation stages whose queued job scripts are inspected. Tiny is built
 * once on first use and shared by all tests, and its folder also holds the driver's tmpdir, where
 * the job scripts are written.
 */
package decode

import java.nio.file.Files
import org.junit.Test
import org.junit.Assert._
import Utils._
import fe.{FEInfo, HTKFile, Segment, SegmentedFeatureFile}
import train.driver

/** A hybrid grammar of one-state models sil, a, b and posteriors of sil a a a a b b b b sil (u1). */
object Tiny {
  val dir = Files.createTempDirectory("decode").toString
  driver.tmpdir.set(dir / "tmp")
  withPrint(dir / "dict") { _.print("sil sil\na a\nb b\n<s> sil\n</s> sil\n") }
  /**
   * Rewrites the one grammar file on every call; net is appended to the Dictionary line so a
   * "Network" line can follow, and the models take indices 0, 1 and 2, matching the posterior
   * columns.
   */
  def grammar(net: String) = {
    withPrint(dir / "grammar") { f =>
      f.println("Grammar hybrid\nStartWord <s>\nEndWord </s>\nDictionary " + (dir / "dict") + net)
      for ((m, i) <- Seq("sil", "a", "b").zipWithIndex)
        f.println(s"\n# Model: $m\nModel $m\nHybridState $m-0\n\tPrior 0.33\n\tIndex $i\nEndState $m-0\nTrans\n\t 0.8 0.2")
    }
    dir / "grammar"
  }
  val post = dir / "u1.fea"
  // Each character is one frame: column i gets 0.9 when the frame's symbol equals "0ab"(i), else
  // 0.05, so '0' frames favour sil.
  HTKFile("0aaaabbbb0".map(c => Array.tabulate(3)(i => if ("0ab"(i) == c) 0.9f else 0.05f)).toArray).write(post)
  val input = Vector((FEInfo(16000f), Seq(SegmentedFeatureFile(post, Seq(Segment("u1", 0f, 0.1f))))))
}

class DecodeTest {
  import Tiny._

  @Test def decoderWritesEachSegmentsOneBest() {
    cp(post, dir / "u2.fea")
    // Each line gives file, start, end and segment name; both point at identical posteriors, so
    // both must decode to "a b".
    withPrint(dir / "list") { _.print(post + " 0 0.1 u1\n" + (dir / "u2.fea") + " 0 0.1 u2\n") }
    driver.decode.set(dir / "list"); driver.output.set(dir / "out.txt")
    driver.decprocess.set("1 = 0 :> decode.Splitter[parts=2] -> decode.HybridDecode[grammar=\"" + grammar("") + "\"]")
    driver.decoder()
    // Driver settings are global, so decode is cleared to keep this list out of later runs.
    driver.decode.set("")
    assertEquals(List("u1 a b", "u2 a b"), FileLines(dir / "out.txt").toList)
  }

  @Test def decodesTheNetworkAndHandsOnTimesLatticeAndPhones() {
    withPrint(dir / "net") { _.print("VERSION=1.0\nN=4 L=3\nI=0 W=!NULL\nI=1 W=<s>\nI=2 W=b\nI=3 W=!NULL\n" +
      "J=0 S=0 E=1 l=0.0\nJ=1 S=1 E=2 l=-1.0\nJ=2 S=2 E=3 l=0.0\n") }
    val Vector((m: FEInfo, Seq(d: DecoderOutput))) =
      driver.runMetaPipeDescriptor("1 = 0 :> decode.HybridDecode[grammar=\"" + grammar("\nNetwork " + (dir / "net")) + "\"]", input)
    val s = d.segments.head
    // The word ends at 0.1 s, the segment's end.
    assertEquals(Seq(RecoWord("b", 0.01f, 0.1f)), s.onebest.words)
    assertTrue(FileLines(s.lattice).mkString("\n").contains("I=2 t=0.10 W=b"))
    // The phones handed on include the sil of <s> before b.
    assertEquals(Seq("sil", "b"), m.transcript("u1").events(corpus.phonesOnly).map(_.word))
  }

  @Test def adaptsInTurnToTheDecodedPhones() {
    val m = dir / "m"
    // A hand-written model set of one emitting state per phone; stats.txt sits beside hmmdefs,
    // where Model(dir) picks it up.
    withPrint(m / "macros") { _.print("~o\n<STREAMINFO> 1 3\n<VECSIZE> 3<NULLD><USER><DIAGC>\n") }
    withPrint(m / "hmmdefs") { f => for (p <- Seq("sil", "a", "b")) f.print("~h \"" + p + "\"\n<BEGINHMM>\n<NUMSTATES> 3\n<STATE> 2\n" +
      "<MEAN> 3\n 0.5 0.5 0.5\n<VARIANCE> 3\n 1 1 1\n<TRANSP> 3\n 0 1 0\n 0 0.5 0.5\n 0 0 0\n<ENDHMM>\n") }
    withPrint(m / "hmms") { _.print("sil\na\nb\n") }
    withPrint(m / "stats.txt") { _.print("1 \"sil\" 2 2.0\n2 \"a\" 1 4.0\n3 \"b\" 1 4.0\n") }
    def adapt(t: String) = " -> decode.Adapt[model=\"" + m + "\", transformation=" + t + "]"
    val d = "1 = 0 :> decode.HybridDecode[grammar=\"" + grammar("") + "\"]"
    // Two Adapt stages chained; meta.transforms holds their output folders in order, cmllr first.
    val Vector((meta: FEInfo, _)) = driver.runMetaPipeDescriptor(d + adapt("cmllr") + adapt("vmllr"), input)
    val Array(t1, t2) = meta.transforms.map(_.getPath)
    val jobs = dir / "tmp" / "jobs"
    // Each Adapt job script is matched to its stage by the "-K folder suffix" it writes to.
    val cmds = new java.io.File(jobs).list.filter(_.matches("Adapt-.*-0.sh")).map(j => FileLines(jobs / j).mkString)
    val Array(c1, c2) = Seq(t1 + " t1", t2 + " t2").map(k => cmds.find(_.contains("-K " + k)).get).toArray
    // The first pass reads no input transform; the second reads the first's through -J and -E.
    assertTrue(c2, !c1.contains("-J") && c2.contains("-J " + t1) && c2.contains("-E " + t1 + " t1"))
    // The config file named by -C in the second command must set USEBIAS to FALSE and TRANSKIND to
    // MLLRCOV.
    assertEquals(Set("FALSE", "MLLRCOV"), FileLines("-C (\\S+)".r.findFirstMatchIn(c2).get.group(1)).map(_.split(" = ")).
      collect { case Array("HADAPT:USEBIAS" | "HADAPT:TRANSKIND", v) => v }.toSet)
    // Each stage leaves a global transform, and a regression tree lands in the model's rtrees
    // folder, the path Model.rtreeDir builds.
    for (t <- Seq(t1 / "global.t1", t2 / "global.t2", m / "rtrees" / "rtree.tree")) assertTrue(t, t.existe)
    // An unknown transformation type fails with a message naming it.
    try { driver.runMetaPipeDescriptor(d + adapt("xyz"), input); fail() }
    catch { case e: IllegalArgumentException => assertTrue(e.getMessage.contains("Adaptation type is xyz")) }
  }
}
