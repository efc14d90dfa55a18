/*
 * Declares an empty marker trait with no members or behavior.
 */
package train

trait ClusterNode
