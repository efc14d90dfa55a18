/*
 * Turns aligned transcripts into per-frame integer training targets for an MLP, plus the
 * dictionary, label map and hybrid grammar files used to decode with it. process merges the
 * incoming feature files, parses state counts and calls ilab. ilab picks the label set (phone,
 * state or clustered state), writes one binary label file per kept utterance with frameWindow/2
 * silence frames at each end, and returns label indices and per-label durations. Those results
 * feed phones.dict, label-map and generateHybrid, which writes left-to-right models whose priors
 * come from the durations.
 */
package train

import Utils._
import fe._
import scala.collection.mutable.{HashMap => MMap}
import corpus._
import decode.SCPWriter
import java.io.{PrintStream, DataOutputStream, FileOutputStream}

case class TheanoSetup(@arg(name="target", help="Train to this kind of target (must be phone, state, clusters)")
                       var target : String = "phone",
                       @arg(name="nstates", help="Number of states to generate in the grammar file per phone. " +
                         "This can be a single integer if all phones are the same or a comma-separated" +
                         "list of 'phone = N' pairs (use 'default = N' for unspecified phones)")
                       var nstates : String = "3",
                       @arg(name="frame-window", help="Window of frames for MLP input")
                       var frameWindow : Int = 9,
                       @arg(name="lm", help="Adds a default LM for decoding to the generated grammar file")
                       var lm : String = "",
                       @arg(name="tag", help="Name of output directory for labels and feats")
                       var tag : String = "Theano",
                       @arg(name="outdir", help="Specifies an output directory for storing models " +
                         "and decoding results")
                       var outdir : String = "models",
                       @arg(name="generateLabelMap", help="If true, generate label-map and phones.dict")
                       var generateLabelMap : Boolean = true,
                       @arg(name="label-map", help="If generateLabelMap==false, need to give already-made labelMap")
                       var labelMap : String = "models/label-map",
                       @arg(name="generateGrammar", help="If true, generate new grammar file")
                       var generateGrammar : Boolean = true,
                       @arg(name="ignore", help="Ignore these targets during training")
                       var ignore : Set[String] = Set("unk", "unk[2]", "unk[3]", "unk[4]"),
                       @arg(name="phone-attributes", help="PATTR file for question generation (REQUIRED)")
                       var phoneAttributes : String = "",
                       @arg(name="question-spec", help="Question specification file (REQUIRED)")
                       var questionSpec : String = "",
                       @arg(name="sctrees", help="sctrees file (metadata used if not specified)")
                       var sctrees : String = "")(implicit val log : Log,
                                                  val tmpdir : Arg[String], val Qfactory : JobQFactory) extends Trainer
