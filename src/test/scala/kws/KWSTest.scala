/*
 * Checks keyword-search indexing and searching against a stub MongoDB server. Four hand-made SLF
 * lattices are indexed as n-grams with posteriors, then word and phone searches, the command-line
 * driver and the scoring helpers are run against a reference transcript. KWSTest holds state built
 * once and shared: the temporary folder, the server port, the lattices and a lazily built index in
 * database "t", which each test forces before searching. driverScoreAndUsage starts the program in
 * a separate process through the script at ../launch.
 */
package kws

import org.junit.Test
import org.junit.Assert._
import java.io.File
import java.nio.file.Files
import decode._
import Utils._
import com.mongodb.BasicDBObject

object KWSTest {
  val tmp = Files.createTempDirectory("kws").toString
  /**
   * Port 0 lets the stub take a free port, which is read back for every stage argument.
   */
  val port = stubs.MongoServer.start(0).getLocalAddress.getPort
  def write(name: String, text: String) = { withPrint(tmp / name)(_.print(text)); tmp / name }
  /** An SLF lattice: nodes (time, word), links (from, to, acoustic score). */
  def lattice(utt: String, nodes: Seq[(Double, String)], links: Seq[(Int, Int, Double)]) =
    // Node times print with two decimals and link scores with one; the N and L counts come from
    // the sequence sizes.
    write(utt + ".lat", "VERSION=1.0\nUTT=" + utt + "\nN=" + nodes.size + " L=" + links.size + "\n" +
      nodes.zipWithIndex.map { case ((t, w), i) => "I=%d t=%.2f W=%s\n".format(i, t, w) }.mkString +
      links.zipWithIndex.map { case ((s, e, a), i) => "J=%d S=%d E=%d a=%.1f\n".format(i, s, e, a) }.mkString)
  val kwlist = write("kwlist.xml", "<kwlist><kw kwid=\"KW-1\"><kwtext>hello world  there now</kwtext></kw>" +
    "<kw kwid=\"KW-2\"><kwtext>café</kwtext></kw></kwlist>")
  /**
   * Lines are utterance, start, end and word; u1's "now" starts 0.2 s after "there" ends, a gap
   * within 0.3 s but not within 0.1 s.
   */
  val ref = write("ref", "u1 0 0.5 hello\nu1 0.5 1 world\nu1 1 1.5 there\nu1 1.7 2 now\nu2 0 0.4 café\nu3 0 0.15 cat\nu4 0 0.4 sa\nu4 0.4 0.8 ma\n")
  val dict = write("dict", "cat k ae t\nsa s a\nma m a\n")
  // hello (posterior 0.73) or yellow, world, there, a 0.2 s gap, now; café; the phones k ae|eh t; s a m a, 0.2 s each
  lazy val segs = Seq(
      RecoSegment("u1", 10f, 12f, OneBest(Nil), lattice("u1", Seq(0.0 -> "!NULL", 0.5 -> "hello", 0.5 -> "yellow",
        1.0 -> "world", 1.5 -> "there", 1.7 -> "!NULL", 2.0 -> "now"), Seq((0, 1, -1.0), (0, 2, -2.0), (1, 3, 0.0),
        (2, 3, 0.0), (3, 4, 0.0), (4, 5, 0.0), (5, 6, 0.0)))),
      RecoSegment("u2", 12f, 13f, OneBest(Nil), lattice("u2", Seq(0.0 -> "<s>", 0.4 -> "café"), Seq((0, 1, 0.0)))),
      RecoSegment("u3", 13f, 14f, OneBest(Nil), lattice("u3", Seq(0.0 -> "!NULL", 0.05 -> "k", 0.1 -> "ae", 0.1 -> "eh",
        0.15 -> "t"), Seq((0, 1, 0.0), (1, 2, -1.0), (1, 3, -2.0), (2, 4, 0.0), (3, 4, 0.0)))),
      RecoSegment("u4", 14f, 15f, OneBest(Nil), lattice("u4", Seq(0.0 -> "!NULL", 0.2 -> "s", 0.4 -> "a", 0.6 -> "m", 0.8 -> "a"),
        Seq((0, 1, 0.0), (1, 2, 0.0), (2, 3, 0.0), (3, 4, 0.0)))))
  /** Runs the indexing stages into database db, keeping only the vocab's n-grams where one is given. */
  def index(db: String, vocab: String) = {
    // Each database gets its own tmpdir, so the jobs of one index run are kept apart from
    // another's.
    train.driver.tmpdir.set(tmp / db)
    // The features are named /d/conv1.cep; the audio record stores "conv1", as indexing checks.
    train.driver.runMetaPipeDescriptor(("1 = 0 :> kws.NgramsFromLattices[index-dir=\"%s\", posterior-scale=1] -> " +
      "kws.Index[database=%s, server-port=%d%s]").format(tmp, db, port, vocab),
      Vector(("meta", Seq(DecoderOutput("/d/conv1.cep", segs)))))
  }
  lazy val indexed = index("t", ", indexOnlyVocab=\"%s\"".format(write("vocab", "hello world there\nnow\ncafé\nk ae\nt\ns a\nm a\n")))
  /**
   * Forces the index, then sets port and database on the global KWSDriver before initdb runs.
   */
  def driver = { indexed; KWSDriver.serverPort = port; KWSDriver.database = "t"; KWSDriver.initdb; KWSDriver }

