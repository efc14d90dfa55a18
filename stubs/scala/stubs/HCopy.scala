// Stand-in for HTK's HCopy: turns 16-bit PCM WAV files (any sample rate in the header) into
// cepstral feature files (fe.HTKFile, kind USER). A frame of WINDOWSIZE every TARGETRATE (100 ns
// units; 25 ms every 10 ms unless the config says otherwise), round(samples / shift) frames, the
// last ones zero-padded; per frame a Hamming window, the DFT power spectrum summed in equal-width
// bands, their logs and a DCT giving NUMCEPS coefficients c0...
// Usage: HCopy [-T n] -C config -S scp (lines `source target`).
package stubs

import java.io.File
import java.nio.{ByteBuffer, ByteOrder}
import java.nio.file.Files
import fe.HTKFile

object HCopy {
  def main(args: Array[String]) {
    val o = new Opts(args, Map("-C" -> 1, "-S" -> 1, "-T" -> 1))
    val cfg = o.all("-C").flatMap(Utils.FileLines(_)).map(_.split("=")).filter(_.length == 2)
      .map(a => a(0).trim.toUpperCase.split(":").last -> a(1).trim).toMap
    val nceps = cfg.getOrElse("NUMCEPS", "12").toInt
    val period = cfg.getOrElse("TARGETRATE", "100000").toDouble
    val window = cfg.getOrElse("WINDOWSIZE", "250000").toDouble
    for (l <- Utils.FileLines(o("-S")); Array(src, tgt) = l.trim.split("\\s+")) {
      val (rate, x) = readWav(src)
      val shift = period * 1e-7 * rate
      val n = math.round(window * 1e-7 * rate).toInt
      val frames = Array.tabulate(math.round(x.length / shift).toInt)(t => cepstra(x, math.round(t * shift).toInt, n, nceps))
      HTKFile(frames, math.round(period).toInt).write(tgt)
      println("HCopy: %s -> %s (%d frames)".format(src, tgt, frames.length))
    }
  }

  /** The sample rate and the first channel's samples. */
  def readWav(fn: String): (Int, Array[Double]) = {
    val bytes = Files.readAllBytes(new File(fn).toPath)
    val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    def id(p: Int) = new String(bytes, p, 4, "US-ASCII")
    var (rate, channels, p) = (16000, 1, 12)
    while (id(p) != "data") {
      if (id(p) == "fmt ") { channels = b.getShort(p + 10); rate = b.getInt(p + 12) }
      p += 8 + b.getInt(p + 4)
    }
    (rate, Array.tabulate(b.getInt(p + 4) / 2 / channels)(i => b.getShort(p + 8 + 2 * i * channels).toDouble))
  }

  def cepstra(x: Array[Double], start: Int, n: Int, nceps: Int): Array[Float] = {
    val w = Array.tabulate(n)(i => if (start + i < x.length) x(start + i) * (0.54 - 0.46 * math.cos(2 * math.Pi * i / (n - 1))) else 0.0)
    val cos = Array.tabulate(n)(m => math.cos(2 * math.Pi * m / n))
    val sin = Array.tabulate(n)(m => math.sin(2 * math.Pi * m / n))
    val nbins = n / 2
    val power = Array.tabulate(nbins) { k =>
      var (re, im) = (0.0, 0.0)
      for (i <- 0 until n) { re += w(i) * cos(k * i % n); im -= w(i) * sin(k * i % n) }
      re * re + im * im
    }
    val nbands = math.max(24, nceps)
    val logE = Array.tabulate(nbands)(b => math.log(1 + power.slice(b * nbins / nbands, (b + 1) * nbins / nbands).sum))
    Array.tabulate(nceps)(c => (0 until nbands).map(b => logE(b) * math.cos(math.Pi * c * (b + 0.5) / nbands)).sum.toFloat)
  }
}
