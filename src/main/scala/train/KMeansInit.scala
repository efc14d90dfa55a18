/*
 * Builds initial per-phone HMMs by running HTK's HInit as one queued job per target phone, then
 * merges the per-phone outputs. doInit writes the label file, queues every job and runs the queue.
 * replicate then splits each file named fn(phone) into a shared macros header and a combined
 * hmmdefs body, so those files must exist before it is called.
 */
package train

import Utils._
import fe._

case class KMeansInit(@arg(name = "nstates", help = "Number of states to generate in the grammar file per phone. This can be a single integer if all phones are the same or a comma-separated"+
                 "list of 'phone = N' pairs (use 'default = N' for unspecified phones)") var nstates : String = "3",
                  @arg(name = "use-dictionary", help = "If available, use the dictionary to translate words in the transcript to phones") var useDictionary : Boolean = false,
                  @arg(name = "feature-type", help = "HTK Feature type for this model") var featureType : String = "USER_Z",
                  @arg(name = "outdir", help = "Specifies an output directory for storing models and decoding results") var outdir : String = "models")
                 (implicit val log : Log, val tmpdir : Arg[String], val Qfactory : JobQFactory)
extends InitModel {
  def doInit(q : JobQ, meta : FEInfo): Unit = {
    // Each HInit command reads this MLF through -I, so it is written before any job is queued.
    writeMLF(q, meta, fn("mlf"))
    meta.targetmodels.foreach {
      (ph:String) => {
        // With -l and -o both set to ph, HInit trains only on segments labelled with that phone
        // and names the output model after it, starting from the proto file.
        q.add(jobName+"-"+ph,
          """%s -T 1 -v 0.01 -S %s -I %s -M %s -l %s -o %s %s""".format(exe("HInit"), fn("scp"), fn("mlf"), dir(), ph, ph, fn("proto")))
      }
    }
    // All jobs are added before the queue runs.
    q.run()
  }

  // The first three lines of a per-phone model form the shared macros header;
  // the remaining lines of every phone model are concatenated into hmmdefs.
  def replicate(meta : FEInfo) {
    val m = outStream("init/macros")
    // head throws if there are no target models, and the header is taken from the first phone's
    // file only.
    new FileLines(fn(meta.targetmodels().head)).take(3).foreach(m.println(_))
    m.close()
    val h = outStream("init/hmmdefs")
    meta.targetmodels().foreach {
      (phone:String) => {
        // Dropping each file's three header lines keeps a single copy of the header, in macros.
        new FileLines(fn(phone)).drop(3).foreach(h.println(_))
      }
    }
    h.close()
  }
}
