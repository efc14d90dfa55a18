package decode

import scala.collection.mutable.{ArrayBuffer, LinkedHashMap}
import scala.collection.concurrent.TrieMap
import Utils._
import corpus.{Arc, Dictionary, Transcript, Utterance}
import fe.{FEInfo, HTKFile, SegmentedFeatureFile}
import train.Train411

/** A model of the hybrid grammar: per state its posterior column and log prior; log transitions
  * between its states, one row a state, the last column the exit. */
class HybridModel {
  val index = ArrayBuffer[Int]()
  val logPrior = ArrayBuffer[Double]()
  val trans = ArrayBuffer[Array[Double]]()
  def n = index.size
}

/** The hybrid grammar train.NNTrain and train.TheanoSetup write: header keys (StartWord, EndWord,
  * Dictionary, Network) and the models. */
class HybridGrammar(fn: String) {
  val keys = LinkedHashMap[String, String]()
  val models = LinkedHashMap[String, HybridModel]()
  private var cur: HybridModel = null
  for (l <- FileLines(fn); t = l.trim.split("\\s+") if t(0) != "" && !t(0).startsWith("#")) t(0) match {
    case "Model" => cur = new HybridModel; models(t(1)) = cur
    case "Prior" => cur.logPrior += math.log(t(1).toDouble)
    case "Index" => cur.index += t(1).toInt
    case "HybridState" | "EndState" | "Trans" =>
    case x if x(0).isDigit || x(0) == '.' => cur.trans += t.map(p => math.log(p.toDouble))
    case k => keys(k) = t.drop(1).mkString(" ")
  }
}

/** A word network: the words of its nodes (null for !NULL) and its links (from, to, LM log score).
  * It starts at the node no link enters and ends at the node no link leaves. */
case class WordNet(words: IndexedSeq[String], links: Seq[(Int, Int, Double)]) {
  val start = words.indices.find(n => !links.exists(_._2 == n)).get
  val end = words.indices.find(n => !links.exists(_._1 == n)).get
}

object WordNet {
  /** startWord, then any of the words any number of times, then endWord. */
  def loop(vocab: Iterable[String], startWord: String, endWord: String) = {
    val words = Vector(startWord, endWord) ++ vocab.filterNot(Set(startWord, endWord))
    val inner = 2 until words.size
    WordNet(words, (0, 1, 0.0) +: inner.flatMap(a => Seq((0, a, 0.0), (a, 1, 0.0)) ++ inner.map(b => (a, b, 0.0))))
  }
  /** An HTK SLF network (I= nodes with W=, J= links with S=, E= and l=). */
  def slf(fn: String) = {
    val nodes = LinkedHashMap[Int, String]()
    val links = ArrayBuffer[(Int, Int, Double)]()
    for (l <- FileLines(fn)) {
      val kv = l.trim.split("\\s+").filter(_.contains("=")).map(x => x.take(x.indexOf('=')) -> x.drop(x.indexOf('=') + 1)).toMap
      if (kv.contains("I")) nodes(kv("I").toInt) = kv.get("W").filter(_ != "!NULL").orNull
      else if (kv.contains("J")) links += ((kv("S").toInt, kv("E").toInt, kv.get("l").fold(0.0)(_.toDouble)))
    }
    WordNet(Vector.tabulate(nodes.size)(nodes), links)
  }
}

/** Viterbi over the network: each word node is its pronunciations' phone state chains; a frame's
  * score in a state is log posterior[Index] - log Prior. */
class HybridViterbi(g: HybridGrammar, dict: Dictionary, net: WordNet, lmScale: Double, wordPenalty: Double) {
  val NEG = Double.NegativeInfinity
  val (phModel, phName, phFirst, phNode, phWordStart) =
    (ArrayBuffer[HybridModel](), ArrayBuffer[String](), ArrayBuffer[Int](), ArrayBuffer[Int](), ArrayBuffer[Boolean]())
  /** The last phone of each pronunciation of a node. */
  val nodeLast = Array.fill(net.words.size)(ArrayBuffer[Int]())
  var nStates = 0
  for (n <- net.words.indices if isWord(n); pron <- dict.prons(net.words(n))) {
    for ((ph, i) <- pron.zipWithIndex) {
      phModel += g.models(ph); phName += ph; phFirst += nStates; phNode += n; phWordStart += (i == 0)
      nStates += g.models(ph).n
    }
    nodeLast(n) += phModel.size - 1
  }
  val statePhone = phFirst.indices.flatMap(k => Seq.fill(phModel(k).n)(k)).toArray

