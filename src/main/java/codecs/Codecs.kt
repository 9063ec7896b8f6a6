/*
 * Serializers for strings, ints, lists and maps that delegate entirely to the kotlinx built-ins.
 * BasicCodec and CountCodec have private constructors, so their INSTANCE fields, exposed to Java
 * as static fields through JvmField, are the only instances.
 */
package codecs

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/** Strings. */
class BasicCodec private constructor() : KSerializer<String> by String.serializer() {
    companion object {
        @JvmField
        val INSTANCE = BasicCodec()
    }
}

/** Counts, as Ints. */
class CountCodec private constructor() : KSerializer<Int> by Int.serializer() {
    companion object {
        @JvmField
        val INSTANCE = CountCodec()
        /**
         * The same descriptor as that of the Int serializer the instance delegates to.
         */
        val descriptor = Int.serializer().descriptor
    }
}

class ListCodec<T>(element: KSerializer<T>, val kind: Int) : KSerializer<List<T>> by ListSerializer(element)

class MapCodec<K, V>(key: KSerializer<K>, value: KSerializer<V>, val kind: Int) :
    KSerializer<Map<K, V>> by MapSerializer(key, value)
