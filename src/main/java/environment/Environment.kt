/*
 * Picks the host by reading the Android SDK level through reflection: a positive level gives
 * AndroidHost, and a missing class or field gives JvmHost.
 */
package environment

import hosts.AndroidHost
import hosts.JvmHost

object Environment {
    fun current() = this

    /** AndroidHost when an Android platform version is there, else JvmHost. */
    fun host(): Any = try {
        if (Class.forName("android.os.Build\$VERSION").getField("SDK_INT").getInt(null) > 0) AndroidHost else JvmHost
    } catch (error: ReflectiveOperationException) {
        JvmHost
    }
}
