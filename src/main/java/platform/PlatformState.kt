/*
 * PlatformFlags.mode is a fixed false that cannot change at run time.
 */
package platform

/** The state of the platform the code runs on. */
class PlatformState

object PlatformFlags {
    /** Whether the code runs in development mode. */
    val mode = false
}
