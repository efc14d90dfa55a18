// Stand-in for QuickNet's pfile_klt: the KLT (PCA) of a pfile's features, as train.PCA calls it:
// `pfile_klt -i pfile -os out -fr a:b`. Writes to out, as text, a line `components dim`, the
// features' mean, then the eigenvectors of their covariance numbered a until b (by decreasing
// eigenvalue), one a line.
package stubs

object pfile_klt {
  def main(args: Array[String]) {
    val o = new Opts(args, Map("-i" -> 1, "-os" -> 1, "-fr" -> 1))
    val x = PFile.read(o("-i")).flatten.map(_.map(_.toDouble))
    val Array(a, b) = o("-fr").split(":").map(_.toInt)
    val dim = x.head.length
    val mean = Array.tabulate(dim)(d => x.map(_(d)).sum / x.length)
    val cov = Array.tabulate(dim, dim)((i, j) => x.map(v => (v(i) - mean(i)) * (v(j) - mean(j))).sum / x.length)
    val (values, vectors) = eigen(cov)
    val order = values.indices.sortBy(-values(_)).slice(a, b)
    Utils.withPrint(o("-os")) { f =>
      f.println(order.length + " " + dim)
      f.println(mean.mkString(" "))
      for (k <- order) f.println(vectors.map(_(k)).mkString(" "))
    }
    println("pfile_klt: %d frames, eigenvalues %s".format(x.length, order.map(values(_)).mkString(" ")))
  }

  /** Jacobi rotations: the eigenvalues of a symmetric matrix and its eigenvectors (as columns). */
  def eigen(m: Array[Array[Double]]): (Array[Double], Array[Array[Double]]) = {
    val n = m.length
    val a = m.map(_.clone)
    val v = Array.tabulate(n, n)((i, j) => if (i == j) 1.0 else 0.0)
    def rotate(r: Array[Array[Double]], p: Int, q: Int, c: Double, s: Double, rows: Boolean) = for (k <- 0 until n) {
      if (rows) { val (x, y) = (r(p)(k), r(q)(k)); r(p)(k) = c * x - s * y; r(q)(k) = s * x + c * y }
      else { val (x, y) = (r(k)(p), r(k)(q)); r(k)(p) = c * x - s * y; r(k)(q) = s * x + c * y }
    }
    for (_ <- 0 until 50; p <- 0 until n; q <- p + 1 until n if math.abs(a(p)(q)) > 1e-12) {
      val theta = (a(q)(q) - a(p)(p)) / (2 * a(p)(q))
      val t = (if (theta >= 0) 1 else -1) / (math.abs(theta) + math.sqrt(theta * theta + 1))
      val c = 1 / math.sqrt(t * t + 1)
      rotate(a, p, q, c, t * c, false); rotate(a, p, q, c, t * c, true); rotate(v, p, q, c, t * c, false)
    }
    (Array.tabulate(n)(i => a(i)(i)), v)
  }
}
