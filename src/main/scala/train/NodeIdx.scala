package train

/**
        * represents a leaf in the tree */
case class NodeIdx(nodeIdx:Int) extends ClusterNode
