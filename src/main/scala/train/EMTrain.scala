/*
 * Trains a model iteratively: it writes a transcript file and one feature list per partition of
 * the segmented features, then for each iteration queues one E job per partition, runs the queue
 * and syncs the results into a new model. The FEInfo carrying that model is passed into the next
 * iteration and returned at the end.
 */
package train

import Utils._
import fe._
import decode._

object EMTrain {
  def apply(stage:String, 
            iterations:Int = 5, 
            useDictionary:Boolean = false,
            outdir:String = "models")
           (implicit log:Log, tmpdir:Arg[String], Qfactory:JobQFactory) = 
    new EMTrain(stage, iterations, useDictionary, outdir)
}

class EMTrain(@arg(name = "stage", help = "Training Stage name")
              var stage: String = "si",
              @arg(name = "iterations", help = "Number of EM Iterations to train")
              var iterations: Int = 5,
              @arg(name = "use-dictionary", help = "If available, use the dictionary to translate words in the transcript to phones")
              override var useDictionary: Boolean = false,
              @arg(name = "outdir", help = "Specifies an output directory for storing models and decoding results")
              override var outdir: String = "models")
             (implicit val log:Log, val tmpdir:Arg[String], val Qfactory:JobQFactory)
extends Trainer with OutputStage with SCPWriter with EM with MLFWriter {
    override def process(q: JobQ, aggregate: Vector[Iterable[SegmentedFeatureFile]], meta: FEInfo) = {
      writeMLF(q, meta, fn("mlf"))
      iterate(q, stage, fn("mlf"), aggregate, meta)
    }

    def iterate(que: JobQ, stage: String, transfn: String, 
        aggregate: Vector[Iterable[SegmentedFeatureFile]], meta: FEInfo): FEInfo= {
      var rmeta = meta
      def namer(i: Int) = s"${this.jobName}-${stage}-iter-${i}"
      def fname(i: Int) = s2path(s2path(this.dir) / stage) / i
      // The lists are written once under a named checkpoint; every iteration reuses the file p.scp
      // for partition p.
      que.checkpoint(s"${jobName}-${stage}-write-scp", 0){
        for (p <- 0 until aggregate.length) {
          writeSCP(fn(s"${p}.scp"), aggregate(p), rmeta)
        }
      }

      // Iterations are numbered from 1; with zero iterations the input meta is returned unchanged.
      for (i <- 1 to this.iterations) {
        fname(i).mkdirs()

        for (p <- 0 until aggregate.length) {
          que.add(s"${namer(i)}-part-${p}", E(fname(i), p, fn(s"${p}.scp"), transfn, rmeta))
        }

        // The queue runs before sync so that every partition job of this iteration has executed.
        que.run()
        // Re-estimated model of this iteration feeds the next one
        val model = sync(namer(i), fname(i), s2path(stage) / i, rmeta, que, aggregate.length)
        // copy replaces only the model and keeps the other FEInfo fields.
        rmeta = rmeta.copy(model = model)
      }
      rmeta
    }
}