with OutputStage with StateParser with ClusterParser with SCPWriter {

  // Option combinations are checked once, at construction, so a bad setup fails before any files
  // are written.
  if (!generateLabelMap)
    assert (labelMap.existe,
      "Error: generateLabelMap==false, but invalid labelMap %s specified!" % labelMap)
  if (!generateGrammar)
    assert (out("phones.dict").existe || generateLabelMap,
      "Error: generateGrammar==False, but phones.dict does not exist and won't be created!")
  assert (target == "phone" || target == "state" || target == "cluster",
    "Unknown target specified: %s" % target)

  /**
   * Chooses which transcript arcs give the targets; the state and cluster entries use the same
   * filter.
   */
  val targetType = collection.mutable.Map("phone" -> ((a : Arc) => phonesOnly(a)),
    "state" -> ((a : Arc) => statesOnly(a)),
    "cluster" -> ((a : Arc) => statesOnly(a))) // cluster and state targets differ only in ilab

  // left context, centre phone, right context and state index of a context-dependent state label
  val CDPhoneState = "^(.+-)?([^+]+)(\\+[^\\[]+)?\\[(\\d+)\\]$".r

  /**
   * Keeps the last path component, so "a/b/utt1" gives "utt1".
   */
  def basename(s : String) = s.split("/").last
  /**
   * Half the MLP window, rounded down: a frameWindow of 9 gives 4 padding frames at each utterance
   * edge.
   */
  def pad = frameWindow / 2

  /**
   * Converts a time to a frame index by rounding: 0.253 at 100 fps gives 25.
   */
  def fi(time : Float, fps : Float) = math.round(time*fps)

  /**
   * True only when none of the utterance's target events is in ignore, so any utterance containing
   * such an event is skipped entirely.
   */
  def segFilter(mlf : Transcript, u : Segment) =
    mlf(u.name).events(targetType(target)).filter(x => ignore(x.word)).length == 0

  def ilab(in : Iterable[SegmentedFeatureFile], mlf : Transcript, frate : Float,
           sctrees : String) : (collection.mutable.Map[String, Int], collection.mutable.Map[String, Float]) = {

    // Cluster data must be loaded before clusters and searchTree are used below.
    if (target == "cluster") // cache cluster information
      readSctrees(phoneAttributes, questionSpec, sctrees)

    // A generated map sorts labels in descending string order before numbering, so {a, b, sil}
    // maps to sil=0, b=1, a=2.
    val labels = if (generateLabelMap) {
      if (target == "phone")
        MMap((mlf.phones -- ignore).toList.sortWith(_ > _).zipWithIndex: _*)
      else if (target == "state")
        MMap((mlf.states -- ignore).toList.sortWith(_ > _).zipWithIndex: _*)
      else
        MMap((clusters -- ignore).toList.sortWith(_ > _).zipWithIndex: _*)
    } else {
      val h = MMap[String, Int]()
      // Each label-map line is split on Unicode separators; its first token is the label and its
      // last token the index.
      new FileLines(labelMap).map(_.trim.split("\\p{Z}")).foreach { l => h(l.head) = l.last.toInt }
      h
    }

    if (target == "phone")
      log("INFO", "MLP training targets = %s", mlf.phones -- ignore)
    else if (target == "state")
      log("INFO", "MLP training targets = %s", mlf.states -- ignore)
    else
      log("INFO", "MLP training targets (first 25) = %s", (clusters -- ignore).take(25))

    // Defaults to 0 so += works on labels not seen yet; sums event durations per label.
    val lcounts = new collection.mutable.HashMap[String, Float] {
      override def default(key:String) = 0f
    }

    // Shared across all files, so searchTree runs once per distinct context-dependent label
    // string.
    var clusterCache = MMap[String, Int]()
    var theanoAnalist = MMap[String,(Int,Int,String)]()

    in.foreach { sf =>
      var prevEnd = 0
      sf.segments.filter(segFilter(mlf, _)).foreach { utt =>
        // One file per utterance, written with writeInt as big-endian 32-bit integers, one per
        // frame.
        val labelStream = new DataOutputStream(
          new FileOutputStream((dir/tag/"labels"/basename(utt.name)) + ".jess"))
        var f = 0
        // Frame count of the segment plus padding on both sides: 300 frames with a pad of 4 gives
        // 308.
        val expectedLen = sf.idx(utt.end, frate) - sf.idx(utt.start, frate) + pad * 2

        // Records start frame, end frame and source file for the analist written after the loop.
        theanoAnalist(utt.name)=(sf.idx(utt.start, frate), sf.idx(utt.end, frate),sf.fn)

        var statePads = new collection.mutable.HashMap[String,Int] {
          override def default(key : String) = 0
        }
        var clusterPads = new collection.mutable.HashMap[String,Int] {
          override def default(key : String) = 0
        }
        // The leading pad cycles through silence states; with 3 silence states and a pad of 4 it
        // writes sil[2], sil[3], sil[4], sil[2].
        for (idx <- 0 until pad) {
          if (target == "phone") labelStream.writeInt(labels("sil"))
          else if (target == "state") {
            labelStream.writeInt(labels("sil[" + (idx % nstates("sil") + 2) + "]"))
            statePads("sil[" + (idx % nstates("sil") + 2) + "]") += 1
          } else {
            val silCluster = searchTree("sil",idx % nstates("sil") + 2, "", "")
            labelStream.writeInt(labels(silCluster))
            clusterPads(silCluster) += 1
          }
          f += 1
        }

        // Events must cover the utterance in order, because frames are written sequentially with
        // no gaps filled.
        for ((ev, ix) <- mlf(utt.name).events(targetType(target)).zipWithIndex) {

          if (ix == 0 && ev.start != 0)
            log("WARN", "Initial MLF segment for %s does not start at 0!" % utt.name)

          lcounts(ev.word) += ev.end - ev.start
          // Half-open frame range: an event from 0.10 to 0.25 at 100 fps covers frames 10 through
          // 24.
          for (t <- fi(ev.start, frate) until fi(ev.end, frate)) {
            if (target == "cluster") {
              if (clusterCache.contains(ev.word))
                labelStream.writeInt(clusterCache(ev.word))
              else {
                var clusterIdx = -1
                ev.word match {
                  // The cases run from most to least specific; a bare label such as "b[2]" has no
                  // context groups and matches here.
                  case CDPhoneState(null,c,null,s2) =>
                    clusterIdx = labels(searchTree(c,s2.toInt,"",""))
                    labelStream.writeInt(clusterIdx)
                  case CDPhoneState(null,c,r,s2) =>
                    clusterIdx = labels(searchTree(c,s2.toInt,"",r.replaceAll("\\+","")))
                    labelStream.writeInt(clusterIdx)
                  case CDPhoneState(l,c,null,s2) =>
                    clusterIdx = labels(searchTree(c,s2.toInt,l.replaceAll("-",""),""))
                    labelStream.writeInt(clusterIdx)
                  // For "a-b+c[3]" the groups are "a-", "b", "+c" and "3", and the tree is
                  // searched with left a, centre b, right c, state 3.
                  case CDPhoneState(l,c,r,s2) =>
                    clusterIdx = labels(searchTree(c,s2.toInt,
                      l.replaceAll("-",""),
                      r.replaceAll("\\+","")))
                    labelStream.writeInt(clusterIdx)
                  case _ =>
                    // Any label that does not match the pattern aborts the run.
                    assert(false, "Cannot parse ev.word: %s" % ev.word)
                }
                clusterCache(ev.word)=clusterIdx }
            } else
              labelStream.writeInt(labels(ev.word))
            f += 1
          }
        }

        // Trailing pad length fills whatever the events left short of expectedLen.
        val lim = expectedLen - f

        for (idx <- 0 until lim) {
          if (target == "phone") labelStream.writeInt(labels("sil"))
          else if (target == "state") {
            labelStream.writeInt(labels("sil[" + (idx % nstates("sil") + 2) + "]"))
          } else {
            val silCluster = searchTree("sil",idx % nstates("sil") + 2, "", "")
            labelStream.writeInt(labels(silCluster))
            clusterPads(silCluster) += 1
          }
          f += 1
        }

        // The trailing pad must be within one frame of pad-1; with pad 4 and expectedLen 308, the
        // events must leave f between 304 and 306.
        assert (math.abs(lim - (pad-1)) <= 1, "Expected end pad (" + expectedLen + ") and actual padding (" +
          lim + ") off by more than one for utt " + utt.name + "!")
        if (math.abs(lim - (pad-1)) == 1)
          log("INFO","WARNING: utterance length is off by one (OK if this is an HTK-generated alignment)")
        // the assertion catches large framerate mismatches; off-by-one lengths
        // are common with HTK-generated alignments.

        if (target == "phone")
          // Adds both edge pads to the silence count, converting frames back to time with frate:
          // pad 4 at 100 fps adds 0.08.
          lcounts("sil") += pad * 2f / frate
        else
          // Only leading pads were counted per state, so they are doubled to stand for both edges.
          for (s <- 2 to (nstates("sil") + 1))
            lcounts("sil[%s]" % s) += statePads("sil[%s]" % s) * 2f / frate

        labelStream.flush()
        labelStream.close()
      }
    }

    // One line per utterance with its name, start frame, end frame and feature file; order follows
    // HashMap iteration.
    withPrint(dir/tag/"analist") { a =>
      for ((utt,(s,e,f)) <- theanoAnalist) a.println(utt + " " + s + " " + e + " " + f) }

    (labels, lcounts)
  }

  def generateHybrid(f : PrintStream, labmap : collection.mutable.Map[String,Int],
                     lcounts : collection.mutable.Map[String,Float], dictfn : String,
                     net : String = null, stayP : Float = 0.5f) : Unit = {
    f.println("Grammar hybrid")
    f.println("StartWord <s>")
    f.println("EndWord </s>")
    f.println("Dictionary " + dictfn)
    if (net != null) f.println("Network " + net)
    // Total of all label durations; priors are each label's share of it split evenly over its
    // states.
    val sum = lcounts.foldLeft(0f)(_ + _._2)
    for ((ph, idx) <- labmap) {
      f.println()
      f.println("########################################################")
      f.println("# Model: " + ph)
      f.println("########################################################")
      f.println("Model " + ph)
      // Every state of a model shares the same network output index; a label with count 2, total
      // 10 and 3 states gets prior 0.0667 per state.
      for (s <- 0 until nstates(ph)) {
        f.println("HybridState " + ph + "[" + (s+2) + "]")
        f.println("\tPrior " + (lcounts(ph)/sum/nstates(ph)))
        f.println("\tIndex " + idx)
        f.println("EndState " + ph + "[" + (s+2) + "]")
      }
      f.println("Trans")
      // Left-to-right matrix with an extra exit column. With 3 states and stayP 0.5 the rows are
      // 0.5 0.5 0 | 0, then 0 0.5 0.5 | 0, then 0 0 0.5 | 0.5.
      for (c <- 0 until nstates(ph)) {
        var exitP = 1f
        f.print("\t")
        for (d <- 0 until nstates(ph)) {
          var p = 0f
          if (c == d) p = stayP
          else if (c == d - 1) p = (1f - stayP)
          f.print(" " + p)
          exitP -= p
        }
        f.println(" " + exitP)
      }
    }
    f.close()
  }


  override def process(q : JobQ, aggregate : Vector[Iterable[SegmentedFeatureFile]],
             meta : FEInfo) = {
    // Concatenates all input batches; an empty aggregate makes reduceLeft throw.
    val in = aggregate.reduceLeft(_++_)
    // Must run before ilab and generateHybrid, which both look up per-phone state counts.
    parseNStates
    (dir/tag/"labels").mkdirs
    (dir/tag/"feats").mkdirs
    // An explicit sctrees option overrides the trees recorded in the model metadata.
    val (labmap, lcounts) = ilab(in, meta.transcript,
      meta.frate, if (sctrees=="") meta.model.sctrees else sctrees)
    // Each label is its own pronunciation, and the sentence boundary words map to sil.
    withOutStream ("phones.dict") {dictf =>
      labmap.keys.foreach (l => dictf.println(l + " " + l))
      dictf.println("<s> sil")
      dictf.println("</s> sil")}

    if (generateLabelMap)
      withOutStream("label-map") { f =>
        for ((k,v) <- labmap) f.println(k + " " + v)
      }

    if (generateGrammar) {
      // The decoding grammar gets the LM as its network when one is given; grammar.align never
      // gets one.
      withOutStream("grammar") { f =>
        generateHybrid(f, labmap, lcounts, out("phones.dict"), if (lm=="") null else lm) }

      withOutStream("grammar.align") { f =>
        generateHybrid(f, labmap, lcounts, out("phones.dict"), null) }

    }

    // Metadata passes through unchanged to the next stage.
    meta
  }

}
