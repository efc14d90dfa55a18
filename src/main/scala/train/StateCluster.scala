/*
 * Builds state-tied context-dependent models. It writes a list of context-dependent phone names
 * and an HHEd edit script holding context questions and one tree-building command per phone state.
 * It then queues and runs a single HHEd job, and returns a copy of the feature metadata that
 * points at the clustered model files. process reads the phone attributes and question spec before
 * it writes either file.
 */
package train

import Utils._
import fe._
import java.io._

case class StateCluster(
  @arg(name="stage", help="Name to assign output models")
  var stage:String = "1gspa-sctm",

  @arg(name="phone-attributes", help="PATTR file for question generation (REQUIRED)")
  var phoneAttributes:String = "",
  @arg(name="question-spec", help="Question specification file (REQUIRED)")
  var questionSpec:String = "",
  @arg(name="like-threshold", help="Likelihood threshold to use during clustering")
  var likeThreshold:Float = 350.0f,
  @arg(name="occ-threshold", help="State occupancy threshold to use during clustering")
  var occThreshold:Float = 100.0f,
  @arg(name="rc-expand", help="Expand right contexts for all phones")
  var rcExpand:Boolean = true,
  @arg(name="lc-expand", help="Expand left  contexts for all phones")
  var lcExpand:Boolean = true,

  @arg(name="outdir", help="Specifies an output directory for storing models and decoding results")
  var outdir:String = "models"
)(implicit val log:Log, val tmpdir:Arg[String], val Qfactory:JobQFactory) extends Trainer
    with OutputStage with decode.SCPWriter with CDMaker with QSpecParser {

  // optional left context, base phone, optional right context
  val CDPhone = "^(.+-)?([^+]+)(\\+.*)?$".r

  /**
   * Triphones are used when both sides expand and biphones when only one side does; with neither,
   * the assert trips.
   */
  def cdlist = {
    if (rcExpand && lcExpand) {
      "triphones.lst"
    } else if (!rcExpand && !lcExpand) {
      assert(false, "Dude, you want me to make CD models without expanding left or right contexts!")
      ""
    } else {
      "biphones.lst"
    }
  }

  def writeCluster(f:PrintStream, numStates:Int, cdlist:String, stats:String) {
    // Every path written into the script has its backslashes turned into forward slashes.
    f.println("RO "+occThreshold+" "+(stats.replace("\\", "/")))
    // Each context side gets one NonBoundary question, built by passing "*" to its constructor.
    for((c, constr) <- lr) {
      f.println("QS \"%s-NonBoundary\" { %s }" % Seq(c, constr("*")))
    }
    for(ph <- phones) {
      for((c, constr) <- lr) {
        f.println("QS \"%s-%s\" { %s }" % Seq(c, ph, constr(ph)))
      }
    }
    for((cname, pc) <- classes) {
      for((c, constr) <- lr) {
        f.println("QS \"%s-%s\" { %s }" % Seq(c, cname, pc.map(constr).mkString(",")))
      }
    }
    f.println("TR 2")
    // States run from 2 to numStates+1, so numStates 3 gives states 2, 3 and 4, each with its own
    // TB line over all of that phone's context-dependent models.
    for(ph <- phones; s <- 2 until numStates+2) {
      f.println("TB %f \"%s_state_%d\" { (%s).state[%d] }" % Seq(likeThreshold, ph, s, cdmodels(ph).mkString(","), s))
    }
    // AU adds the models named in the context list, CO writes the compacted model list, and ST
    // saves the trees; process later points the metadata at these outputs.
    f.println("AU \"%s\"" % Seq(cdlist.replace("\\", "/")))
    f.println("CO \"%s\"" % Seq(fn("sc-triphones+sp.lst").replace("\\", "/")))
    f.println("ST \"%s\"" % Seq(fn("sc.trees").replace("\\", "/")))
  }

  def process(q:JobQ, aggregate:Vector[Iterable[SegmentedFeatureFile]], meta:FEInfo) = {
    val oname = out(stage/"init")
    oname.mkdirs

    readPATTR(phoneAttributes)
    readQS(questionSpec)

    withPrintStream(cdlist) { p =>
      val phonesWithSP = collection.mutable.Set[String]()
      // The regex keeps only the base phone, so "a-b+c" yields "b". The set drops duplicates, and
      // lines that do not match are skipped.
      FileLines(meta.hmmlist).foreach {
        case CDPhone(_, ph, _) => phonesWithSP += ph
        case _ =>
      }
      
      for (ph <- phonesWithSP) {
        p.println(ph)
      }
      // Every ordered phone pair is written, so 40 phones give 1600 left-context lines.
      if (lcExpand) {
        for(ph <- phones; ph2 <- phones) {
          p.println(ph+"-"+ph2)
        }
      }
      if (rcExpand) {
        for(ph <- phones; ph2 <- phones) {
          p.println(ph+"+"+ph2)
        }
      }
      if (rcExpand && lcExpand) {
        for(ph <- phones; ph2 <- phones; ph3 <- phones) {
          p.println(ph+"-"+ph2+"+"+ph3)
        }
      }
    }

    withPrintStream("state-cluster.hed") { p =>
      writeCluster(p, meta.model.nstates, fn(cdlist), meta.model.stats)
    }
    // The job must be added before q.run executes the queue.
    q.add(jobName, "%s %s -M %s %s %s" % Seq(exe("HHEd"), meta.model.toHTK, oname, fn("state-cluster.hed"), meta.hmmlist))
    q.run

    // point the model at the clustered outputs
    meta.copy(model=meta.model.copy(hmmdefs=s2path(oname)/"hmmdefs",
                                     macros=s2path(oname)/"macros",
                                     hmmlist=fn("sc-triphones+sp.lst"),
                                     sctrees=fn("sc.trees")))
  }
}
