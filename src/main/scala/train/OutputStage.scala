package train

import java.io.PrintStream
import Utils._

/** A stage that writes results into its output folder. */
trait OutputStage extends Processor {
  var outdir: String
  def out(name: String): String = outdir / name
  def outStream(name: String): PrintStream = printStream(out(name))
  def withOutStream[T](name: String)(f: PrintStream => T): T = withPrint(out(name))(f)
}
