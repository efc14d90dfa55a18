/*
 * Checks the pipeline runner: stage construction from parsed descriptor arguments, the order in
 * which a parallel stage's parts are started, queued and collected, the errors for bad descriptors
 * and unknown stages, and the job queue's failure report and rerun skipping. The constructor
 * points the driver's global tmpdir at a fresh temporary folder, which queued jobs and checkpoints
 * write into. Recorder logs into a shared buffer, so a test that reads it clears it first.
 */
package Utils

import java.nio.file.Files
import org.junit.Test
import org.junit.Assert._
import scala.collection.mutable.ArrayBuffer
import train.{driver, GaussMixUp}

/**
 * One buffer for every Recorder instance and test, so its contents outlive a single run until
 * cleared.
 */
object Recorder { val calls = ArrayBuffer[String]() }

/** A parallel stage that records the order in which the runner calls it. */
case class Recorder()(implicit val log: Log, val tmpdir: Arg[String], val Qfactory: JobQFactory)
    extends ParallelProcessM[String, String, String] {
  /**
   * Runs once per part ii: logs the start, makes the part's folder and queues a shell job that
   * writes meta into the part's "done" file, which collectorM reads only after the queue has run.
   */
  def startM(q: JobQ, in: Iterable[String], ii: Int, meta: String) {
    Recorder.calls += "start " + meta
    s2f(dir(ii)).mkdirs
    q.add(jobName(ii), "echo " + meta + " > " + fn(ii, "done"))
  }
  def collectorM(q: JobQ, in: Iterable[String], ii: Int, meta: String) = {
    // Reading the "done" file shows the queued job ran before collection: for meta "a" the entry
    // is "collect a a".
    Recorder.calls += "collect " + meta + " " + FileLines(fn(ii, "done")).mkString
    // Each input string is reversed, so "XY" becomes "YX", which the following LowerCase stage
    // turns into "yx".
    Vector(meta -> in.map(_.reverse))
  }
}

class PipeRunnerTest {
  driver.tmpdir.set(Files.createTempDirectory("runner").toString)

  @Test def buildsStagesWithOwnAndInheritedArgs() {
    // The pattern both unpacks and asserts a single line with output 1, input 0 and one stage; the
    // quoted value keeps its space.
    val List((1, 0, List((name, kvs)))) = Descriptor.parse("""1 = 0 :> train.GaussMixUp[stage="x y", num-splits=1, prefix=""];""")
    val s = Stages.build(driver.stageClass(name), kvs, driver.logger, driver.tmpdir, driver.Qfactory).asInstanceOf[GaussMixUp]
    // iterations is absent from the descriptor, so 5 is what GaussMixUp takes by default.
    assertEquals(("x y", 1, 5), (s.stage, s.numSplits, s.iterations))
    assertEquals("x y", s.params("stage"))
  }

  @Test def parallelPartsStartInOrderThenQueueThenCollect() {
    Recorder.calls.clear()
    // Both parts must be started before either is collected, as the expected call list shows.
    val out = driver.runMetaPipeDescriptor("1 = 0 :> Utils.Recorder; 2 = 1 :> train.LowerCase", Vector("a" -> Seq("XY"), "b" -> Seq("Z")))
    assertEquals(Seq("start a", "start b", "collect a a", "collect b b"), Recorder.calls)
    assertEquals(Vector("a" -> List("yx"), "b" -> List("z")), out.map { case (m, d) => m -> d.toList })
  }

  @Test def badDescriptorsAndStagesFailNamingThem() {
    // An unknown stage's message names the class; a line without ":>" is quoted whole.
    for ((d, msg) <- Seq("1 = 0 :> train.NoSuchStage" -> "train.NoSuchStage", "1 = 0 train.LowerCase" -> "1 = 0 train.LowerCase")) {
      try { driver.runMetaPipeDescriptor(d, Vector("a" -> Seq("x"))); fail(d) }
      catch { case e: IllegalArgumentException => assertTrue(e.getMessage, e.getMessage.contains(msg)) }
    }
  }

  @Test def failedJobFailsTheRunAndFinishedWorkIsSkippedOnRerun() {
    val dir = driver.tmpdir.s
    val q = driver.Qfactory()
    q.add("bad", "true", "exit 3")
    // The failing job surfaces from run as a RuntimeException naming the job and its exit code.
    try { q.run(); fail() } catch { case e: RuntimeException => assertTrue(e.getMessage.contains("bad exited with 3")) }
    var runs = 0
    // The second pass uses the same tmpdir, so the finished "count" job and the "body" checkpoint
    // are skipped: the file keeps one line and runs stays 1.
    for (_ <- 1 to 2) {
      val q2 = driver.Qfactory()
      q2.add("count", "echo x >> " + dir + "/count")
      q2.run()
      q2.checkpoint("body", 0) { runs += 1 }
    }
    assertEquals((1, 1), (runs, FileLines(dir + "/count").size))
  }
}
