// Stand-in for the separate Utils library (its own jar) that every file imports: path and text
// helpers, FileLines, Arg/Params, Log, JobQ, Processor and the pipeline runner. Only the members
// the project calls are here.
import java.io.{File, FileInputStream, FileOutputStream, PrintStream}
import java.nio.file.{Files, StandardCopyOption}

package object Utils {
  implicit def s2f(s: String): File = new File(s)

  /** Path and format operations on text: `dir / stage / i`, `"%s %d" % (a, b)`. */
  class PathString(s: String) {
    def /(x: Any): String = s + "/" + x
    /** A Tuple or a Seq spreads into the format's arguments; anything else is the one argument. */
    def %(args: Any): String = args match {
      case t: Product if t.getClass.getName.startsWith("scala.Tuple") => s.format(t.productIterator.toSeq: _*)
      case q: Seq[_] => s.format(q: _*)
      case x => s.format(x)
    }
    def existe: Boolean = new File(s).exists
  }
  implicit def s2path(s: String): PathString = new PathString(s)

  implicit class FileExiste(f: File) { def existe: Boolean = f.exists }

  implicit def s2cn(name: String): ConfigName = new ConfigName(name)

  implicit def arg2value[T](a: Arg[T]): T = a.value

  def sprintf(fmt: String, args: Any*): String = fmt.format(args: _*)

  /** A UTF-8 stream into fn, its parent folders made. */
  def printStream(fn: String): PrintStream = {
    val f = new File(fn).getAbsoluteFile
    f.getParentFile.mkdirs
    new PrintStream(new FileOutputStream(f), true, "UTF8")
  }

  def withPrint[T](fn: String)(body: PrintStream => T): T = {
    val ps = printStream(fn)
    try body(ps) finally ps.close()
  }

  def cp(from: String, to: String) {
    new File(to).getAbsoluteFile.getParentFile.mkdirs
    Files.copy(new File(from).toPath, new File(to).toPath, StandardCopyOption.REPLACE_EXISTING)
  }

  val platform = System.getProperty("os.name").toLowerCase match {
    case os if os.startsWith("mac") => "macos"
    case os if os.startsWith("win") => "win32"
    case _ => "linux"
  }

  /** The tool's command: its path where PATH has it, else the bare name. */
  def which(tool: String): String =
    System.getenv("PATH").split(File.pathSeparator).map(d => new File(d, tool))
      .find(f => f.isFile && f.canExecute).map(_.getPath).getOrElse(tool)
}

package Utils {
  /** A re-readable view of a file's lines; gzip when the name ends in .gz; "" has no lines. */
  class FileLines(fn: String) extends Iterable[String] {
    def iterator: Iterator[String] = if (fn == "") Iterator.empty else {
      val raw = new FileInputStream(fn)
      val in = if (fn.endsWith(".gz")) new java.util.zip.GZIPInputStream(raw) else raw
      val r = new java.io.BufferedReader(new java.io.InputStreamReader(in, "UTF-8"))
      new Iterator[String] {
        var line = r.readLine()
        if (line == null) r.close()
        def hasNext = line != null
        def next() = { val l = line; line = r.readLine(); if (line == null) r.close(); l }
      }
    }
  }
  object FileLines { def apply(fn: String) = new FileLines(fn) }

  /** The annotation on every stage's constructor parameters, read by the runner. */
  class arg(name: String, help: String) extends scala.annotation.StaticAnnotation

  /** A command-line value: read through the getter, set (from text) through the setter. */
  class Arg[T](getter: () => T, setter: T => Unit, val help: String) {
    def value: T = getter()
    def set(text: String): Unit = setter((value match {
      case _: Int => text.toInt
      case _: Float => text.toFloat
      case _: Double => text.toDouble
      case _: Boolean => text.toBoolean
      case _ => text
    }).asInstanceOf[T])
    def s: String = toString
    def f: Float = toString.toFloat
    def /(x: Any): String = toString / x
    override def toString = String.valueOf(value)
  }
  object Arg {
    def apply[T](default: T, help: String): Arg[T] = {
      var v = default
      new Arg[T](() => v, x => v = x, help)
    }
  }

  /** Named Args; a section of the runner's config, or a stage's own @arg values. */
  class Params(val args: Seq[(String, Arg[_])]) {
    def apply(name: String): String = args.find(_._1 == name).map(_._2.toString)
      .getOrElse(throw new NoSuchElementException("No parameter " + name))
    def kv(k: String, v: String) = k -> v
  }
  object Params { def apply(args: (String, Arg[_])*) = new Params(args) }

  /** One line of an HTK config. */
  case class ConfigValue(name: String, value: Any) {
    def fmt(sep: String) = name + sep + value
  }
  class ConfigName(name: String) { def -->(value: Any) = ConfigValue(name, value) }

  class Log(out: PrintStream = System.err) {
    private var every = 0
    private var count = 0
    def apply(level: String, fmt: String, args: Any*): Unit = synchronized {
      out.println("[" + level + "] " + (if (args.isEmpty) fmt else fmt.format(args: _*)).stripLineEnd)
    }
    def startProgress(every: Int, total: Int) { this.every = every; count = 0 }
    def progress { count += 1; if (every > 0 && count % every == 0) out.print(".") }
    def endProgress(text: String) { apply("INFO", "%d %s", count, text) }
  }
}
