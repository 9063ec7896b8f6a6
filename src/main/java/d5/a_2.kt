package d5

import kotlinx.serialization.KSerializer

/** A serializer. */
interface a_2<T> : KSerializer<T>
