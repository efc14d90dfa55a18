package train

/**
        * refers to a node of the tree by its index */
case class NodeIdx(nodeIdx:Int) extends ClusterNode
