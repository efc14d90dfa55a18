// Stand-in for QuickNet's qnsfwd, as fe.NN calls it: `qnsfwd ftr1_file=list init_weight_file=w`,
// list lines `features posteriors`. Forwards every frame of each feature file through the weights
// that stubs.qnmultitrn wrote and writes the output posteriors as an HTK file of as many frames.
package stubs

import fe.HTKFile

object qnsfwd {
  def main(args: Array[String]) {
    val kv = args.map(_.split("=", 2)).collect { case Array(k, v) => k -> v }.toMap
    val net = Softmax.read(kv("init_weight_file"))
    for (l <- Utils.FileLines(kv("ftr1_file")); Array(in, out) = l.trim.split("\\s+")) {
      val h = HTKFile.read(in)
      HTKFile(net.inputs(h.frames).map(x => net(x).map(_.toFloat)).toArray, h.period).write(out)
      println("qnsfwd: %s -> %s".format(in, out))
    }
  }
}
