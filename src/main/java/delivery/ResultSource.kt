/*
 * Lets a result source hand each request code and its payload to a Delegate.
 */
package delivery

/**
 * A source that hands a result on to its delegate instead of the result registry.
 */
interface ResultSource {
    val delegate: Delegate

    interface Delegate {
        fun deliver(requestCode: Int, payload: Any?)
    }
}
