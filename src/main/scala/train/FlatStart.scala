/*
 * Builds the starting models for training: doInit queues one HCompV job over the scp list and
 * proto file, then runs the queue. replicate reads the proto, plus vFloors if that file exists,
 * and writes init/macros (the proto's first three lines plus the floors) and init/hmmdefs (one
 * renamed copy of the proto body per target model).
 */
package train

import Utils._
import fe._

case class FlatStart(
  @arg(name="nstates", help="Number of states to generate in the grammar file per phone. This can be a single integer if all phones are the same or a comma-separatedlist of 'phone = N' pairs (use 'default = N' for unspecified phones)") var nstates: String = "3",
  @arg(name="use-dictionary", help="If available, use the dictionary to translate words in the transcript to phones") var useDictionary: Boolean = false,
  @arg(name="feature-type", help="HTK Feature type for this model") var featureType: String = "USER_Z",
  @arg(name="outdir", help="Specifies an output directory for storing models and decoding results") override var outdir: String = "models")(implicit val log: Log, val tmpdir: Arg[String], val Qfactory: JobQFactory) extends InitModel {
  
  def doInit(q: JobQ, meta: FEInfo) {
    // In HTK, -f 0.01 sets variance floors at 0.01 times the global variance, and -m also updates
    // the means.
    q.add(jobName, "%s -f 0.01 -m -S %s -M %s %s".format(exe("HCompV"),fn("scp"),dir(),fn("proto")))
    q.run
  }
  
  def replicate(meta: FEInfo) {
    
    val proto = new FileLines(fn("proto"))
    // With no vFloors file, the list is empty and macros holds only the three header lines.
    val vFloors = if ((s2f(fn("vFloors"))).existe) new FileLines(fn("vFloors")) else Nil
    
    // macros: the proto header followed by the variance floors, if any
    val m = outStream("init/macros")
    proto.take(3).foreach{ l => m.println(l) }
    vFloors.foreach{ l => m.println(l) }
    m.close
    
    // hmmdefs: one copy of the proto body per target model, renamed after it
    val h = outStream("init/hmmdefs")
    val template = proto.drop(3)
    for (phone <- meta.targetmodels) {
      // replaceAll treats "proto" as a regex and renames every match on the first body line, so
      // for phone "aa", ~h "proto" becomes ~h "aa".
      h.println(template.head.replaceAll("proto", phone))
      template.drop(1).foreach{ l => h.println(l) }
    }
    h.close
  }

}
