/*
 * Runs HTK training stages end to end on synthetic data. input() writes four utterances of
 * 3-dimensional features clustered around a per-phone mean, with a phone MLF and a dictionary; the
 * chain tests join initialisation, EM passes, short-pause and context-dependent models, state
 * clustering, mixture splitting and merging, HLDA, PCA and a final sync into one folder, then read
 * the written hmmdefs and lists to see what each stage left. Smaller tests cover the question-spec
 * parser, mixture renumbering, context-dependent names and per-phone state counts.
 */
package train

import java.nio.file.Files
import org.junit.Test
import org.junit.Assert._
import Utils._
import corpus.{Dictionary, Transcript}
import fe._

class GMMChainTest {
  val dir = Files.createTempDirectory("gmm").toString
  driver.tmpdir.set(dir / "tmp")
  /**
   * These implicits feed the stages built directly, such as FlatStart and MakeCDModels.
   */
  implicit val log = driver.logger
  implicit val qf = driver.Qfactory
  implicit val tmp = driver.tmpdir
  def write(name: String, text: String) = { withPrint(dir / name)(_.print(text)); dir / name }
  def text(fn: String) = FileLines(fn).mkString("\n")
  /**
   * Every utterance is sil, the three phones in a different order, then sil: five phones.
   */
  val utts = Seq("u1" -> "sil a b c sil", "u2" -> "sil b a c sil", "u3" -> "sil c a b sil", "u4" -> "sil a c b sil")
  val mean = Map("sil" -> Seq(0, 0, 0), "a" -> Seq(6, 0, 0), "b" -> Seq(0, 6, 0), "c" -> Seq(0, 0, 6))
  val pattr = write("pattr", "sil Sil\na V\nb C Stop\nc C\n")

  /** 3-dimensional features, 6 frames a phone around the phone's mean, a phone MLF and a dictionary. */
  def input(label: String => String = identity, format: String = "mlf") = {
    // A fixed seed makes every call write identical features, which the rerun test relies on.
    val rnd = new scala.util.Random(1)
    val files = for ((u, ps) <- utts.map { case (u, p) => u -> p.split(" ") }) yield {
      // Six frames a phone, each the phone's mean plus a drift of 0.3 per frame and Gaussian noise
      // of deviation 0.5.
      HTKFile(ps.flatMap(p => (0 until 6).map(t => mean(p).map(_ + t * 0.3f + rnd.nextGaussian.toFloat * 0.5f).toArray))).write(dir / u + ".fea")
      // Five phones of 0.06 s give a 0.3 s segment, matching the 600000-unit MLF steps.
      SegmentedFeatureFile(dir / u + ".fea", Seq(Segment(u, 0, ps.length * 0.06f)))
    }
    val mlf = write("x.mlf", "#!MLF!#\n" + utts.map { case (u, p) => "\"*/" + u + ".lab\"\n" +
      p.split(" ").zipWithIndex.map { case (ph, i) => s"${i * 600000} ${(i + 1) * 600000} ${label(ph)}\n" }.mkString + ".\n" }.mkString)
    val dict = Dictionary(write("dict", "SIL sil\nA a\nB b\nC c\n"), "htk")
    // nfeat is set to 3 to match the feature dimension.
    Vector((TrainInfo(transcript = Transcript(mlf, format), dictionary = dict, srate = 16000).copy(nfeat = 3), files))
  }

