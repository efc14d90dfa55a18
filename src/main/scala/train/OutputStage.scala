package train

import java.io.PrintStream
import Utils._

/** A stage that writes results into its output folder. */
trait OutputStage extends Processor {
  var outdir: String
  def out(name: String): String = outdir / name
  def outStream(name: String): PrintStream = {
    s2f(out(name)).getAbsoluteFile.getParentFile.mkdirs
    new PrintStream(new java.io.FileOutputStream(out(name)), true, "UTF8")
  }
  def withOutStream[T](name: String)(f: PrintStream => T): T = withPrint(out(name))(f)
}
