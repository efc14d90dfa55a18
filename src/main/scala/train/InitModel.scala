package train

import fe.{SegmentedFeatureFile, FEInfo}
import decode.SCPWriter

import Utils._

abstract class InitModel extends Trainer
                         with OutputStage
                         with SCPWriter
                         with StateParser
                         with MLFWriter {
  def featureType: String
  def doInit(q: JobQ, meta: FEInfo)
  def replicate(meta: FEInfo)

  def protoHMM(f: java.io.PrintStream, name: String, meta: FEInfo) {
    f.println("~h \"" + name + "\"")
    // The count adds a non-emitting entry and exit state around the emitting states, which are
    // numbered 2 to nstates()+1.
    f.println("<BeginHMM> <NumStates> " + (nstates() + 2))
    (2 until (2 + nstates())) foreach { c =>
      f.println("  <State> " + c)
      f.println("     <Mean> " + meta.nfeat); f.println("       " + Array.fill(meta.nfeat)(0.0f).mkString(" "))
      f.println("     <Variance> " + meta.nfeat); f.println("       " + Array.fill(meta.nfeat)(1.0f).mkString(" "))
    }
    // Transition matrix: entry state goes to the first emitting state, each emitting
    // state stays with 0.6 or moves on with 0.4, the exit state has no transitions.
    f.println("  <TransP> " + (nstates() + 2))
    f.println("    " + (0 until (nstates() + 2)).map( {case 1 => 1.0f; case _ => 0.0f}).mkString(" "))
    1 to nstates() foreach { s =>
      // With nstates()=3 the matrix is 5x5, and row 3 puts 0.4 in column 4, the exit state.
      f.println("    " + (0 until (nstates() + 2)).map( {case x if x == s => 0.6f; case x if x == (s+1) => 0.4f; case _ => 0.0f}).mkString(" "))
    }
    f.println("    " + Array.fill(nstates() + 2)(0.0f).mkString(" "))
    f.println("<EndHMM>")
  }

  def process(q: JobQ, aggregate: Vector[Iterable[SegmentedFeatureFile]], meta: FEInfo): FEInfo = {
    // Create output directory
    s2f(out("init")).mkdirs()

    // Must run before any nstates() call here, since protoHMM, the model list and Model all size
    // themselves from it.
    parseNStates

    // reduceLeft throws on an empty aggregate, so at least one feature source is required.
    val in = aggregate reduceLeft ( _ ++ _ )
    q.checkpoint(jobName + "-write-scp", 0) {
      writeSCP(fn("scp"), in, meta)
    }

    // Written once per tmpdir: FlatStart's HCompV job replaces it in place, and a rerun skips that job.
    q.checkpoint(jobName + "-write-proto", 0) {
      withPrintStream("proto") { proto =>
        // Create prototype configuration file
        proto.println("~o <VecSize> %d <%s>".format(meta.nfeat, featureType))
        protoHMM(proto, "proto", meta)
      }
    }

    // Checked before doInit, whose jobs read the transcript.
    assert(meta.train411 != null, "ERROR: Cannot initialize HMM models without dictionary or transcript!")

    doInit(q, meta)

    // Create list of models to train
    withOutStream(s2path("init") / "phones.lst") { p =>
      meta.targetmodels foreach { phone => p.println(phone) }
    }

    replicate(meta)

    val hmmdefs = out(s2path("init") / "hmmdefs")
    val macros = out(s2path("init") / "macros")
    val phones = out(s2path("init") / "phones.lst")
    val model = Model(hmmdefs, macros, phones, numStates=nstates())
    meta.copy(model = model)
  }
}