  @Test def flatStartToClusteredMixturesHLDAPCAAndSync() {
    val m = dir / "m"
    val r = driver.runMetaPipeDescriptor(s"""1 = 0 :> train.FlatStart[outdir="$m"] -> train.EMTrain[iterations=1, outdir="$m"]
      -> train.OneStateSP[outdir="$m"] -> train.MakeCDModels[outdir="$m"] -> train.EMTrain[stage="tri", iterations=1, outdir="$m"]
      -> train.StateCluster[phone-attributes="$pattr", question-spec="${write("qs", "Cons = C\nVowel = V\n")}", outdir="$m"]
      -> train.GaussMixUp[num-splits=1, iterations=0, outdir="$m"] -> train.GaussMixDown[outdir="$m"]
      -> train.VarMix[num-splits=1, iterations=0, target-gaussians=2, outdir="$m"] -> train.HLDA[outdir="$m"]
      -> train.PCA[outdir="$m"] -> train.SyncModels[target="final", outdir="$m"]""", input())
    val meta = r.head._1.asInstanceOf[FEInfo]
    // The flat start leaves a variance floor macro, and the short-pause stage's folder defines an
    // "sp" model.
    assertTrue(text(m / "init/macros").contains("varFloor1") && text(m / "1gsp/init/hmmdefs").contains("~h \"sp\""))
    assertTrue(meta.transcript.phones("sil-a+b"))
    // One split gives two mixtures, while the mixed-down folder has none.
    assertTrue(text(m / "2g/init/hmmdefs").contains("<NUMMIXES> 2") && !text(m / "1gspamd/init/hmmdefs").contains("<NUMMIXES>"))
    assertTrue(text(m / "1_split_g/init/hmmdefs").contains("<NUMMIXES>") && (m / "hlda/init/hmmdefs").existe && (m / "pca").existe)

    // the trees as ClusterParser reads them give each model's tied states, seen (sil-a+b) or not (c-b+a)
    val cp = new ClusterParser {}
    cp.readSctrees(pattr, dir / "qs", m / "final/sc.trees")
    assertTrue(text(m / "final/sc.trees").contains("'R-"))
    val hmms = FileLines(m / "final/hmms").map(_.split(" ")).map(a => a(0) -> a.last).toMap
    val defs = text(m / "final/hmmdefs")
    // For a seen triphone and an unseen one, the state macro named in hmmdefs must equal the
    // tree's answer for state 2.
    for (Array(l, c, r) <- Seq("sil-a+b", "c-b+a").map(_.split("[-+]"))) {
      // hmms maps each logical name to the physical model in its last column; the first ~s after
      // that model's ~h is its tied state.
      val i = defs.indexOf("~s \"", defs.indexOf("~h \"" + hmms(l + "-" + c + "+" + r) + "\""))
      assertEquals(cp.searchTree(c, 2, l, r), defs.substring(i + 4).takeWhile(_ != '"'))
    }
    // Clustering ties some logical models to the same physical one.
    assertTrue(hmms.values.toSet.size < hmms.size)
    assertEquals(FileLines(meta.hmmlist).toList, FileLines(m / "final/hmms").toList)
    val model = Model(m / "final")
    // <NUMSTATES> 5 less the two non-emitting states gives 3, as Model.apply computes.
    assertEquals(3, model.nstates)
    assertTrue(model.sctrees != null && (m / "final/dict-wo-sp").existe && (m / "final/dict.phones+sp").existe)
  }

  @Test def kMeansInitFullSPAndSync() {
    val m = dir / "k"
    driver.runMetaPipeDescriptor(s"""1 = 0 :> train.KMeansInit[nstates="sil=5, default=3", outdir="$m"]
      -> train.EMTrain[iterations=1, outdir="$m"] -> train.FullSP[outdir="$m"]
      -> train.EMTrain[stage="sp", iterations=1, outdir="$m"] -> train.SyncModels[target="final", outdir="$m"]""", input())
    // (?s) lets .*? cross lines, taking the first value of a's first mean.
    val a = """(?s)~h "a".*?<MEAN> 3\s+(\S+)""".r.findFirstMatchIn(text(m / "init/hmmdefs")).get.group(1)
    // The mean starts at 6 and drifts by 0.3 per frame, about 6.75 on average, within the
    // tolerance of 1.
    assertEquals(6.0, a.toDouble, 1.0)
    val defs = text(m / "final/hmmdefs")
    val sp = defs.substring(defs.indexOf("~h \"sp\""))
    assertTrue(sp.contains("~s \"silst1\"") && FileLines(m / "final/hmms").toSet("sp"))
    // The last value of the first row after <TRANSP> must be 0.3.
    assertEquals(0.3, sp.split("\n").dropWhile(!_.startsWith("<TRANSP>"))(1).trim.split(" ").last.toDouble, 1e-6)
    assertTrue(FileLines(m / "final/dict").toSet("A a sp"))
  }

