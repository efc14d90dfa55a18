/*
 * Prepares and runs neural-network acoustic training with the QuickNet tools. process merges the
 * segmented feature files and builds per-frame hard targets by piping "uid frame label" lines into
 * ilab_create. From the label indices and durations that step returns, it writes a dictionary, two
 * hybrid grammars and a label map. It then queues one job that converts the training segments to a
 * pfile and runs the command string built by nntrain. The same segFilter selects utterances for
 * both the target file and the segment list, so utterance ids match in both, and parseNStates runs
 * before generateHybrid reads nstates.
 */
package train

import java.io.PrintStream

import scala.collection.mutable.HashMap
import scala.io.Source

import Utils.Arg
import Utils.JobQ
import Utils.JobQFactory
import Utils.Log
import Utils.arg
import Utils.sprintf
import corpus.Arc
import corpus.phonesOnly
import corpus.statesOnly
import fe.FEInfo
import fe.NNSupport
import fe.Segment
import fe.SegmentedFeatureFile

/**
 * Neural network training module (QuickNet).
 */
case class NNTrain(@arg(name="model-prefix", help="Prefix for model output files")
                   var modelPrefix: String = "",
                 
                   @arg(name="stride", help="During training, progress through utterances "+
                                            "with this skip increment")
                   var stride: Int = 1,
                   
                   @arg(name="cv-size", help="Percentage (0.0 - 100.0) of training data to use for cross-validation")
                   var cvSize: Float = 0f,
                   
                   @arg(name="cache-size", help="Frame cache during training")
                   var cacheSize: Int = 1400000,
                   
                   @arg(name="lm", help="Adds a default LM for decoding to the generated grammar file")
                   var lm: String = "",
                   
                   @arg(name="target", help="Train to this kind of target (must be phone or state)")
                   var target: String = "phone",
                   
                   @arg(name="nstates", help="Number of states to generate in the grammar file per phone. " +
                                             "This can be a single integer if all phones are the same or a comma-separated" +
                                             "list of 'phone = N' pairs (use 'default = N' for unspecified phones)")
                   var nstates: String = "3",
                   
                   @arg(name = "n-hidden", help = "Number of hidden nodes")
                   var nHidden: String = "2500,2500",
                   
                   @arg(name = "out-type", help = "Output type (one of sigmoid, sigmoidx, tanh, softmax)")
                   var outType: String = "softmax",

                   @arg(name = "n-output", help = "Number of outputs for the MLP")
                   var nOutput: Int = 50,

                   @arg(name = "frame-window", help = "Window of frames for MLP input")
                   var frameWindow: Int = 9,
                   
                   @arg(name="threads", help="Number of threads to use for MLP computation")
                   var threads: Int = 4,

                   @arg(name="bunch-size", help="Size of bunches for MLP computation")
                   var bunchSize: Int = 128,

                   @arg(name="ignore", help="Ignore these targets during training")
                   var ignore: Set[String] = Set("unk"),
                   
                   @arg(name = "outdir", help = "Specifies an output directory for storing models and decoding results")
                   var outdir: String = "models")
                   (implicit val log: Log, val tmpdir: Arg[String], val Qfactory: JobQFactory) 
                   extends Trainer with NNSupport[FEInfo] with OutputStage with StateParser {
  var mlp: String = null
  var outputFn: String = null
  var transform: String = null

  /**
   * Arc predicates keyed by the target option; a target other than "phone" or "state" makes
   * targetType(target) throw NoSuchElementException.
   */
  val targetType: collection.mutable.Map[String, Arc => Boolean] =
    collection.mutable.Map("phone" -> { (a: Arc) => phonesOnly(a) }, "state" -> { (a: Arc) => statesOnly(a) })
  
  /** How much to pad either side of an utterance with 'sil' */
  def pad = frameWindow / 2
  
  /** Time-to-index conversion */
  def fi(time: Float, fps: Float) = math.round(time * fps)
  
  /**
   * True only when the utterance has no target event labelled with an ignored word, so one "unk"
   * event drops the whole utterance from both training and targets.
   */
  def segFilter(mlf: corpus.Transcript, u: Segment) = mlf(u.name).events(targetType(target))
                                          .filter { x => ignore(x.word) }.length == 0
  
  /**
   * Builds the qnmultitrn command line; the input layer is nIn * frameWindow wide (39 features
   * with a 9-frame window give 351), and nOut comes from the label count rather than the n-output
   * option.
   */
  def nntrain(in: String, ilabfn: String, out: String, log: String, nIn: Int, nOut: Int, nUtts: Int) = {
    // With nUtts 1000 and cvSize 10, 999 * 0.9 = 899.1 truncates to 899, so training uses
    // sentences 0..899 (every stride-th) and cross-validation 900..999.
    val tend = ((nUtts-1) * (1 - cvSize / 100f)).toInt
    // With no cross-validation share, the cv range becomes 0..nUtts-1, the whole training set.
    val cvstart = if (cvSize == 0) 0 else tend+1
    sprintf("%s ftr1_file=%s ftr1_format=pfile ftr1_delta_order=0 ftr1_window_len=%s ftr1_ftr_count=%s window_extent=%s mlp_size=%s,%s,%s mlp_output_type=%s mlp_threads=%s mlp_bunch_size=%s use_fe=true use_pp=true use_blas=true verbose=1 hardtarget_file=%s hardtarget_format=ilab hardtarget_window_offset=%s out_weight_file=%s train_sent_range=0:%s:%s cv_sent_range=%s:%s train_cache_frames=%s log_weight_file=%s",
        exe("qnmultitrn"), in, frameWindow, nIn, frameWindow, nIn * frameWindow, nHidden, nOut, outType, threads, bunchSize, ilabfn, pad, out, stride, tend, cvstart, nUtts-1, cacheSize, log
    )
  }
  
  /**
   * Generate target file for QuickNet. The 'in' parameter should be in the same order as in the audio file.
   * 
   * @return a map from utterance names to qn-train utterance ids, a map from labels to label indices in the ilab file
   *         and a map from labels to their total duration.
   */
  def ilab(in: Iterable[SegmentedFeatureFile], mlf: corpus.Transcript, ilabfn: String, frate: Float)
      : (collection.mutable.Map[String,Int], collection.mutable.Map[String,Int], collection.mutable.Map[String,Float]) = {
    val a = Array(exe("ilab_create"), "-i", "-", "-o", ilabfn)
    val p = new ProcessBuilder(a: _*)
    // Merging stderr into stdout lets the single read loop after writing collect all of the tool's
    // messages.
    p.redirectErrorStream(true)
    val proc = p.start()
    val out = new PrintStream(proc.getOutputStream, true, "UTF8")
    
    val utterances = new HashMap[String,Int]
    // Label indices follow descending string order of the non-ignored phones. Later lookups of
    // "sil" throw if "sil" is not one of them.
    val labels = HashMap((mlf.phones -- ignore).toList.sortWith(_>_).zipWithIndex : _*)
    log("INFO", "MLP training targets = %s", mlf.phones -- ignore)
    // The default of 0 lets "+=" start a total for a label it has not seen yet.
    val lcounts = new HashMap[String, Float] { override def default(key: String) = 0f }
    
    var uid = 0
    for (sf <- in) {
      for (utt <- sf.segments.filter(segFilter(mlf,_))) {
        var f = 0 // frame index for this utterance
        // Frames the feature file holds for this utterance, including the sil padding that lets a
        // frame window centre on the first and last real frames.
        val expectedLen = sf.idx(utt.end, frate) - sf.idx(utt.start, frate) + (pad * 2)
        utterances += (utt.name -> uid)
        
        // Leading padding is always exactly pad frames of sil.
        for (_ <- 0 until pad) {
          out.println(uid + " " + f + " " + labels("sil"))
          f += 1
        }
        
        for (ev <- mlf(utt.name).events(targetType(target))) {
          lcounts(ev.word) += (ev.end-ev.start) 
          // Event times become frame indices by rounding, e.g. 1.234 s at 100 fps is frame 123, so
          // adjacent events share boundaries without gaps.
          for (_ <- fi(ev.start,frate) until fi(ev.end,frate)) {
            out.println(uid + " " + f + " " + labels(ev.word))
            f += 1
          }
        }
        
        // Whatever frames remain up to expectedLen are filled with sil; if lim is zero or
        // negative, no frames are added.
        val lim = expectedLen - f
        for (_ <- 0 until lim) {
          out.println(uid + " " + f + " " + labels("sil"))
          f += 1
        }
        
        // Trailing padding must be pad-1 give or take one. With frameWindow 9, pad is 4, so lim
        // may be 2, 3 or 4, and anything else aborts.
        assert(math.abs(lim - (pad-1)) <= 1, "Expected end pad ("+expectedLen+") and actual padding ("+lim+") off by more than one!")
        
        if (math.abs(lim - (pad-1)) == 1) {
          log("INFO", "WARNING: utterance length is off by one (OK if this is an HTK-generated alignment)")
        }

        // Padding is counted in seconds, like event durations. With pad 4 at 100 fps, each
        // utterance adds 0.08 to sil.
        lcounts("sil") += (pad * 2f) / frate
        
        uid += 1
      }
    }
    // Closing stdin gives ilab_create end of input so it can finish; its output is read only after
    // that, before waiting for it to exit.
    out.close()
    
    Source.fromInputStream(proc.getInputStream).getLines foreach { log("ILAB", _) }
    proc.waitFor()
    
    (utterances, labels, lcounts)
  }
  
  /**
   * Writes a hybrid grammar in which every state of a phone points at that phone's MLP output
   * index. It closes f when done.
   */
  def generateHybrid(f: PrintStream, labmap: collection.mutable.Map[String,Int], lcounts: collection.mutable.Map[String,Float], dictfn: String, net: String = null, stayP: Float = 0.5f) {
    f.println("Grammar hybrid")
    f.println("StartWord <s>")
    f.println("EndWord </s>")
    f.println("Dictionary " + dictfn)
    if (net ne null) f.println("Network " + net)
    
    // Total duration over all labels, used to turn each label's duration into a prior.
    val sum = lcounts.foldLeft(0f) { case (a,b) => a+b._2 }
    
    // Models come out in hash-map order, not index order; the Index line keeps the link to the MLP
    // output.
    for ((ph, idx) <- labmap) {
      f.println()
      f.println("########################################################")
      f.println("# Model: " + ph)
      f.println("########################################################")
      f.println("Model " + ph)
    
      for (s <- 0 until nstates(ph)) {
        f.println("HybridState " + ph + "-" + s)
        // The phone's share of total duration, split evenly over its states. A label with no
        // recorded duration gets the map's default, giving prior 0.
        f.println("\tPrior " + lcounts(ph) / sum / nstates(ph))
        f.println("\tIndex " + idx)
        f.println("EndState " + ph + "-" + s)
      }
      
      f.println("Trans")
      for (c <- 0 until nstates(ph)) {
        // Each row is left-to-right: stayP on the diagonal, 1-stayP to the next state, and the
        // remainder as the exit probability in a final column. With 3 states and stayP 0.5, only
        // the last row exits, with 0.5.
        var exitP = 1f
        f.print("\t")
        for (d <- 0 until nstates(ph)) {
          var p = 0f
          if (c == d) p = stayP
          else if (c == d-1) p = 1f - stayP
          f.print(" " + p)

          exitP -= p
        }
        f.println(" " + exitP)
      }
    }
    
    f.close
  }
  
  override def process(q: JobQ, aggregate: Vector[Iterable[SegmentedFeatureFile]], meta: FEInfo): FEInfo = {
    // reduceLeft throws if aggregate is empty; otherwise the sources are concatenated in order,
    // which fixes the utterance ids.
    val in = aggregate.reduceLeft(_ ++ _)
    // Must run before generateHybrid, which reads nstates for each phone.
    parseNStates
    val (uttmap, labmap, lcounts) = ilab(in, meta.transcript, fn("ilab"), meta.frate)
    
    // Each label is its own one-phone word; the sentence start and end words both map to sil.
    withOutStream(modelPrefix + "phones.dict") { f =>
      for (l <- labmap.keys) f.println(l + " " + l)
      f.println("<s> sil")
      f.println("</s> sil")
    }
    
    withOutStream(modelPrefix + "grammar") { f =>
      // Only the decoding grammar gets the LM network line. The alignment grammar below is
      // otherwise identical.
      generateHybrid(f, labmap, lcounts, out(modelPrefix + "phones.dict"), if (lm != "") lm else null)
    }
    
    withOutStream(modelPrefix + "grammar.align") { f =>
      generateHybrid(f, labmap, lcounts, out(modelPrefix + "phones.dict"), null)
    }
    
    // Uses the same filter as ilab, so the segment list has the same utterances in the same order
    // as the target uids.
    writeSegmentList("train", in, getPrintStream(_), meta.frate, segFilter(meta.transcript, _))
    
    withOutStream(modelPrefix + "label-map") { f => for ((k,v) <- labmap) f.println(k + " " + v) }

    // The pfile conversion and training run as one queued job; the output size is the number of
    // labels and the sentence count is the number of kept utterances.
    q.add(jobName, htkSegments2pfile(fn("train"), fn("train.pfile")), nntrain(fn("train.pfile"), fn("ilab"), out(modelPrefix + "nn-weights"), fn("log%p.weights"), meta.nfeat, labmap.size, uttmap.size))
    q.run
    
    meta
  }
}
