/*
 * Reads a text file of decision trees that cluster phone states, and builds one tree per phone and
 * state that maps a left and right context to a cluster name. readSctrees loads phone and
 * question-set data if they are still empty, drops question-set lines and parses the rest. It then
 * replaces clusterTree and adds each cluster name it meets to clusters. searchTree depends on
 * readSctrees having stored a tree for the requested phone and state.
 */
package train

import Utils.FileLines

import scala.util.parsing.combinator._
import scala.collection.mutable
import scala.annotation.tailrec

trait ClusterParser extends RegexParsers with QSpecParser {
    /**
     * Maps each phone to an array indexed by state number; states with no parsed tree stay null.
     */
    var clusterTree = mutable.HashMap[String, Array[ClusterNode]]()
    var clusters = mutable.Set[String]()
    def nodeIdx: Parser[NodeIdx] =  """-?\d+""".r ^^ {
        case w => NodeIdx(w.toInt)
    }
    def terminalNode: Parser[TerminalNode] = "\"" ~> "[^\"]+".r <~ "\"" ^^ {
        case w => TerminalNode(w)
    }
    def yesNoNode = terminalNode | nodeIdx
    def question: Parser[Question] = "'" ~> "[LR]".r ~ "-" ~ "[^']+".r <~ "'" ^^ {
        // For example 'L-x' gives side "L"; the allowed contexts are the class named x if classes
        // has one, else a set holding only x.
        case side ~ _ ~ qs => Question(side, qs, if(classes contains qs) classes(qs) else mutable.Set(qs))}
    def nodeDef: Parser[NodeDefinition] = nodeIdx ~ question ~ yesNoNode ~ yesNoNode ^^ { 
        case idx ~ qs ~ yes ~ no => NodeDefinition(idx.nodeIdx, qs, yes, no) }
    /**
     * A state entry is a phone, a bracketed state number, then either braced node definitions or
     * one quoted cluster.
     */
    def stateTree = """[^\s\[]+""".r ~ ("[" ~> """\d+""".r <~ "]") ~ ("{" ~> rep1(nodeDef) <~ "}" | terminalNode ) ^^ {
        case phone ~ state ~ (node: TerminalNode) => (phone, state.toInt) -> node
        case phone ~ state ~ term => (phone, state.toInt) -> term
    }
    def clusterTreeParser = rep1(stateTree) 

    private def buildTree(nodes: Seq[NodeDefinition]) = {
        /* insert all nodes into map */
        val nodeMap = mutable.HashMap(nodes.map( node => node.nodeIdx -> node) : _*)

        // Replaces each NodeIdx with its converted definition from nodeMap, so the result holds
        // only real nodes; an index with no definition throws.
        def convert(nodeDef: NodeDefinition): NonTerminalNode = {
            val yesBranch: ClusterNode = nodeDef.yes match {
                case NodeIdx(idx) => convert( nodeMap(idx) )
                case t: TerminalNode => clusters += t.cluster; t
            }
            val noBranch: ClusterNode = nodeDef.no match {
                case NodeIdx(idx) => convert( nodeMap(idx) )
                case t: TerminalNode => clusters += t.cluster; t
            }
            NonTerminalNode(yesBranch, noBranch, nodeDef.question.side, nodeDef.question.allowed)
        }
        // Node 0 is taken as the root.
        convert( nodeMap(0) )
    }
    def searchTree(centerPhone: String, centerState: Int, leftContext: String, rightContext: String) = {
        val thisTree = clusterTree(centerPhone)(centerState)
        branch( thisTree, leftContext, rightContext )
    }
    @tailrec private def branch(node: ClusterNode, leftContext: String, rightContext: String): String = {
        node match {
            case nt: NonTerminalNode => {
                // Side "L" tests the left context; any other side tests the right.
                val context = if(nt.side == "L") leftContext else rightContext
                if(nt.allowed contains context) branch(nt.yesBranch, leftContext, rightContext)
                else branch(nt.noBranch, leftContext, rightContext)
            } 
            case t: TerminalNode => t.cluster 
        }
    }
    def readSctrees(pattrFn: String, qSpecFn: String, sctrees: String) {
        if(phones.isEmpty)
            readPATTR(pattrFn)
        if(classes.isEmpty)
            readQS(qSpecFn)
        var data = mutable.ListBuffer[String]()
        val QS = """^QS .*""".r
        /* question set lines are skipped, the rest is the tree definition */
        for(entry <- new FileLines(sctrees).map(_.trim))
            entry match {
                case QS() =>
                case _ => data append entry
            }
        val result = parseAll(clusterTreeParser, data.mkString("\n")) 
        result match {
            case Success(results, _) => {
                val allTrees = mutable.HashMap[String, Array[ClusterNode]]()
                for(((phone, state), treeList) <- results) {
                    if( !allTrees.isDefinedAt(phone) )
                        // Ten state slots per phone, so a state number of 10 or more throws.
                        allTrees(phone) = Array.fill(10)(null)
                    treeList match {
                        case node@TerminalNode(cluster) => {
                            clusters += cluster
                            // Wraps a lone cluster in a node whose two branches are the same
                            // terminal, so branch returns that cluster for any context.
                            allTrees(phone)(state) = NonTerminalNode(node, node, "L", phones)
                        }
                        case nodes: Seq[NodeDefinition] => {
                            val tree = buildTree( nodes )
                            allTrees(phone)(state) = tree
                        }
                    }
                }
                clusterTree = allTrees
            }
            case _ => assert(false, "Unable to parse state cluster definition file: " + sctrees + "\nERROR: " + result)
        }
    }
}