  val outLinks = net.links.groupBy(_._1).withDefaultValue(Nil)
  def isWord(n: Int) = net.words(n) != null
  /** Word nodes (and the end node) reached from n through !NULL nodes, with the scores on the way. */
  def reach(n: Int, w: Double): Seq[(Int, Double)] = outLinks(n).flatMap { case (_, m, l) =>
    val s = w + lmScale * l
    if (isWord(m)) Seq((m, s + wordPenalty)) else if (m == net.end) Seq((m, s)) else reach(m, s)
  }
  val first = if (isWord(net.start)) Seq((net.start, wordPenalty)) else reach(net.start, 0)
  val preds = net.words.indices.filter(isWord).flatMap(n => reach(n, 0).map { case (m, w) => (m, n, w) }).groupBy(_._1)
  val finals = if (isWord(net.end)) Seq((net.end, 0.0)) else preds.getOrElse(net.end, Nil).map(x => (x._2, x._3))

  /** The best path's words (node, first frame, last frame, score) and phones (name, first, last). */
  def decode(post: Array[Array[Float]]): (Seq[(Int, Int, Int, Double)], Seq[(String, Int, Int)]) = {
    val T = post.length
    val (exitS, exitA) = (new Array[Double](phModel.size), new Array[Int](phModel.size))
    /** Each node's best exit (score, state) from a frame's state scores. */
    def exits(d: Array[Double]) = {
      for (k <- phModel.indices; m = phModel(k)) {
        exitS(k) = NEG; exitA(k) = -1
        for (c <- 0 until m.n if d(phFirst(k) + c) + m.trans(c)(m.n) > exitS(k)) {
          exitS(k) = d(phFirst(k) + c) + m.trans(c)(m.n); exitA(k) = phFirst(k) + c
        }
      }
      nodeLast.map(ks => ks.map(k => (exitS(k), exitA(k))).foldLeft((NEG, -1))((a, b) => if (b._1 > a._1) b else a))
    }
    val delta = Array.ofDim[Double](T, nStates)
    val bp = Array.ofDim[Int](T, nStates) // predecessor * 4 + 0 (same phone), 1 (next phone), 2 (next word)
    for (t <- 0 until T) {
      val entry = Array.fill(net.words.size)((NEG, -1))
      if (t == 0) for ((m, w) <- first if w > entry(m)._1) entry(m) = (w, -1)
      else {
        val ne = exits(delta(t - 1))
        for ((m, ps) <- preds; (_, n, w) <- ps if ne(n)._1 + w > entry(m)._1) entry(m) = (ne(n)._1 + w, ne(n)._2)
      }
      for (k <- phModel.indices; m = phModel(k); a = phFirst(k); d <- 0 until m.n) {
        var (best, arg) = (NEG, 0)
        if (t > 0) for (c <- 0 until m.n if delta(t - 1)(a + c) + m.trans(c)(d) > best) {
          best = delta(t - 1)(a + c) + m.trans(c)(d); arg = (a + c) * 4
        }
        if (d == 0 && phWordStart(k) && entry(phNode(k))._1 > best) { best = entry(phNode(k))._1; arg = entry(phNode(k))._2 * 4 + 2 }
        if (d == 0 && !phWordStart(k) && t > 0 && exitS(k - 1) > best) { best = exitS(k - 1); arg = exitA(k - 1) * 4 + 1 }
        delta(t)(a + d) = best + math.log(math.max(post(t)(m.index(d)), 1e-10)) - m.logPrior(d)
        bp(t)(a + d) = arg
      }
    }
    val ne = exits(delta(T - 1))
    val (score, last) = finals.map { case (n, w) => (ne(n)._1 + w, ne(n)._2) }.maxBy(_._1)
    if (score == NEG) return (Nil, Nil)
    val path = new Array[Int](T)
    val how = new Array[Int](T)
    var s = last
    for (t <- T - 1 to 0 by -1) { path(t) = s; how(t) = bp(t)(s) & 3; s = bp(t)(s) >> 2 }
    def spans(min: Int) = ((0 until T).filter(how(_) >= min) :+ T).sliding(2).map(x => (x(0), x(1) - 1)).toVector
    def total(t: Int) = if (t < 0) 0.0 else delta(t)(path(t))
    (spans(2).map { case (a, b) => (phNode(statePhone(path(a))), a, b, total(b) - total(a - 1)) },
     spans(1).map { case (a, b) => (phName(statePhone(path(a))), a, b) })
  }
}

