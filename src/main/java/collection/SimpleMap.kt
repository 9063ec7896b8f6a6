/*
 * A HashMap from String keys to values of any type, null included.
 */
package collection

class SimpleMap : HashMap<String, Any?>()
