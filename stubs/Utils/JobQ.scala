// Stand-in for the Utils library's job queue: named jobs of shell commands, run in parallel up to
// a job count, with checkpoints so that a rerun in the same tmpdir skips what already finished.
package Utils

import java.io.File
import java.util.concurrent.{Callable, Executors}
import scala.collection.mutable.ArrayBuffer

class JobQFactory(val tmpdir: Arg[String], val jobs: Arg[Int])(implicit log: Log) {
  def apply(): JobQ = new JobQ(tmpdir.s, jobs.value)
}

class JobQ(tmpdir: String, jobs: Int)(implicit log: Log) {
  private val queue = ArrayBuffer[(String, Seq[String])]()
  private def safe(name: String) = name.replaceAll("[^\\w.+-]", "_")
  private def marker(name: String) = new File(tmpdir / "done" / safe(name))
  private def done(name: String) = marker(name).exists
  private def finish(name: String) { marker(name).getParentFile.mkdirs; marker(name).createNewFile }

  /** Queues one job whose commands run in order in one shell. */
  def add(name: String, cmds: String*): Unit = synchronized { queue += name -> cmds }

  /** Runs every queued job, waits for all, and fails naming a job that exited non-zero. */
  def run(): Unit = {
    val todo = synchronized { val t = queue.toList; queue.clear(); t }
    val pool = Executors.newFixedThreadPool(math.max(1, jobs))
    try {
      val results = todo.map { case (name, cmds) => pool.submit(new Callable[Option[String]] { def call = exec(name, cmds) }) }
      val failed = results.flatMap(_.get)
      if (failed.nonEmpty) throw new RuntimeException("Job failed: " + failed.mkString("; "))
    } finally pool.shutdown()
  }

  def runNow(name: String, cmd: String): Unit =
    exec(name, Seq(cmd)).foreach(f => throw new RuntimeException("Job failed: " + f))

  private def exec(name: String, cmds: Seq[String]): Option[String] = {
    if (done(name)) { log("INFO", "Skipping finished job %s", name); return None }
    val script = new File(tmpdir / "jobs" / safe(name) + ".sh")
    val logf = new File(tmpdir / "jobs" / safe(name) + ".log")
    withPrint(script.getPath) { f => f.println("set -e"); cmds.foreach(f.println) }
    log("INFO", "Running job %s", name)
    val p = new ProcessBuilder("bash", script.getPath).redirectErrorStream(true)
      .redirectOutput(logf).start()
    val rc = p.waitFor()
    if (rc == 0) { finish(name); None } else Some(s"$name exited with $rc (log: $logf)")
  }

  /** Runs body once: a rerun in the same tmpdir skips a checkpoint that already finished. */
  def checkpoint(name: String, version: Int)(body: => Any): Unit = {
    val key = "checkpoint-" + name + "." + version
    if (done(key)) log("INFO", "Skipping checkpoint %s", name)
    else { body; finish(key) }
  }
  def checkpoint(name: String, version: Int, body: => Any)(implicit d: DummyImplicit): Unit = checkpoint(name, version)(body)
}
