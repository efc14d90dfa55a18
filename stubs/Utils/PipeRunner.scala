// Stand-in for the Utils library's pipeline runner: command-line options (Arg/Params sections),
// --help, stage registration, and the process descriptor language
//   N = M :> Stage -> Stage[k=v, k2="text"] -> ... ; ...
// which builds each stage by class name with its @arg values and runs it on pipe M into pipe N.
package Utils

import scala.collection.mutable
import scala.reflect.runtime.{universe => ru}
import scala.util.parsing.combinator.RegexParsers

class Config extends mutable.LinkedHashMap[String, Params] {
  def apply(section: String, name: String): String = this(section)(name)
  /** Writes every option as `--name value`; returns the file written. */
  def write(fn: String): String = {
    withPrint(fn) { f =>
      for ((section, ps) <- this) {
        f.println("# " + section)
        for ((name, a) <- ps.args) f.println("--" + name + " " + a)
      }
    }
    fn
  }
}

/** One @arg of a stage class: its name and help, the parameter it annotates and who declares it. */
case class ArgInfo(name: String, help: String, param: String, own: Boolean)

object Stages {
  private lazy val mirror = ru.runtimeMirror(getClass.getClassLoader)

  def args(cls: Class[_]): Seq[ArgInfo] = {
    val self = mirror.classSymbol(cls)
    self.baseClasses.filter(c => c.isClass && !c.asClass.isTrait).flatMap { c =>
      val ctor = c.asClass.primaryConstructor
      if (ctor == ru.NoSymbol) Nil
      else ctor.asMethod.paramLists.flatten.flatMap { p =>
        p.annotations.find(_.tree.tpe =:= ru.typeOf[arg]).map { a =>
          val texts = a.tree.children.tail.collect { case ru.Literal(ru.Constant(s: String)) => s }
          ArgInfo(texts(0), texts(1), p.name.decodedName.toString, c == self)
        }
      }
    }
  }

  def convert(text: String, cls: Class[_]): AnyRef = (cls.getName match {
    case "int" | "java.lang.Integer" => text.toInt
    case "float" | "java.lang.Float" => text.toFloat
    case "double" | "java.lang.Double" => text.toDouble
    case "boolean" | "java.lang.Boolean" => text.toBoolean
    case "scala.collection.immutable.Set" => text.split("[\\s,]+").filter(_.nonEmpty).toSet
    case _ => text
  }).asInstanceOf[AnyRef]

  /** Builds the stage with its defaults and given values, then sets the @args a parent declares. */
  def build(cls: Class[_], kvs: Seq[(String, String)], log: Log, tmpdir: Arg[String], qf: JobQFactory): AnyRef = {
    val infos = args(cls)
    val ctor = cls.getConstructors.maxBy(_.getParameterCount)
    val declared = mirror.classSymbol(cls).primaryConstructor.asMethod.paramLists
    val first = declared.head.map(_.name.decodedName.toString)
    lazy val companion = Class.forName(cls.getName + "$", true, cls.getClassLoader).getField("MODULE$").get(null)
    val given = kvs.toMap
    val values = ctor.getParameterTypes.zipWithIndex.map { case (t, i) =>
      if (t == classOf[Log]) log
      else if (t == classOf[Arg[_]]) tmpdir
      else if (t == classOf[JobQFactory]) qf
      else infos.find(a => a.own && a.param == first(i) && given.contains(a.name)) match {
        case Some(a) => convert(given(a.name), t)
        case None => companion.getClass.getMethod("$lessinit$greater$default$" + (i + 1)).invoke(companion)
      }
    }
    val stage = ctor.newInstance(values: _*).asInstanceOf[AnyRef]
    for ((k, v) <- kvs) infos.find(_.name == k) match {
      case Some(a) if a.own && first.contains(a.param) =>
      case Some(a) =>
        val setter = cls.getMethods.find(_.getName == a.param + "_$eq").get
        setter.invoke(stage, convert(v, setter.getParameterTypes()(0)))
      case None => log("WARN", "%s has no argument %s; %s=%s is left", cls.getName, k, k, v)
    }
    stage
  }

  def params(p: Processor): Params = new Params(args(p.getClass).map { a =>
    val getter = p.getClass.getMethod(a.param)
    a.name -> new Arg[AnyRef](() => getter.invoke(p), _ => (), a.help)
  })
}

/** The descriptor language. */
object Descriptor extends RegexParsers {
  type Stage = (String, List[(String, String)])
  def num = """\d+""".r ^^ (_.toInt)
  def value = "\"([^\"\\\\]|\\\\.)*\"".r ^^ { s => s.substring(1, s.length - 1).replaceAll("\\\\(.)", "$1") } |
    """[^,\]\s]+""".r
  def kv = """[\w.-]+""".r ~ ("=" ~> value) ^^ { case k ~ v => k -> v }
  def stage: Parser[Stage] = """[\w.$]+""".r ~ opt("[" ~> repsep(kv, ",") <~ "]") ^^ {
    case n ~ a => (n, a.getOrElse(Nil))
  }
  def statement = (num <~ "=") ~ (num <~ ":>") ~ rep1sep(stage, "->") ^^ { case o ~ i ~ s => (o, i, s) }
  def program = rep1sep(statement, ";") <~ opt(";")
  def parse(d: String): List[(Int, Int, List[Stage])] = parseAll(program, d) match {
    case Success(r, _) => r
    case f => throw new IllegalArgumentException("Unable to parse process descriptor: " + d + "\n" + f)
  }
}

