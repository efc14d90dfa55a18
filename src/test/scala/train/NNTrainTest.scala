/*
 * Tests neural-network training in four ways. The first runs the driver's whole default train
 * process on two synthesized WAV files. The others check the state labels TheanoSetup writes, the
 * hybrid grammar NNTrain builds from priors, and decision-tree lookup in ClusterParser. Shared
 * helpers write text files into one temp folder and build phone-level or state-level MLFs from
 * utts. They also synthesize 16 kHz mono WAVs whose phones differ in signal, a sine for a, loud
 * noise for b and faint noise for sil, so a network can learn to tell them apart. frames reads
 * back the feature frames of every file a pipe outputs.
 */
package train

import java.io.{ByteArrayOutputStream, DataInputStream, FileInputStream, PrintStream}
import java.nio.{ByteBuffer, ByteOrder}
import java.nio.file.{Files, Paths}
import org.junit.Test
import org.junit.Assert._
import Utils._
import corpus.{HTKCorpus, Transcript}
import fe._

class NNTrainTest {
  /**
   * JUnit 4 makes a new instance for each test, so each test gets its own temp folder and tmpdir.
   */
  val dir = Files.createTempDirectory("nntrain").toString
  driver.tmpdir.set(dir / "tmp")
  implicit val log = driver.logger
  implicit val qf = driver.Qfactory
  implicit val tmp = driver.tmpdir
  def write(name: String, text: String) = { withPrint(dir / name)(_.print(text)); dir / name }
  /** Phones of 0.1 s each; a state MLF splits each into 3, 3 and 4 frames. */
  val utts = Seq("u1" -> Seq("sil", "a", "b", "sil"), "u2" -> Seq("sil", "b", "b", "sil"))
  def mlf(states: Boolean) = write("mlf", "#!MLF!#\n" + utts.map { case (u, ps) =>
    "\"*/" + u + ".lab\"\n" + ps.zipWithIndex.map { case (p, i) =>
      // Times are in HTK's 100 ns units: phone i spans i*1000000 to (i+1)*1000000, e.g. a in u1
      // runs from 1000000 to 2000000, 0.1 s.
      if (!states) s"${i * 1000000} ${(i + 1) * 1000000} $p\n"
      else (0 until 3).map(s => s"${(i * 10 + Seq(0, 3, 6, 10)(s)) * 100000} ${(i * 10 + Seq(0, 3, 6, 10)(s + 1)) * 100000} $p[${s + 2}]" +
        (if (s == 0) " " + p else "") + "\n").mkString
    }.mkString + ".\n" }.mkString)
  def wav(u: String, ps: Seq[String]) {
    val rnd = new scala.util.Random(1)
    // 1600 samples at 16000 Hz is 0.1 s per phone, matching the MLF.
    val x = ps.flatMap(p => (0 until 1600).map(i => if (p == "a") 3000 * math.sin(i * 0.17) else rnd.nextGaussian * (if (p == "b") 2000 else 30)))
    // The 44-byte PCM header is little-endian: the RIFF size is 36 plus the data bytes; 4 phones
    // give 6400 samples, 12800 data bytes and a RIFF size of 12836.
    val b = ByteBuffer.allocate(44 + 2 * x.length).order(ByteOrder.LITTLE_ENDIAN)
    b.put("RIFF".getBytes).putInt(36 + 2 * x.length).put("WAVEfmt ".getBytes).putInt(16).putShort(1).putShort(1)
      .putInt(16000).putInt(32000).putShort(2).putShort(16).put("data".getBytes).putInt(2 * x.length)
    x.foreach(v => b.putShort(v.toShort))
    Files.write(Paths.get(dir / u + ".wav"), b.array)
  }
  def frames(r: Vector[(Any, Iterable[Any])]) = r.flatMap(_._2).map(f => HTKFile.read(f.asInstanceOf[SegmentedFeatureFile].fn).frames)

  @Test def defaultProcess() {
    utts.foreach((wav _).tupled)
    val c = new HTKCorpus("", 16000, write("spk", "u1 s\nu2 s\n"), write("list", utts.map(dir / _._1 + ".wav").mkString("\n")))
    val in = Vector((TrainInfo(transcript = Transcript(mlf(false), "mlf"), srate = 16000, file2spk = c.file2spk, spk2file = c.spk2file), c.analist.values))
    // the driver's default process, writing models/ in the working folder (target/ in the tests)
    val (m, w) = ("models", "models/nn-weights")
    val r = driver.runMetaPipeDescriptor(driver.trainprocess, in)
    assertEquals(13, r.head._1.asInstanceOf[FEInfo].nfeat)
    // training: NN hands on Norm's features, normalised over the speaker's two files, not each
    val x = frames(r).flatten
    // u1's first file has 4 phones of 10 frames, hence the 40; some dimension averages over 0.2 in
    // magnitude there, so a single file is not zero-mean.
    assertTrue((0 until 13).exists(d => math.abs(frames(r).head.map(_(d)).sum / 40) > 0.2))
    for (d <- 0 until 13) {
      // Pooled over both files of speaker s, each dimension's mean is 0 and its mean square is 1,
      // to within 0.01.
      assertEquals(0.0, x.map(_(d).toDouble).sum / x.length, 0.01)
      assertEquals(1.0, x.map(v => v(d) * v(d).toDouble).sum / x.length, 0.01)
    }
    // label-map lines read "phone index"; here the map goes from phone to index.
    val labels = FileLines(m / "label-map").map(_.split(" ")).map(a => a(0) -> a(1).toInt).toMap
    assertEquals(Set("a", "b", "sil"), labels.keySet)
    assertTrue((m / "grammar").existe && (m / "phones.dict").existe)
    val r2 = driver.runMetaPipeDescriptor(s"""1 = 0 :> fe.CepFE -> fe.Norm -> fe.NN[weights="$w"]""", in)
    assertEquals(3, r2.head._1.asInstanceOf[FEInfo].nfeat)
    val post = frames(r2)
    // Frame t belongs to phone t/10, since each 0.1 s phone gives 10 frames; a frame is right when
    // its largest posterior sits at that phone's label index.
    val right = for ((p, (_, ps)) <- post zip utts; t <- p.indices) yield p(t).indexOf(p(t).max) == labels(ps(t / 10))
    assertTrue(right.count(identity) > 0.9 * right.length)
    // a second run with a new tmpdir over the existing weights still trains on Norm's features
    driver.tmpdir.set(dir / "tmp2")
    assertEquals(13, driver.runMetaPipeDescriptor(driver.trainprocess, in).head._1.asInstanceOf[FEInfo].nfeat)
  }

