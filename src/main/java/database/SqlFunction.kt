/*
 * Implementations receive the open database untyped and must return a non-null value.
 */
package database

/** Work run on an open database. */
interface SqlFunction {
    fun apply(db: Any?): Any
}
