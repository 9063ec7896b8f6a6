/*
 * Two marker singletons that Environment.host returns to name the running platform.
 */
package hosts

object AndroidHost

object JvmHost
