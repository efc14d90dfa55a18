/*
 * Supplies the command-line settings and the HHEd edits that tie a new sp model's states and
 * transitions to the silence model.
 */
package train

import Utils.Arg
import Utils.JobQFactory
import Utils.Log
import Utils.arg

case class FullSP(
  @arg(name = "silphone", help = "Specifies the silence phone to create SP from") var silphone: String = "sil",
  @arg(name = "stage", help = "Name to assign output models") var stage: String = "1gsp",
  @arg(name = "outdir", help = "Specifies an output directory for storing models and decoding results") var outdir: String = "models")(
    implicit val log: Log, val tmpdir: Arg[String], val Qfactory: JobQFactory) extends CreateSP {

  /**
   * For nStates 3, last is 4: state 2 gets AT lines to and from 4 for both models, while states 3
   * and 4 get only TI ties, named silst2 and silst3.
   */
  def tie(f: java.io.PrintStream, nStates: Int) {
    val last = nStates + 1
    2 until nStates + 2 foreach { s =>
      if (last - s > 1) {
        f.println("AT " + s + " " + last + " 0.2 {" + silphone + ".transP}")
        f.println("AT " + s + " " + last + " 0.2 {sp.transP}")
        f.println("AT " + last + " " + s + " 0.2 {" + silphone + ".transP}")
        f.println("AT " + last + " " + s + " 0.2 {sp.transP}")
      }
      f.println(("TI silst%d {" + silphone + ".state[%d],sp.state[%d]}") format (s - 1, s, s))
    }

    // Adds a 0.3 skip from entry state 1 straight to exit state nStates+2, in sp only.
    f.println("AT 1 " + (nStates + 2) + " 0.3 {sp.transP}")
  }

  /**
   * Every match of silphone, including the name after ~h, becomes sp.
   */
  def modify(sil: String) = sil.replaceAll(silphone, "sp")
}