  def launch(args: String*) = {
    // Runs in tmp so the relative output "out" and tmpScores resolve there; stderr is merged so
    // usage text is captured.
    val p = new ProcessBuilder((new File("../launch").getCanonicalPath +: "kws.KWSDriver" +: args): _*)
      .directory(new File(tmp)).redirectErrorStream(true).start()
    // All output is read before waitFor, so a full pipe cannot stall the child.
    val out = scala.io.Source.fromInputStream(p.getInputStream).mkString
    (p.waitFor, out)
  }
}

class KWSTest {
  import KWSTest._

  @Test def indexing() {
    val d = driver
    val ng = d.ngrams.find(Record("utt" -> "u1", "ngram" -> "hello world there")).next.asInstanceOf[BasicDBObject]
    // hello's link scores -1.0 against yellow's -2.0 at posterior scale 1: e^-1 / (e^-1 + e^-2) =
    // 1 / (1 + e^-1) ≈ 0.731.
    assertEquals(0.731, ng.d("maxP"), 1e-3)
    assertEquals(1, d.ngrams.find(Record("utt" -> "u2", "ngram" -> "café")).count)
    val audio = d.audio.find(Record("uttID" -> "u3")).next.asInstanceOf[BasicDBObject]
    // start is u3's segment start, and the filename loses folder and extension.
    assertEquals(("conv1", 13f), (audio.s("filename"), audio.f("start")))
    val u3 = d.utts.find(Record("utt" -> "u3")).next.asInstanceOf[BasicDBObject]
    // The utts record maps a phone to the phones that follow it; k leads to both ae and eh from
    // the two lattice paths.
    assertEquals(Set("ae", "eh"), u3.list("k").toArray.toSet)
    // without indexOnlyVocab every n-gram is indexed
    index("all", "")
    assertEquals(1, d.db.getMongo.getDB("all").getCollection("ngrams").count(Record2dbo(Record("utt" -> "u1", "ngram" -> "world there"))))
  }

  @Test def wordsStage() {
    indexed
    train.driver.runMetaPipeDescriptor("1 = 0 :> kws.KeywordSearchWords[kwlist=\"%s\", transcript=\"%s\", server-port=%d, database=t, max-adjacent-diff=0.3, score-file=\"%s\"]".format(
      kwlist, ref, port, tmp / "score"), Vector(("meta", Nil)))
    val xml = scala.io.Source.fromFile(tmp / "score.xml").mkString
    // each keyword's hits inside its own detected_kwlist
    assertTrue(xml, xml.matches("(?s).*kwid=\"KW-1\"[^/]*file=\"conv1\" channel=\"1\" tbeg=\"10.0\" dur=\"2.0\" score=\"0.731.*") &&
      xml.matches("(?s).*kwid=\"KW-2\"[^/]*tbeg=\"12.0\" dur=\"0.39[^/]*decision=\"YES\".*"))
  }

  @Test def phonesStage() {
    indexed
    train.driver.runMetaPipeDescriptor("1 = 0 :> kws.KeywordSearchPhones[search-terms=cat, dictionary=\"%s\", transcript=\"%s\", server-port=%d, database=t]".format(
      dict, ref, port), Vector(("meta", Nil)))
    val s = KeywordSearchPhones(serverPort = port, database = "t")(new Log, Arg("", ""), null)
    s.initdb
    // consecutive phone pairs (k ae, t; s a, m a) chain however long the phones last
    for ((term, utt) <- Seq("cat" -> "u3", "sa;ma" -> "u4")) {
      val ngs = corpus.HTKDictionary(dict).ngrams(term, 2)
      // fastpass picks candidate utterances from utts and pass2 checks them against the n-grams;
      // for each term only the utterance holding it may remain.
      assertEquals(List(utt), s.pass2(s.ngrams, ngs, s.fastpass(s.utts, ngs), 15f))
    }
  }

