/*
 * Serializes manifest entries as a plain JSON list of strings, and ManifestMetadata as a two-field
 * object. Encoding always writes the V2 version after the config. Decoding takes the fields in any
 * order, reads the version but discards it, and needs config to be present.
 */
package app.manifest

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure

/** The manifest's entries, a list of strings. */
object ManifestListSerializer : KSerializer<List<String>> by ListSerializer(String.serializer())

/** ManifestMetadata as {"config": {...}, "version": "V2"}. */
object ManifestMetadataSerializer : KSerializer<ManifestMetadata> {
    /**
     * The element order fixes the indices used below: 0 is config and 1 is version.
     */
    override val descriptor = buildClassSerialDescriptor("app.manifest.ManifestMetadata") {
        element("config", ManifestConfig.serializer().descriptor)
        element("version", String.serializer().descriptor)
    }

    override fun serialize(encoder: Encoder, value: ManifestMetadata) = encoder.encodeStructure(descriptor) {
        encodeSerializableElement(descriptor, 0, ManifestConfig.serializer(), value.config)
        encodeStringElement(descriptor, 1, ManifestVersion.V2.name)
    }

    override fun deserialize(decoder: Decoder): ManifestMetadata = decoder.decodeStructure(descriptor) {
        var config: ManifestConfig? = null
        while (true) {
            when (val index = decodeElementIndex(descriptor)) {
                0 -> config = decodeSerializableElement(descriptor, 0, ManifestConfig.serializer())
                // The version is read only to consume it; its value isn't checked.
                1 -> decodeStringElement(descriptor, 1)
                CompositeDecoder.DECODE_DONE -> break
                else -> error("Unexpected index $index")
            }
        }
        // A document without config ends here with a NullPointerException.
        ManifestMetadata(config!!)
    }
}
