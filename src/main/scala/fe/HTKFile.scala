package fe

import java.io._

/** HTK parameter files: a 12-byte big-endian header (frames, period in 100 ns, bytes a frame,
  * kind) followed by the frames as big-endian floats. */
case class HTKFile(frames: Array[Array[Float]], period: Int = 100000, kind: Short = 9) {
  def write(fn: String) {
    new File(fn).getAbsoluteFile.getParentFile.mkdirs
    val o = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fn)))
    val dim = if (frames.isEmpty) 0 else frames(0).length
    o.writeInt(frames.length); o.writeInt(period); o.writeShort(dim * 4); o.writeShort(kind)
    for (f <- frames; x <- f) o.writeFloat(x)
    o.close()
  }
}

object HTKFile {
  def read(fn: String): HTKFile = {
    val i = new DataInputStream(new BufferedInputStream(new FileInputStream(fn)))
    try {
      val (n, period, dim, kind) = (i.readInt, i.readInt, i.readShort / 4, i.readShort)
      HTKFile(Array.fill(n)(Array.fill(dim)(i.readFloat)), period, kind)
    } finally i.close()
  }
}
