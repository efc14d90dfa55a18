/*
 * Case classes for a binary tree: leaves hold a cluster name, and inner nodes split on a side and
 * a set of allowed values.
 */
package train
import scala.collection.mutable.Set

case class Question (side: String, attr: String, allowed: Set[String])

case class TerminalNode(cluster: String) extends ClusterNode
case class NonTerminalNode(yesBranch: ClusterNode, noBranch: ClusterNode, side:String,  allowed: Set[String]) extends ClusterNode
