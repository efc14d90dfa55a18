/*
 * Builds HTK HERest command lines for MAP adaptation, run as parallel partitions and then merged.
 * EMap makes one partition's command; sync lists the partitions' accumulators, queues and runs the
 * merge, then copies hmmdefs (mixtures renumbered) and macros into outdir and returns the updated
 * model description.
 */
package train

import Utils._
import fe.FEInfo

import java.io.{FileOutputStream, PrintStream}

trait MAP extends Processor with OutputStage {
  val NumMixes = """(?i)^<NUMMIXES>\s*(\d+)""".r
  val Mixture  = """(?i)^<MIXTURE>\s+(\d+)\s+(.*)$""".r

  def EMap(out: String, idx: Int, scp: String, transfn: String, meta: FEInfo, other: String = "", min: Int = 0, cfg: String = "MAP.cfg") =
    f"""${exe("HERest")} -m $min ${meta.model.toHTK} $other -M $out -S $scp -I $transfn -p ${idx+1} -u pm -D -C $cfg ${meta.hmmlist}"""

  def MMap(out: String, scp: String, meta: FEInfo, other: String = "", min: Int = 0, cfg: String = "MAP.cfg") =
    f"""${exe("HERest")} -m $min -s $out/stats.txt -T 1 ${meta.model.toHTK} $other -M $out -p 0 -S $scp -u pm -D -C $cfg ${meta.hmmlist}"""

  def writePartList(fn: String, prefix: String, nparts: Int) {
    val f = new PrintStream(new FileOutputStream(fn), true, "UTF8")
    for (p <- 1 to nparts)
      f.println(s"$prefix/HER$p.acc")
    f.close()
  }

  // Copies the model file, renumbering <MIXTURE> entries consecutively within each mixture block
  def clean(in: String, out: String) {
    val f = new PrintStream(new FileOutputStream(out), true, "UTF8")
    var nth  = 0

    for ((l,idx) <- new FileLines(in).zipWithIndex)
      f.println(l match {
        case NumMixes(_) => nth = 0; l
        // Example: after <NUMMIXES>, ids 1 then 3 become 1 and 2, with a warning at the second.
        case Mixture(id, rest) => nth += 1; if (nth != id.toInt) log("WARN", s"Mixture index @ line: ${idx+1} is off (expected $nth, got $id)") ; f"<MIXTURE> $nth $rest"
        case _ => l
      })

    f.close()
  }

  def sync(iname: String, tmpdir: String, outdir: String, meta: FEInfo, q: JobQ, n: Int, other: String = "", min: Int = 0) = {
    // Lists HER1.acc to HERn.acc under tmpdir, so the EMap runs must have used idx 0 to n-1, since
    // EMap passes idx+1.
    writePartList(tmpdir / "accs.lst", tmpdir, n)

    q add (iname + "-sync", MMap(tmpdir, tmpdir / "accs.lst", meta, other, min, cfg=fn("MAP.cfg")))
    
    q.run
    out(outdir).mkdirs
  
    // Must follow q.run, because it reads the hmmdefs and macros the merge writes into tmpdir.
    q.checkpoint(iname + "-clean", 0) {
      clean(tmpdir/"hmmdefs", out(outdir/"hmmdefs"))
      cp   (tmpdir/"macros",  out(outdir /"macros"))
    }

    meta.model.copy(hmmdefs = out(outdir/"hmmdefs"), 
                    macros  = out(outdir/"macros"), 
                    stats   = tmpdir/"stats.txt")
  }
}
