// Stand-in for HTK's HHEd ([-B] -H mmf... -M dir script hmmlist): loads the MMFs and the HMM list,
// applies the script's commands and writes dir/hmmdefs and dir/macros. Commands:
//   MU n items     split the heaviest mixture (means -+0.2 sd) until each state has n
//   MD n items     merge the two lightest mixtures until each state has n
//   AT i j p items add transition i->j with probability p, the rest of row i rescaled
//   TI name items  the items share the first item's state or matrix (written as ~s / ~t name)
//   CL list        the set becomes the list's names, each l-c+r cloned from its centre model c
//   RO t stats, LS stats   read the occupancies of an HERest stats file
//   QS name pats, TB t name items   per phone and state, the question whose split of the seen
//                  (occupancy > 0) models is most balanced, or none; leaves pool their states
//   AU list        models for the list's names not in the set, states found by the trees
//   CO list        HMMs with the same states and matrix become one; writes `logical [physical]`
//   ST file        the trees, in the form train/ClusterParser reads
//   PS n p k       each state grows a k-th of the way towards n*states*occ^p/sum(occ^p) mixtures
//   RN id          the set's identifier
//   RC n name items   dir/name.base and dir/name.tree: the items' mixtures as one base class and the
//                  rest in n-1 classes by their first mean coefficient, under a binary tree
package stubs

import java.util.regex.Pattern
import scala.collection.mutable
import Utils._

object HHEd {
  def main(args: Array[String]) {
    val o = new Opts(args, Map("-H" -> 1, "-M" -> 1, "-T" -> 1, "-B" -> 0, "-D" -> 0))
    val List(script, list) = o.rest.toList
    val m = MMF.load(o.all("-H"))
    m.select(list)
    new HHEd(m, o("-M")).run(script)
    m.write(o("-M"))
  }

  /** A decision tree: a question with yes and no branches, or a leaf state. */
  class Tree(val q: String, val yes: Tree, val no: Tree, val leaf: State)

  def centre(n: String) = n.replaceAll("^.*-", "").replaceAll("\\+.*$", "")
  def glob(p: String) = p.map { case '*' => ".*"; case '?' | '%' => "."; case c => Pattern.quote(c.toString) }.mkString
  def lines(fn: String) = FileLines(fn).map(_.trim).filter(_.nonEmpty).map(_.split("\\s+")).toList
}

class HHEd(m: MMF, outDir: String) {
  import HHEd._
  var stats = Map[String, Array[Double]]()
  val questions = mutable.LinkedHashMap[String, Seq[String]]()
  val trees = mutable.LinkedHashMap[(String, Int), Tree]()

  private val Cmd = """(\w+)\s*([^{]*)(\{.*\})?""".r
  def run(script: String) = for (line <- FileLines(script).map(_.trim) if line.nonEmpty) {
    val Cmd(cmd, rest, items) = line
    val a = rest.trim.split("\\s+").map(_.stripPrefix("\"").stripSuffix("\""))
    cmd match {
      case "MU" => states(items).foreach(mixUp(_, a(0).toInt))
      case "MD" => states(items).foreach(mixDown(_, a(0).toInt))
      case "AT" => refs(items).filter(_._2 == 0).map(_._1.transP).distinct.foreach(at(_, a(0).toInt, a(1).toInt, a(2).toDouble))
      case "TI" => tie(a(0), refs(items))
      case "CL" => cloneList(a(0))
      case "RO" | "LS" => stats = lines(a.last).map(l => l(1).stripPrefix("\"").stripSuffix("\"") -> l.drop(3).map(_.toDouble)).toMap
      case "QS" => questions(a(0)) = split(items)
      case "TB" => treeBuild(a(1), items)
      case "AU" => addUnseen(a(0))
      case "CO" => compact(a(0))
      case "ST" => writeTrees(a(0))
      case "PS" => powerSplit(a(0).toInt, a(1).toDouble, a(2).toInt)
      case "RN" => m.setId = a(0)
      case "RC" => regClasses(a(0).toInt, a(1), items)
      case "TR" =>
      case c => sys.error("HHEd: unknown command " + c)
    }
  }

  /** The comma-separated parts of an item list, commas inside () and [] kept. */
  def split(items: String) = {
    val parts = mutable.ArrayBuffer(new StringBuilder)
    var depth = 0
    for (c <- items.trim.stripPrefix("{").stripSuffix("}")) c match {
      case ',' if depth == 0 => parts += new StringBuilder
      case _ => if ("([".contains(c)) depth += 1 else if (")]".contains(c)) depth -= 1; parts.last += c
    }
    parts.map(_.toString.trim).filter(_.nonEmpty)
  }

