/*
 * Derives an sp model from a silence model: modify copies the first silence state into a
 * three-state definition, and tie ties sp's state to the silence model's centre state.
 */
package train
import Utils._

case class OneStateSP
(
    @arg(name = "silphone", help = "Specifies the silence phone to create SP from")
    var silphone: String = "sil",
    
    @arg(name = "stage", help = "Name to assign output models")
    var stage: String = "1gsp",
    
    @arg(name = "outdir", help = "Specifies an output directory for storing models and decoding results")
    var outdir: String = "models"
)
(implicit val log: Log, implicit val tmpdir: Arg[String], implicit val Qfactory: JobQFactory)
extends CreateSP
{
   val StateFinder = """(?msi)^.*(<STATE>\s*\d+\s+.*?)<(STATE|TRANSP)>.*$""".r
   
   def tie(f: java.io.PrintStream, nStates : Int) = {
      // Integer division already truncates, so 5 states give centre 2.
      val center = scala.math.round(nStates / 2)
      f.println("TI silst {" + params("silphone") + ".state[" + center + "],sp.state[2]}")
   }
   
   /* create a one-state SP model from a state of the silence model */
   def modify(sil: String) : String = {
      // Throws MatchError unless a STATE block is followed by another STATE or TRANSP tag.
      val StateFinder(state, next) = sil
      // Row one sends 0.3 straight to the exit, so sp can be skipped entirely.
      return "~h \"sp\"\n<BEGINHMM>\n<NUMSTATES> 3\n" + state.replaceFirst("<STATE>\\s*\\d+", "<STATE> 2") + "\n" + 
             "<TRANSP> 3\n" + 
             "  0.0 0.7 0.3\n" +
             "  0.0 0.8 0.2\n" +
             "  0.0 0.0 0.0\n" +
             "<EndHMM>"
   }
}
