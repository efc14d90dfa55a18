/*
 * Exports a trained model into a target directory. A queued HHEd job binarizes the model, and the
 * queue is run before the checkpointed step that copies the HMM list and any trees, saves the
 * model, and writes the dictionaries.
 */
package train

import Utils._
import org.apache.commons.io.FileUtils
import fe.FEInfo
import fe.SegmentedFeatureFile

case class SyncModels(
  @arg(name="target", help="Target directory for output of model components")
  var target: String = "",

  @arg(name="write-phone-dictionary", help="Write out a dictionary for each target model name in the dictionary")
  var writePhoneDictionary: Boolean = true,

  @arg(name="outdir", help="Specifies an output directory for storing models and decoding results")
  var outdir: String = "models"
  
)(implicit val log: Log, val tmpdir: Arg[String], val Qfactory: JobQFactory) extends Trainer with OutputStage {

  def process(q: JobQ, aggregate: Vector[Iterable[SegmentedFeatureFile]], meta: FEInfo) = {
    
    assert(target != "", "A target directory must be specified")
    out(target).mkdirs()

    // The platform null device ("NUL" on win32, otherwise "/dev/null") is passed to binarize, so
    // HHEd gets an empty edit script.
    q.add(jobName, meta.model
      .binarize(exe("HHEd"), if(driver.arch == "win32") "NUL" else "/dev/null", out(target)))
    q.run()

    q.checkpoint(jobName+"-save-models", 0) {
      FileUtils.copyFile(s2f(meta.hmmlist), out(target/Model.HMMS), true)
      if(meta.model.sctrees != null) 
        FileUtils.copyFile(s2f(meta.model.sctrees), out(target/"sc.trees"), true)
      meta.model.save(out(target))

      if(meta.dictionary != null) {
        meta.dictionary.write(out(target/"dict"))
        // same dictionary with the short-pause model dropped from each pronunciation
        meta.dictionary.write(out(target/"dict-wo-sp"), _ filter (_ != "sp"))
      }

      if(writePhoneDictionary) {
        withOutStream(target/"dict.phones") { f => 
          withOutStream(target/"dict.phones+sp") { fsp => 
            meta.targetmodels foreach { t => 
              // The "sp" model gets no line in dict.phones, but dict.phones+sp keeps every model,
              // "sp" included, and follows each one with sp.
              if(t != "sp")
                f.println(t + " " + t)
              fsp.println(t + " " + t + " sp")
            }
            // Both phone dictionaries end by mapping the sentence start and end markers to sil.
            f.println("<s> sil"); fsp.println("<s> sil")
            f.println("</s> sil"); fsp.println("</s> sil")
          }
        }
      }        
    }

    // The same metadata is returned, so later stages keep working from it.
    meta
  }
}