  private val Item = """(\([^)]*\)|[^.]+)(.*)""".r
  private val StateIdx = """.*state\[([^\]]*)\].*""".r
  /** The items' (HMM, state 2..) references, state 0 for a transP item; states the HMM lacks are left out. */
  def refs(items: String): Seq[(HMM, Int)] = split(items).flatMap { it =>
    val Item(ns, part) = it
    val pats = ns.stripPrefix("(").stripSuffix(")").split(",").map(p => glob(p.trim))
    val hs = m.hmms.values.filter(h => pats.exists(h.name.matches)).toSeq
    part match {
      case StateIdx(r) =>
        val ss = r.split(",").flatMap { x => val b = x.split("-"); b(0).toInt to b.last.toInt }
        for (h <- hs; s <- ss if s >= 2 && s - 2 < h.states.length) yield h -> s
      case _ => hs.map(_ -> 0)
    }
  }.distinct

  def states(items: String) = refs(items).filter(_._2 > 0).map { case (h, s) => h.states(s - 2) }.distinct

  def mixUp(st: State, n: Int) = while (st.mixes.length < n) {
    val k = st.mixes.indices.maxBy(st.mixes(_).weight)
    val x = st.mixes(k)
    def moved(f: Double) = x.mean.indices.map(d => x.mean(d) + f * 0.2 * math.sqrt(x.vari(d))).toArray
    st.mixes(k) = new Mix(x.weight / 2, moved(-1), x.vari.clone)
    st.mixes += new Mix(x.weight / 2, moved(1), x.vari.clone)
  }

  def mixDown(st: State, n: Int) = while (st.mixes.length > n) {
    val Seq(i, j) = st.mixes.indices.sortBy(st.mixes(_).weight).take(2).sorted
    st.mixes(i) = merge(Seq(st.mixes(i) -> 1.0, st.mixes(j) -> 1.0))
    st.mixes.remove(j)
  }

  /** One Gaussian for the mixtures, each counted by its weight times the given occupancy (its weight
    * is the sum of those counts). */
  def merge(xs: Seq[(Mix, Double)]) = {
    val c = xs.map { case (x, o) => x.weight * o }
    val z = c.sum
    val n = xs.head._1.mean.length
    val mean = Array.tabulate(n)(d => xs.indices.map(i => c(i) * xs(i)._1.mean(d)).sum / z)
    val vari = Array.tabulate(n)(d => xs.indices.map(i => c(i) * (xs(i)._1.vari(d) + math.pow(xs(i)._1.mean(d), 2))).sum / z - mean(d) * mean(d))
    new Mix(z, mean, vari)
  }

  def at(t: TransP, i: Int, j: Int, p: Double) {
    val r = t.m(i - 1)
    val rest = r.sum - r(j - 1)
    for (k <- r.indices if k != j - 1 && rest > 0) r(k) *= (1 - p) / rest
    r(j - 1) = p
  }

  def tie(name: String, rs: Seq[(HMM, Int)]) = if (rs.nonEmpty) rs.head match {
    case (h, 0) => h.transP.tie = name; rs.foreach(_._1.transP = h.transP)
    case (h, s) => val st = h.states(s - 2); st.tie = name; rs.foreach { case (g, i) => g.states(i - 2) = st }
  }

  def cloneList(list: String) {
    val src = m.names.map { case (l, p) => l -> m.hmms(p) }
    m.hmms.clear(); m.names.clear()
    for (n <- lines(list).map(_(0))) {
      m.hmms(n) = src.getOrElse(n, src.getOrElse(centre(n), sys.error("CL: no model " + centre(n) + " to clone " + n)).copy(n))
      m.names(n) = n
    }
  }

  def occ(h: HMM, s: Int) = stats.get(h.name).filter(_.length > s - 2).map(_(s - 2)).getOrElse(0.0)

  def treeBuild(name: String, items: String) {
    val rs = refs(items)
    val StateIdx(s) = items
    val phone = centre(split(items).head.stripPrefix("(").split("[,)]").head.trim)
    val hs = rs.map(_._1)
    def yes(q: String, h: HMM) = questions(q).exists(p => h.name.matches(glob(p)))
    val seen = hs.filter(occ(_, s.toInt) > 0)
    val balance = questions.keys.toSeq.map { q =>
      val (y, n) = seen.partition(yes(q, _))
      q -> math.min(y.map(occ(_, s.toInt)).sum, n.map(occ(_, s.toInt)).sum)
    }.filter(_._2 > 0)
    def leaf(in: Seq[HMM], k: Int) = {
      val ss = in.map(_.states(s.toInt - 2))
      val o = in.map(occ(_, s.toInt)).map(x => if (in.exists(occ(_, s.toInt) > 0)) x else 1.0)
      val mixes = (0 until ss.map(_.mixes.length).min).map { j => val x = merge(ss.map(_.mixes(j)) zip o); x.weight /= o.sum; x }
      val st = new State(mixes.to[mutable.ArrayBuffer], name + "_" + k)
      in.foreach(_.states(s.toInt - 2) = st)
      new Tree(null, null, null, st)
    }
    if (hs.nonEmpty) trees((phone, s.toInt)) = if (balance.isEmpty) leaf(hs, 1) else {
      val q = balance.maxBy(_._2)._1
      val (y, n) = hs.partition(yes(q, _))
      new Tree(q, leaf(y, 1), leaf(n, 2), null)
    }
  }