  @Test def theanoSetupStates() {
    // No WAV or feature files exist for this test: TheanoSetup gets only file names and a 0.4 s
    // segment per utterance.
    val in = Vector((TrainInfo(transcript = Transcript(mlf(true), "mlf"), srate = 16000), utts.map(u => SegmentedFeatureFile(u._1 + ".fea", Seq(Segment(u._1, 0, 0.4f))))))
    driver.runMetaPipeDescriptor(s"""1 = 0 :> train.TheanoSetup[target=state, nstates="sil=3, default=3", frame-window=5, outdir="${dir / "t"}"]""", in)
    // This map runs the other way, from index to label name, to decode the integers read below.
    val labels = FileLines(dir / "t" / "label-map").map(_.split(" ")).map(a => a(1).toInt -> a(0)).toMap
    // Nine labels are 3 phones times 3 states each, as nstates gives sil 3 and every other phone
    // 3.
    assertEquals(9, labels.size)
    // The .jess file is found by walking tmp because the test does not fix the folder the stage
    // writes it into.
    val jess = Files.walk(Paths.get(dir / "tmp")).filter(_.endsWith("u1.jess")).findFirst.get.toString
    assertEquals(44 * 4, new java.io.File(jess).length)
    val in1 = new DataInputStream(new FileInputStream(jess))
    // DataInputStream reads each label as a 4-byte big-endian int, so the file's 176 bytes give 44
    // labels.
    val l = Seq.fill(44)(labels(in1.readInt))
    assertEquals(Seq("sil[2]", "sil[3]", "sil[2]", "sil[2]", "sil[2]", "sil[3]"), l.take(6))
    assertEquals(Seq("a[2]", "sil[4]", "sil[2]", "sil[3]"), Seq(l(12), l(41), l(42), l(43)))
  }

  @Test def hybridGrammar() {
    val t = NNTrain(nstates = "sil=1, default=2")
    // nstates is parsed before generateHybrid runs: sil has 1 state and every other phone 2.
    t.parseNStates
    val b = new ByteArrayOutputStream
    t.generateHybrid(new PrintStream(b), collection.mutable.LinkedHashMap("a" -> 0, "sil" -> 1), collection.mutable.HashMap("a" -> 2f, "sil" -> 6f), "d")
    val g = b.toString.split("\n").map(_.trim).toSeq
    // Counts a=2 and sil=6 total 8; a's share 2/8 splits over its 2 states as 0.125 each, and
    // sil's one state gets 6/8 = 0.75.
    assertEquals(Seq("Prior 0.125", "Prior 0.125", "Prior 0.75"), g.filter(_.startsWith("Prior")))
    // Each state stays or moves on with 0.5: a's 2 states give two 3-wide rows and sil's single
    // state one 2-wide row.
    assertEquals(Seq("0.5 0.5 0.0", "0.0 0.5 0.5", "0.5 0.5"), g.filter(_.matches("[\\d. ]+")))
  }

  @Test def clusterTreeSearch() {
    val p = new ClusterParser {}
    p.readSctrees(write("pattr", "a vowel\nb\nsil\n"), write("qs", "V = vowel\n"), write("trees", "QS 'L-V' { a-* }\n" +
      "a[2]\n{\n 0 'L-V' -1 \"a_s2_1\"\n -1 'R-b' \"a_s2_2\" \"a_s2_3\"\n}\na[3]\n \"a_s3_1\"\n"))
    // Taking the third argument as left context and the fourth as right: left b fails 'L-V' and
    // gives a_s2_1. Left a leads to node -1, where right b gives a_s2_2 and right sil gives
    // a_s2_3. a[3] is a single leaf.
    assertEquals(Seq("a_s2_1", "a_s2_2", "a_s2_3", "a_s3_1"),
      Seq(p.searchTree("a", 2, "b", "b"), p.searchTree("a", 2, "a", "b"), p.searchTree("a", 2, "a", "sil"), p.searchTree("a", 3, "b", "")))
    // clusters holds each leaf name of all trees once.
    assertEquals(Set("a_s2_1", "a_s2_2", "a_s2_3", "a_s3_1"), p.clusters)
  }
}
