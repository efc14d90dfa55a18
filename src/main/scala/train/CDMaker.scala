package train

import collection._
import Utils._

trait CDMaker extends Processor {

  def rcExpand:Boolean
  def lcExpand:Boolean

  // maps a side ("L"/"R") to the function that expands a phone on that side
  lazy val lr = { val tmp = collection.mutable.ListBuffer[(String,(String=>String))]()
    if (lcExpand) tmp += ("L" -> (ph => (ph+"-*")))
    if (rcExpand) tmp += ("R" -> (ph => ("*+"+ph)))
    
    mutable.HashMap[String,(String=>String)](tmp:_*)
  }

  /**
   * With both expansions on, "a" yields a, *-a, a+* and *-a+*; with neither, only a.
   */
  def cdmodels(ph:String) = List(ph) ++ (if (lcExpand) List("*-"+ph) else List()) ++ (if (rcExpand) List(ph+"+*") else List()) ++ (if (lcExpand&&rcExpand) List("*-"+ph+"+*") else List())

}