trait PipeRunner {
  def program: String
  def run(args: Array[String]): Unit

  implicit val logger: Log = new Log
  val tmpdir = Arg("tmp", "Folder for work files, job logs and checkpoints")
  val jobs = Arg(2, "Number of jobs run at once")
  implicit lazy val Qfactory: JobQFactory = new JobQFactory(tmpdir, jobs)
  val config = new Config
  config += "Runner Options" -> Params("tmpdir" -> tmpdir, "jobs" -> jobs)

  val registered = mutable.LinkedHashMap[String, Class[_]]()
  def register(classes: Class[_]*) { for (c <- classes) registered(c.getSimpleName) = c }

  def stageClass(name: String): Class[_] = registered.getOrElse(name,
    try Class.forName(name) catch { case _: ClassNotFoundException => throw new IllegalArgumentException("Unknown stage: " + name) })

  /** Runs the descriptor on pipe 0 = input; the result is the last statement's pipe. */
  def runMetaPipeDescriptor[M, T](descriptor: String, input: Vector[(M, Iterable[T])]): Vector[(Any, Iterable[Any])] = {
    type Pipe = Vector[(Any, Iterable[Any])]
    val pipes = mutable.HashMap[Int, Pipe](0 -> input.asInstanceOf[Pipe])
    var last = 0
    for ((out, in, stages) <- Descriptor.parse(descriptor)) {
      val classes = stages.map { case (n, _) => stageClass(n) }
      pipes(out) = (stages zip classes).foldLeft(pipes(in)) { case (pipe, ((name, kvs), cls)) =>
        logger("INFO", "Stage %s %s", name, kvs.map { case (k, v) => k + "=" + v }.mkString(" "))
        runStage(Stages.build(cls, kvs, logger, tmpdir, Qfactory), pipe)
      }
      last = out
    }
    pipes(last)
  }

  def runStage(stage: AnyRef, pipe: Vector[(Any, Iterable[Any])]): Vector[(Any, Iterable[Any])] = {
    val q = Qfactory()
    val metas = pipe.map(_._1)
    def pair(data: Vector[Iterable[Any]]) = data.zipWithIndex.map { case (d, i) => metas(math.min(i, metas.length - 1)) -> d }
    stage match {
      case s: CombinerM[_, _] => s.asInstanceOf[CombinerM[Any, Any]].combineM(q, pipe)
      case s: Combiner[_] => pair(s.asInstanceOf[Combiner[Any]].combine(q, pipe.map(_._2)))
      case s: ParallelProcessM[_, _, _] =>
        val p = s.asInstanceOf[ParallelProcessM[Any, Any, Any]]
        for (((m, d), i) <- pipe.zipWithIndex) p.startM(q, d, i, m)
        q.run()
        pipe.zipWithIndex.flatMap { case ((m, d), i) => p.collectorM(q, d, i, m) }
      case s: ParallelProcess[_, _] =>
        val p = s.asInstanceOf[ParallelProcess[Any, Any]]
        for (((_, d), i) <- pipe.zipWithIndex) p.start(q, d, i)
        q.run()
        pipe.zipWithIndex.flatMap { case ((m, d), i) => p.collector(q, d, i).map(m -> _) }
      case s => throw new IllegalArgumentException("Not a stage: " + s.getClass.getName)
    }
  }

  def help(): String = {
    val b = new StringBuilder("usage: " + program + " [--option value]...\n")
    for ((section, ps) <- config) {
      b ++= "\n" + section + ":\n"
      for ((name, a) <- ps.args) b ++= "  --%-22s %s [%s]\n".format(name, a.help, a)
    }
    b ++= "\nStages (named by class, e.g. train.EMTrain[stage=\"si\"]):\n"
    for ((name, c) <- registered) {
      b ++= "  " + c.getName + "\n"
      for (a <- Stages.args(c)) b ++= "      %-20s %s\n".format(a.name, a.help)
    }
    b.toString
  }

  def main(args: Array[String]) {
    val options = config.values.flatMap(_.args).toMap
    val it = args.iterator
    while (it.hasNext) it.next match {
      case "--help" | "-h" => print(help()); sys.exit(0)
      case flag if flag.startsWith("--") && options.contains(flag.drop(2)) && it.hasNext => options(flag.drop(2)).set(it.next)
      case flag => System.err.println("ERROR: unknown option or missing value: " + flag + "\n" + help()); sys.exit(1)
    }
    try run(args) catch {
      case e: Throwable => e.printStackTrace(); System.err.println("ERROR: " + e.getMessage); sys.exit(1)
    }
    sys.exit(0)
  }
}