  def walk(t: Tree, n: String): State =
    if (t.q == null) t.leaf else walk(if (questions(t.q).exists(p => n.matches(glob(p)))) t.yes else t.no, n)

  def addUnseen(list: String) = for (n <- lines(list).map(_(0)) if !m.names.contains(n)) {
    val c = centre(n)
    val base = m.hmms.values.find(h => centre(h.name) == c).getOrElse(sys.error("AU: no model of phone " + c + " for " + n))
    m.hmms(n) = new HMM(n, base.states.indices.map(i => trees.get((c, i + 2)).map(walk(_, n)).getOrElse(base.states(i))).toArray, base.transP)
    m.names(n) = n
  }

  def compact(list: String) {
    val phys = mutable.ArrayBuffer[HMM]()
    for ((l, p) <- m.names.toList; h = m.hmms(p)) phys.find(x => x.transP == h.transP && x.states.sameElements(h.states)) match {
      case Some(x) => m.names(l) = x.name
      case None => phys += h
    }
    m.hmms.retain((k, _) => phys.exists(_.name == k))
    withPrint(list) { f => for ((l, p) <- m.names) f.println(if (l == p) l else l + " " + p) }
  }

  def writeTrees(fn: String) = withPrint(fn) { f =>
    for ((q, ps) <- questions) f.println("QS '" + q + "' { " + ps.map("\"" + _ + "\"").mkString(",") + " }")
    for (((ph, s), t) <- trees) {
      f.println("\n" + ph + "[" + s + "]")
      if (t.q == null) f.println("   \"" + t.leaf.tie + "\"")
      else f.println("{\n   0 '" + t.q + "' \"" + t.yes.leaf.tie + "\" \"" + t.no.leaf.tie + "\"\n}")
    }
  }

  def powerSplit(target: Int, power: Double, left: Int) {
    val o = mutable.LinkedHashMap[State, Double]()
    for (h <- m.hmms.values; (st, i) <- h.states.zipWithIndex) o(st) = o.getOrElse(st, 0.0) + occ(h, i + 2)
    val z = o.values.map(math.pow(_, power)).sum
    for ((st, x) <- o; goal = target * o.size * math.pow(x, power) / z if goal > st.mixes.length)
      mixUp(st, st.mixes.length + math.ceil((goal - st.mixes.length) / left).toInt)
  }

  def regClasses(n: Int, name: String, items: String) {
    val special = states(items).toSet
    val firsts = mutable.LinkedHashMap[State, String]()
    for (h <- m.hmms.values; (st, i) <- h.states.zipWithIndex if !firsts.contains(st)) firsts(st) = h.name + ".state[" + (i + 2) + "]"
    val comps = for ((st, ref) <- firsts.toSeq; (x, k) <- st.mixes.zipWithIndex) yield (ref + ".mix[" + (k + 1) + "]", st, x)
    val (sil, speech) = comps.partition(c => special(c._2))
    val classes = (if (n == 1) Seq(comps) else {
      val k = math.max(1, n - (if (sil.isEmpty) 0 else 1))
      speech.sortBy(_._3.mean(0)).grouped(math.max(1, math.ceil(speech.size.toDouble / k).toInt)).toSeq :+ sil
    }).filter(_.nonEmpty)
    withPrint(outDir / (name + ".base")) { f =>
      f.println("~b \"" + name + ".base\"\n<MMFIDMASK> *\n<PARAMETERS> MIXBASE\n<NUMCLASSES> " + classes.size)
      for ((c, i) <- classes.zipWithIndex) f.println("<CLASS> " + (i + 1) + " {" + c.map(_._1).mkString(",") + "}")
    }
    val nodes = mutable.ArrayBuffer[String]()
    var next = 0
    def node(lo: Int, hi: Int): Int = {
      next += 1
      val id = next
      if (hi - lo == 1) nodes += "<TNODE> " + id + " 1 " + (lo + 1)
      else { val i = nodes.length; nodes += ""; val a = node(lo, (lo + hi) / 2); nodes(i) = "<NODE> " + id + " 2 " + a + " " + node((lo + hi) / 2, hi) }
      id
    }
    node(0, classes.size)
    withPrint(outDir / (name + ".tree")) { f =>
      f.println("~r \"" + name + ".tree\"\n<BASECLASS>~b \"" + name + ".base\"\n" + nodes.mkString("\n"))
    }
  }
}
