/*
 * Holds one kind number; as a data class, equal kinds make equal blocks.
 */
package formatblocks

data class FormatBlock(val kind: Int)
