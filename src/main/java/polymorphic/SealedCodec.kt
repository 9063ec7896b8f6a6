package polymorphic

/** Subclasses and their codecs paired by position. */
typealias SealedCodec<T> = kotlinx.serialization.SealedClassSerializer<T>