/**
 * Decodes each segment's posterior features (one column per label index, from fe.NN) with the
 * hybrid grammar. Writes an SLF lattice of each segment's 1-best and each part's 1-best words
 * (`utterance start end word`), and hands on the 1-best's phones as the transcript (train411).
 */
case class HybridDecode(@arg(name="grammar", help="The hybrid grammar (train.NNTrain writes it)") var grammar: String = "models/grammar",
                        @arg(name="word-penalty", help="Log score added for each word") var wordPenalty: Float = 0f,
                        @arg(name="lm-scale", help="Scale of the LM scores of the grammar's Network") var lmScale: Float = 1f)
                       (implicit val log: Log, val tmpdir: Arg[String], val Qfactory: JobQFactory)
    extends ParallelProcessM[SegmentedFeatureFile, FEInfo, DecoderOutput] with ComposableM[SegmentedFeatureFile, FEInfo, DecoderOutput] {
  lazy val g = new HybridGrammar(grammar)
  lazy val dict = Dictionary(g.keys("Dictionary"), "htk")
  lazy val net = g.keys.get("Network").fold(WordNet.loop(dict.prons.keys, g.keys("StartWord"), g.keys("EndWord")))(WordNet.slf)
  lazy val viterbi = new HybridViterbi(g, dict, net, lmScale, wordPenalty)
  val results = LinkedHashMap[Int, Vector[DecoderOutput]]()
  val phones = TrieMap[String, Utterance]()

  def doitM(f: SegmentedFeatureFile, m: FEInfo): DecoderOutput = {
    val frames = HTKFile.read(f.fn).frames
    DecoderOutput(f.fn, f.segments.map { s =>
      val (words, phs) = viterbi.decode(frames.slice(f.idx(s.start, m.frate), f.idx(s.end, m.frate)))
      phones(s.name) = new Utterance(phs.map { case (p, a, b) => Arc(p, a / m.frate, (b + 1) / m.frate, Arc.Phone) })
      val lattice = fn("lattices") / s.name + ".lat"
      withPrint(lattice) { o =>
        o.println("VERSION=1.0\nUTT=" + s.name + "\nlmscale=" + lmScale + " wdpenalty=" + wordPenalty)
        o.println("N=" + (words.size + 1) + " L=" + words.size + "\nI=0 t=0.00 W=!NULL")
        for (((n, _, b, _), i) <- words.zipWithIndex) o.println("I=%d t=%.2f W=%s".format(i + 1, (b + 1) / m.frate, net.words(n)))
        for (((_, _, _, a), i) <- words.zipWithIndex) o.println("J=%d S=%d E=%d a=%.2f l=0.0".format(i, i, i + 1, a))
      }
      val said = words.filterNot(w => net.words(w._1) == g.keys("StartWord") || net.words(w._1) == g.keys("EndWord"))
      RecoSegment(s.name, s.start, s.end, OneBest(said.map { case (n, a, b, _) =>
        RecoWord(net.words(n), s.start + a / m.frate, s.start + (b + 1) / m.frate) }), lattice)
    })
  }

  def startM(q: JobQ, in: Iterable[SegmentedFeatureFile], ii: Int, meta: FEInfo) {
    results(ii) = in.toVector.par.map(doitM(_, meta)).seq
  }

  /** Every part's 1-best phones, so a following decode.Adapt's one MLF covers all parts. */
  lazy val transcript = new Transcript(LinkedHashMap(results.values.flatten.flatMap(_.segments).map(s => s.name -> phones(s.name)).toSeq: _*))

  def collectorM(q: JobQ, in: Iterable[SegmentedFeatureFile], ii: Int, meta: FEInfo) = {
    withPrintStream(ii, "1best") { o =>
      for (d <- results(ii); s <- d.segments; w <- s.onebest.words) o.println(s.name + " " + w.start + " " + w.end + " " + w.typedName)
    }
    Vector(meta.copy(train411 = Train411(transcript, dict)) -> results(ii))
  }
}
