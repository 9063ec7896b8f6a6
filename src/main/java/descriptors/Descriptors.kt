/*
 * Builds kotlinx SerialDescriptors from element names and descriptors gathered in a
 * DescriptorBuilder. BuiltDescriptor replays them into buildClassSerialDescriptor and delegates
 * every descriptor call to the result.
 */
package descriptors

import kotlinx.serialization.SealedSerializationApi
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.descriptors.buildClassSerialDescriptor

typealias Descriptor = SerialDescriptor

object DescriptorKind {
    val CLASS = StructureKind.CLASS
}

/** Collects a class descriptor's elements. */
class DescriptorBuilder(val serialName: String) {
    /**
     * elementNames and elementDescriptors are parallel lists, so index i in one matches index i in
     * the other.
     */
    val elementNames = ArrayList<String>()
    val elementDescriptors = ArrayList<Descriptor>()

    /**
     * Only the first elementCount elements are replayed, and a repeated name among them makes
     * buildClassSerialDescriptor throw IllegalArgumentException.
     */
    fun element(name: String, descriptor: Descriptor) {
        elementNames.add(name)
        elementDescriptors.add(descriptor)
    }
}

/** The class descriptor of the builder's elements. */
@OptIn(SealedSerializationApi::class)
class BuiltDescriptor(
    name: String,
    kind: StructureKind,
    elementCount: Int,
    typeParameters: List<Descriptor>,
    builder: DescriptorBuilder,
) : SerialDescriptor by buildClassSerialDescriptor(name, *typeParameters.toTypedArray(), builderAction = {
    builder.elementNames.take(elementCount).forEachIndexed { i, element -> element(element, builder.elementDescriptors[i]) }
})