  @Test def driverSearch() {
    driver
    val (kws, out) = (write("keywords", "hello world there now\ncafé\n"), tmp / "hits")
    // Lines are keyword, file, start, end, score and decision, tab-separated; the rerun with "-n
    // true" and "-s 100" turns only the first decision to NO.
    KWSDriver.keywordSearch(Array("false", "-sp", port.toString, "-d", "t", "-i", kws, "-o", out, "-md", "0.3", "-n", "false"))
    assertEquals(List("hello world there now\tconv1\t10.0\t12.0\t0.731059\tYES", "café\tconv1\t12.0\t12.4\t1.0\tYES"), FileLines(out).toList)
    KWSDriver.keywordSearch(Array("false", "-sp", port.toString, "-d", "t", "-i", kws, "-o", out, "-md", "0.3", "-n", "true", "-s", "100"))
    assertEquals(List("NO", "YES"), FileLines(out).toList.map(_.split("\t")(5)))
  }

  @Test def driverScoreAndUsage() {
    indexed
    new File(tmp / "tmpScores").mkdirs
    // A leftover score file for a keyword not in the list must not reach the merged output.
    write("tmpScores/KW-9.xml", "  <detected_kwlist kwid=\"KW-9\">")
    val (rc, log) = launch("true", "-sp", port.toString, "-d", "t", "-i", kwlist, "-r", ref, "-o", "out", "-md", "0.3", "-n", "false")
    val xml = scala.io.Source.fromFile(tmp / "out.xml").mkString
    assertTrue(log, rc == 0 && log.contains("Average recall     = 1.000") && xml.contains("kwid=\"KW-1\"") && xml.contains("kwid=\"KW-2\"") && !xml.contains("KW-9"))
    // An unknown flag, a database given twice and a flag without a value must each exit 1 and
    // print usage.
    for (bad <- Seq(Seq("-x", "1"), Seq("-d", "t", "-database", "u"), Seq("-d"))) {
      val (rc, log) = launch("false" +: bad: _*)
      assertTrue(log, rc == 1 && log.contains("usage"))
    }
  }

  @Test def rules() {
    // ";"-separated words are regrouped into runs of at most three, so five words give "a b c;d
    // e"; an empty piece is dropped.
    assertEquals(List("a b c;d e", "a b c;d", "a b", "a"), List("a;b;c;d;e", "a;b;c;d", "a;;b", "a").map(PreprocessKeywords(_)))
    val d = driver
    // With a 0.3 s limit the 0.2 s gap before "now" is bridged and the true count equals hello's
    // 0.731; with 0.1 s nothing is found.
    val (hits, utts, nTrue) = d.wordSearch("hello world there;now", d.ngrams, d.audio, 0.3f, 0f, false, 1f, 1f)
    assertEquals((1, Set("u1")), (hits.size, utts))
    assertEquals(0.731f, nTrue, 1e-3f)
    assertEquals(Nil, d.wordSearch("hello world there;now", d.ngrams, d.audio, 0.1f, 0f, false, 1f, 1f)._1)
    // 2 / (3.6 + 1.998) ≈ 0.357.
    assertEquals(2 / (3.6f + 0.999f * 2), d.normalizeThreshold(2, 3600, 1000), 1e-5f)
    val truth = new WordIndex
    truth("a b") = Set("u1", "u2")
    // u1 is a true hit, marked "*", and u3 a false one; Score(1, 2, 2) counts correct hits, hits
    // and true utterances.
    assertEquals((List("*", ""), Score(1, 2, 2)), truth.score("a b", List("u1", "u3")))
    assertEquals((Nil, Score(0, 0, 0)), truth.score("c", List("u1")))
    // Score(2, 4, 8) gives precision 2/4 and recall 2/8, while zero counts give 0 instead of
    // dividing by zero.
    assertEquals((0.5f, 0.25f, 0f, 0f), (Score(2, 4, 8).precision, Score(2, 4, 8).recall, Score(0, 0, 0).precision, Score(0, 0, 0).recall))
  }
}
