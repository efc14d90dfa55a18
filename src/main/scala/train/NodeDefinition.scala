package train

/**
      * describes a branching point in the tree with question and pointers to children
      *
      * @constructor create a new branch node with a question, and child nodes
      * @param question the question to distinguish left from right
      * @param yes node to go to if answer is 'yes'
      * @param no node to go to if answer is 'no'
      *
      */
case class NodeDefinition(nodeIdx:Int,question:Question,yes:ClusterNode,no:ClusterNode)
