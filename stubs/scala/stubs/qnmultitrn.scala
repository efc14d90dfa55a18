// Stand-in for QuickNet's qnmultitrn: trains, instead of the MLP of mlp_size, one softmax layer
// (its output count is mlp_size's last) on the pfile (ftr1_file) with the ilab targets
// (hardtarget_file), over windows of window_extent frames, the target at hardtarget_window_offset
// into the window. Each sentence is padded by repeating its edge frames, offset frames before and
// window-1-offset after, so that it has as many frames as its ilab line. SGD over the sentences of
// train_sent_range (first:step:last), with the frame accuracy on cv_sent_range (first:last) logged;
// writes out_weight_file (stubs.Softmax). Other key=value arguments are read and left.
package stubs

import scala.util.Random

object qnmultitrn {
  def range(r: String) = r.split(":").map(_.toInt) match {
    case Array(a, step, b) => a to b by step
    case Array(a, b) => a to b
  }

  def main(args: Array[String]) {
    val kv = args.map(_.split("=", 2)).collect { case Array(k, v) => k -> v }.toMap
    val sents = PFile.read(kv("ftr1_file"))
    val targets = Utils.FileLines(kv("hardtarget_file")).map(_.trim.split(" ")).map(a => a(0).toInt -> a.drop(1).map(_.toInt)).toMap
    val window = kv("window_extent").toInt
    val offset = kv("hardtarget_window_offset").toInt
    val nout = kv("mlp_size").split(",").last.toInt
    val train = range(kv("train_sent_range"))
    val frames = train.flatMap(sents(_))
    val dim = frames.head.length
    val mean = Array.tabulate(dim)(d => frames.map(_(d).toDouble).sum / frames.length)
    val std = Array.tabulate(dim)(d => math.sqrt(math.max(1e-10, frames.map(x => math.pow(x(d) - mean(d), 2)).sum / frames.length)))
    val net = Softmax(window, offset, mean, std, Array.fill(nout, window * dim + 1)(0.0))
    def examples(r: Seq[Int]) = r.flatMap(u => net.inputs(sents(u)).zipWithIndex.map { case (x, t) => x -> targets(u)(t + offset) })
    val (tr, cv) = (examples(train), examples(range(kv("cv_sent_range"))))
    val rnd = new Random(0)
    for (epoch <- 1 to 20) {
      for ((x, y) <- rnd.shuffle(tr)) {
        val p = net(x)
        for (k <- 0 until nout; g = 0.05 * ((if (k == y) 1 else 0) - p(k)); i <- x.indices) net.w(k)(i) += g * x(i)
      }
      def acc(s: Seq[(Array[Double], Int)]) = 100.0 * s.count { case (x, y) => net(x).zipWithIndex.maxBy(_._1)._2 == y } / s.length
      println("epoch %d: train %.1f%% cv %.1f%% frames correct".format(epoch, acc(tr), acc(cv)))
    }
    net.write(kv("out_weight_file"))
  }
}

/** The stand-ins' weights: window and target offset, the input features' mean and deviation, and a
  * softmax layer (a row per output, the bias last) over the normalised window. */
case class Softmax(window: Int, offset: Int, mean: Array[Double], std: Array[Double], w: Array[Array[Double]]) {
  /** One input vector per frame of a sentence, its window padded by repeating the edge frames. */
  def inputs(s: Array[Array[Float]]): IndexedSeq[Array[Double]] = s.indices.map { t =>
    (0 until window).flatMap { j => val f = s(math.min(s.length - 1, math.max(0, t + j - offset))); f.indices.map(d => (f(d) - mean(d)) / std(d)) }.toArray :+ 1.0
  }
  def apply(x: Array[Double]): Array[Double] = {
    val a = w.map(r => r.indices.map(i => r(i) * x(i)).sum)
    val e = a.map(v => math.exp(v - a.max))
    e.map(_ / e.sum)
  }
  def write(fn: String) = Utils.withPrint(fn) { f =>
    f.println(window + " " + offset)
    for (r <- Seq(mean, std) ++ w) f.println(r.mkString(" "))
  }
}

object Softmax {
  def read(fn: String) = {
    val l = Utils.FileLines(fn).map(_.trim.split(" ")).toVector
    Softmax(l(0)(0).toInt, l(0)(1).toInt, l(1).map(_.toDouble), l(2).map(_.toDouble), l.drop(3).map(_.map(_.toDouble)).toArray)
  }
}
