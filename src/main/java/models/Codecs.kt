/*
 * Exposes the kotlinx.serialization serializers for JSON elements and JSON objects as static
 * INSTANCE fields. Each class delegates every KSerializer call to the library serializer, and a
 * private constructor keeps INSTANCE the only instance.
 */
package models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Any JSON value. */
class ValueCodec private constructor() : KSerializer<JsonElement> by JsonElement.serializer() {
    companion object {
        @JvmField
        val INSTANCE = ValueCodec()
    }
}

/** A JSON object. */
class ElementCodec private constructor() : KSerializer<JsonObject> by JsonObject.serializer() {
    companion object {
        @JvmField
        val INSTANCE = ElementCodec()
    }
}
