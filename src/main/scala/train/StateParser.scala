/*
 * Parses the states setting into a per-phone table that falls back to "default"; parseNStates must
 * run before any lookup.
 */
package train

import Utils._
import scala.collection.mutable.HashMap

trait StateParser extends Processor {
  /* number of states */
  def nstates: String
  val nst = new HashMap[String, Int]()
  /**
   * If neither k nor "default" is present, the assert fails; if assertions are disabled, -1 is
   * returned instead.
   */
  def nstates(k: String = "default") =
    if (nst.isDefinedAt(k)) nst(k)
    else if (nst.isDefinedAt("default")) nst("default")
    else {
      assert(false, "ERROR: unknown number of states for phone: " + k); -1
    }

  /**
   * For example, "3" yields default->3, while "default=3, sil=5" yields default->3 and sil->5.
   */
  def parseNStates = {
    /* number of states may be defined per model */
    if (nstates.matches("^\\d+$")) nst("default") = nstates.toInt
    else nst ++= nstates.split("""\s*,+\s*""").map(x => { val a = x.split("""\s*=\s*"""); a(0) -> a(1).toInt })
  }
}