  @Test def wordTranscriptThroughDictionary() {
    val m = dir / "w"
    val r = driver.runMetaPipeDescriptor(s"""1 = 0 :> train.FlatStart[use-dictionary=true, outdir="$m"]
      -> train.EMTrain[use-dictionary=true, iterations=1, outdir="$m"]""", input(_.toUpperCase, "mlf-words"))
    // The phone list holds the dictionary's lower-case phones, sorted.
    assertEquals(List("a", "b", "c", "sil"), FileLines(m / "init/phones.lst").toList)
    val defs = text(r.head._1.asInstanceOf[FEInfo].model.hmmdefs)
    assertTrue(Seq("a", "b", "c", "sil").forall(p => defs.contains("~h \"" + p + "\"")))
  }

  @Test def rerunKeepsTheFlatStartEstimate() {
    // run again in the same tmpdir, the stage skips HCompV, so init/hmmdefs must keep its estimate
    val (m, fs) = (dir / "r", FlatStart(outdir = dir / "r"))
    // Both runs share one tmpdir and seed, so the second must keep the first's estimate.
    val defs = for (_ <- 1 to 2) yield { fs.combineM(driver.Qfactory(), input()); text(m / "init/hmmdefs") }
    assertEquals(defs(0), defs(1))
  }

  @Test def qSpecExpressionsAndErrors() {
    val q = new QSpecParser {}
    q.readPATTR(pattr)
    // ~ complements, & intersects, | unions, and & binds tighter than |: "V | C & Stop" is {a}
    // with {b}, and bracketing leaves {b}.
    def ev(e: String) = q.parseAll(q.expr, e).get.apply().toSet
    assertEquals(Set("b", "c"), ev("~V & ~Sil"))
    assertEquals(Set("a", "b"), ev("V | C & Stop"))
    assertEquals(Set("b"), ev("(V | C) & Stop"))
    assertEquals(Set("sil", "c"), ev("~(V | Stop)"))
    // s* matches phone names by pattern; sil is the only one starting with s.
    assertEquals(Set("sil"), ev("s*"))
    // An unclosed bracket fails with an AssertionError naming the q-spec.
    val e = try { q.readQS(write("bad", "X = (V\n")); null } catch { case e: AssertionError => e }
    assertTrue(e.getMessage.contains("Unable to parse q-spec"))
  }

  @Test def cleanRenumbersMixtures() {
    // Mixture numbers restart from 1 in each <NUMMIXES> block, and "<Mixture>" is written in upper
    // case.
    new EMTrain().clean(write("mm", "<NUMMIXES> 2\n<MIXTURE> 1 0.5\n<MIXTURE> 3 0.5\n<NUMMIXES> 2\n<Mixture> 2 0.4\n<MIXTURE> 5 0.6\n"), dir / "clean")
    assertEquals(List("<NUMMIXES> 2", "<MIXTURE> 1 0.5", "<MIXTURE> 2 0.5", "<NUMMIXES> 2", "<MIXTURE> 1 0.4", "<MIXTURE> 2 0.6"),
      FileLines(dir / "clean").toList)
  }

  @Test def cdModelNamesAndStateCounts() {
    assertEquals(List("a", "*-a", "a+*", "*-a+*"), MakeCDModels().cdmodels("a"))
    assertEquals(List("a", "a+*"), MakeCDModels(lcExpand = false).cdmodels("a"))
    assertEquals(List("a"), MakeCDModels(lcExpand = false, rcExpand = false).cdmodels("a"))
    // parseNStates must run before nstates is read; "sil=5" has no default, so other phones are
    // unknown.
    val Seq(f, g, h) = Seq("sil=5, default=3", "4", "sil=5").map { n => val s = FlatStart(nstates = n); s.parseNStates; s }
    // nstates() without a phone gives the default, 3 here.
    assertEquals(Seq(5, 3, 3, 4), Seq(f.nstates("sil"), f.nstates("a"), f.nstates(), g.nstates("x")))
    val e = try { h.nstates("a"); null } catch { case e: AssertionError => e }
    assertTrue(e.getMessage.contains("unknown number of states for phone: a"))
  }
}
