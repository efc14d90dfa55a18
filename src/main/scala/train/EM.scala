/*
 * Builds HERest command lines for parallel EM training. E writes one accumulator per part, and
 * sync merges them with an M step into new hmmdefs and macros. The model it returns points at
 * those files and at the M step's stats file.
 */
package train

import Utils._
import fe._

trait EM extends Processor with OutputStage {

  // E step -- accumulate sufficient statistics
  def E(out: String, idx: Int, scp: String, transfn: String, meta: FEInfo, other: String = "", min:Int = 0): String =
    "%s -m %d %s %s -M %s -S %s -I %s -p %d %s".format(
      exe("HERest"),
      min,
      meta.model.toHTK,
      other,
      out,
      scp,
      transfn,
      idx + 1,
      meta.hmmlist)

  // M step -- estimate maximum likelihood model parameters 
  def M(out: String, scp: String, meta: FEInfo, other: String = "", min:Int = 0): String =
    "%s -m %d -s %s/stats.txt -T 1 %s %s -M %s -p 0 -S %s %s".format(
      exe("HERest"),
      min,
      out,
      meta.model.toHTK,
      other,
      out,
      scp,
      meta.hmmlist)

  def writePartList(fn: String, prefix: String, nparts: Int) {
    val f = new java.io.PrintStream(new java.io.FileOutputStream(fn), true, "UTF8")
    (1 to nparts) foreach (p => f.println(prefix + "/HER" + p + ".acc"))
    f.close
  }
  
  val NumMixes = raw"(?i)^<NUMMIXES>\s*(\d+)".r
  val Mixture = raw"(?i)^<MIXTURE>\s+(\d+)\s+(.*)$$".r
  // Renumbers <MIXTURE> entries consecutively, restarting after each <NUMMIXES> line
  def clean(in: String, out:String) {
    val f = new java.io.PrintStream(new java.io.FileOutputStream(out), true, "UTF8")
    var nth=0
	new FileLines(in).zipWithIndex.foreach{
	  case (l,idx) =>
	    f.println(l match {
	      case NumMixes(_) => nth=0; l
	      case Mixture(id,rest) => {
	        nth+=1
	        // For example, ids 1 and 3 after a NUMMIXES line become 1 and 2, and the second one
	        // logs a warning.
	        if (nth != id.toInt)
	          log("WARN", s"Mixture index @ line: ${idx+1} is off (expected $nth, got $id)")
	        s"<MIXTURE> ${nth} $rest"
	      }
	      case _ => l
	    })
	}
    f.close
  }

  /**
   * Synchronize write access for m-step
   */
  def sync(iname: String, tmpdir: String, outdir: String, meta: FEInfo, q: JobQ, n:Int, other: String = "", min:Int = 0) = {
    writePartList(tmpdir / "accs.lst", tmpdir, n)
    q.add(iname + "-sync", M(tmpdir, tmpdir / "accs.lst", meta, other, min))
    // The queued M step must finish here, because the next step reads the hmmdefs and macros it
    // writes into tmpdir.
    q.run
    out(outdir).mkdirs
    q.checkpoint(iname + "-clean", 0) {
      clean(tmpdir / "hmmdefs", out(outdir / "hmmdefs"))
      cp(tmpdir / "macros", out(outdir / "macros"))
    }
    meta.model.copy(hmmdefs = out(outdir / "hmmdefs"), macros = out(outdir / "macros"), stats = tmpdir / "stats.txt")
  }

}
