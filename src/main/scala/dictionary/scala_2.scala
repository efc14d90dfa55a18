/*
 * Declares an empty class scala_2 in the dictionary package, with no members.
 */
package dictionary

class scala_2 {
}
