// Stand-in for the Utils library's stage kinds: Processor (a stage's work folder, files, tools and
// @arg values) and the kinds of stage that the pipeline runner drives.
package Utils

import java.io.PrintStream
import java.util.concurrent.atomic.AtomicInteger

object Processor { val counter = new AtomicInteger }

trait Processor {
  val log: Log
  val tmpdir: Arg[String]
  val Qfactory: JobQFactory

  /** Unique per stage in a run: class name and the stage's number, e.g. EMTrain-3. */
  val stageName = getClass.getSimpleName + "-" + Processor.counter.incrementAndGet
  def jobName(): String = stageName
  def jobName(i: Int): String = jobName() + "-" + i
  def dir(): String = tmpdir / jobName()
  def dir(i: Int): String = dir() / i
  def fn(name: String): String = dir() / name
  def fn(i: Int, name: String): String = dir(i) / name
  def exe(tool: String): String = which(tool)

  def runProcess(cmd: String): Int = {
    val rc = new ProcessBuilder("bash", "-c", cmd).inheritIO.start.waitFor
    assert(rc == 0, "ERROR: command failed (" + rc + "): " + cmd)
    rc
  }

  def withPrintStream[T](name: String)(f: PrintStream => T): T = withPrint(fn(name))(f)
  def withPrintStream[T](i: Int, name: String)(f: PrintStream => T): T = withPrint(fn(i, name))(f)
  def getPrintStream(name: String): PrintStream = printStream(fn(name))

  /** Writes an HTK config, one `KEY = value` a line. */
  def makeParams(name: String, map: collection.Map[String, String]) =
    withPrintStream(name) { f => for ((k, v) <- map) f.println(k + " = " + v) }

  /** This stage's own @arg values, by their @arg names. */
  lazy val params: Params = Stages.params(this)
}

/** A stage whose elements can be mapped one at a time. */
trait Composable[I, O] { def doit(f: I): O }
trait ComposableM[I, M, O] { def doitM(f: I, m: M): O }

/** Sees every part's data at once; the runner pairs the result back with the metas. */
trait Combiner[T] extends Processor {
  def combine(q: JobQ, aggregate: Vector[Iterable[T]]): Vector[Iterable[T]]
}

trait CombinerM[T, M] extends Processor {
  def combineM(q: JobQ, aggregate: Vector[(M, Iterable[T])]): Vector[(M, Iterable[T])]
}

/** The runner calls start for every part in order, then runs the queue, then collector. */
trait ParallelProcess[I, O] extends Processor {
  def start(q: JobQ, in: Iterable[I], ii: Int): Unit
  def collector(q: JobQ, in: Iterable[I], ii: Int): Vector[Iterable[O]]
}

trait ParallelProcessM[I, M, O] extends Processor {
  def startM(q: JobQ, in: Iterable[I], ii: Int, meta: M): Unit
  def collectorM(q: JobQ, in: Iterable[I], ii: Int, meta: M): Vector[(M, Iterable[O])]
}
