/*
 * Declaration order sets the ordinals: DEFAULT 0, VERY_LOW 1, HIGHEST 2.
 */
package core

enum class Priority { DEFAULT, VERY_LOW, HIGHEST }
