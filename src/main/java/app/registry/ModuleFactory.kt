/*
 * Produces one object per call to invoke, chosen by the integer kind: a platform state, an HTTP
 * client, a plugin key, log writers, collection codecs, empty collections, java.time offset and
 * year-month formatters, layouts assembled through shared builder steps, sealed unit codecs and a
 * descriptor. Calls build fresh objects, except where a shared INSTANCE is returned. The default
 * layouts' values are reused inside kind 20. Because kind is fixed at construction, one factory
 * keeps yielding the same sort of value.
 */
package app.registry

import androidsinks.AndroidLogSink

import arrays.ArrayConversions

import codecs.BasicCodec
import codecs.CountCodec
import codecs.ListCodec
import codecs.MapCodec

import datetime.DateLayout
import datetime.DateLayoutBuilder
import datetime.DateLayouts
import datetime.DateWithOffsetLayout
import datetime.DateWithOffsetLayoutBuilder
import datetime.DayParts
import datetime.FormatSteps
import datetime.HoursField
import datetime.MinutesField
import datetime.OffsetLayout
import datetime.OffsetLayoutBuilder
import datetime.OffsetLayouts
import datetime.OffsetVariantBuilder
import datetime.OffsetVariantLayout
import datetime.Padding
import datetime.YearMonthLayout
import datetime.YearMonthLayoutBuilder
import datetime.YearMonthParts

import descriptors.BuiltDescriptor
import descriptors.Descriptor
import descriptors.DescriptorBuilder
import descriptors.DescriptorKind

import elements.ElementList

import environment.Environment

import factories.IndexedFactory

import formatblocks.FormatBlock

import formatspec.FormatElement

import hosts.AndroidHost

import logging.LogWriter

import models.ElementCodec
import models.ValueCodec

import platform.PlatformState

import plugins.AttributeKey

import polymorphic.SealedCodec

import shared.SharedValue

import sinks.DefaultSink

import text.TextChecks

import unitcodecs.DayBasedUnitCodec
import unitcodecs.MonthBasedUnitCodec
import unitcodecs.TimeBasedUnitCodec

import units.DateBasedUnit
import units.DayBasedUnit
import units.MonthBasedUnit
import units.TimeBasedUnit
import units.TimeSpanUnit

import java.time.format.DateTimeFormatterBuilder
import java.time.format.SignStyle
import java.time.temporal.ChronoField
import java.util.ArrayList
import java.util.LinkedHashMap

import okhttp3.OkHttpClient

/** Builds the object selected by [kind]; each instance serves as one lazily created value. */
class ModuleFactory(val kind: Int) : () -> Any {

    /**
     * The when covers kinds 0 to 28; any other value, negative ones included, falls to the else
     * branch and yields the descriptor.
     */
    override fun invoke(): Any = when (kind) {
        0 -> {
            PlatformState()
        }

        1 -> {
            // Each call builds a new client with the builder's default settings.
            OkHttpClient.Builder().build()
        }

        2 -> {
            AttributeKey("io.ktor.client.plugins.SaveBody")
        }

        3 -> {
            SharedValue.INSTANCE
        }

        4 -> {
            val sink = DefaultSink(1)
            // If android.util.Log cannot be loaded, this return leaves invoke at once with a
            // writer over the plain sink and skips the host check.
            val logClass = try {
                Class.forName("android.util.Log")
            } catch (e: ClassNotFoundException) {
                return LogWriter(sink)
            }
            // Even when the Log class is present, only an AndroidHost gets the AndroidLogSink
            // wrapper around sink; every other host writes to sink directly.
            val logWriter = if (Environment.current().host() !is AndroidHost) {
                LogWriter(sink)
            } else {
                val androidSink = AndroidLogSink(logClass, sink)
                LogWriter(androidSink)
            }
            logWriter
        }

        5 -> {
            val codec = BasicCodec.INSTANCE
            ListCodec(codec, 0)
        }

        6 -> {
            val codec = BasicCodec.INSTANCE
            MapCodec(codec, codec, 1)
        }

        7 -> {
            LinkedHashMap<Any?, Any?>()
        }

        8 -> {
            val codec = BasicCodec.INSTANCE
            // Built the same way as kind 6, but each call still returns its own new MapCodec.
            MapCodec(codec, codec, 1)
        }

        9 -> {
            val keyCodec = BasicCodec.INSTANCE
            val valueCodec = ValueCodec.INSTANCE
            // Keys use BasicCodec and values use ValueCodec, unlike kinds 6 and 8, which use
            // BasicCodec for both.
            MapCodec(keyCodec, valueCodec, 1)
        }

        10 -> {
            val codec = ElementCodec.INSTANCE
            ListCodec(codec, 0)
        }

        11 -> {
            val codec = BasicCodec.INSTANCE
            // Same construction as kind 5, with a new ListCodec per call.
            ListCodec(codec, 0)
        }

        12 -> {
            // Each call returns a new empty list, so no two callers share one.
            ArrayList<Any>()
        }

        13 -> {
            ArrayList<Any>()
        }

        14 -> {
            // Prints the offset as +HH:MM, adding seconds only when they are nonzero, and prints Z
            // for zero, for example +02:00 or Z; case-insensitive parsing also accepts a lowercase
            // z.
            DateTimeFormatterBuilder()
                .parseCaseInsensitive()
                .appendOffsetId()
                .toFormatter()
        }

        15 -> {
            // Pattern +HHmmss prints hours always, minutes only if minutes or seconds are nonzero,
            // and seconds only if nonzero, all without colons: +05:30 gives +0530, +02:00 gives
            // +02, and zero gives Z.
            DateTimeFormatterBuilder()
                .parseCaseInsensitive()
                .appendOffset("+HHmmss", "Z")
                .toFormatter()
        }

        16 -> {
            // Pattern +HHMM always prints both hours and minutes, and zero prints +0000 rather
            // than Z; for example, +05:30 gives +0530.
            DateTimeFormatterBuilder()
                .parseCaseInsensitive()
                .appendOffset("+HHMM", "+0000")
                .toFormatter()
        }

        17 -> {
            // Year takes 4 to 10 digits and, under EXCEEDS_PAD, carries a sign only when negative
            // or wider than 4 digits; month is always 2 digits, so March 2024 prints 2024-03 and
            // year 12345 prints +12345-03.
            DateTimeFormatterBuilder()
                .parseCaseInsensitive()
                .appendValue(ChronoField.YEAR, 4, 10, SignStyle.EXCEEDS_PAD)
                .appendLiteral('-')
                .appendValue(ChronoField.MONTH_OF_YEAR, 2)
                .toFormatter()
        }

        18 -> {
            // Steps run in call order: year, '-', month, '-', day.
            val parts = ElementList(9)
            val builder = DateLayoutBuilder(parts)
            YearMonthParts.year(builder)
            FormatSteps.char(builder, '-')
            YearMonthParts.month(builder)
            FormatSteps.char(builder, '-')
            DayParts.day(builder)
            val spec = builder.build()
            DateLayout(spec)
        }

        19 -> {
            val parts = ElementList(9)
            // Same three fields as kind 18, with no separator step between them.
            val builder = DateLayoutBuilder(parts)
            YearMonthParts.year(builder)
            YearMonthParts.month(builder)
            DayParts.day(builder)
            val spec = builder.build()
            DateLayout(spec)
        }

        20 -> {
            val parts = ElementList(9)
            val builder = DateWithOffsetLayoutBuilder(parts)
            val value = DateLayouts.defaultLayout.value
            // The default date layout's format is appended only when its value is a DateLayout;
            // otherwise the result starts with the FormatSteps.alternativeParsing step.
            if (value is DateLayout) {
                parts.append(value.format)
            }
            FormatSteps.alternativeParsing(builder, arrayOf(FormatBlock(5)), FormatBlock(6))
            val offsetLayout = OffsetLayouts.defaultLayout.value
            // parts is the list given to the builder, so direct appends and builder steps follow
            // call order: date format, then the alternativeParsing call, then the default offset
            // format.
            parts.append(offsetLayout.format)
            val spec = builder.build()
            DateWithOffsetLayout(spec)
        }

        21 -> {
            val parts = ElementList(9)
            val builder = OffsetLayoutBuilder(parts)
            val padding = Padding.ZERO
            // One Padding.ZERO value is shared by the hours and minutes fields, which the ':' step
            // separates.
            val hours = HoursField(padding)
            parts.append(FormatElement(hours))
            FormatSteps.char(builder, ':')
            val minutes = MinutesField(padding)
            parts.append(FormatElement(minutes))
            FormatSteps.alternativeParsing(builder, arrayOf(FormatBlock(7)), FormatBlock(8))
            val spec = builder.build()
            OffsetLayout(spec)
        }

        22 -> {
            val parts = ElementList(9)
            val builder = OffsetVariantBuilder(parts)
            FormatSteps.alternativeParsing(builder, arrayOf(FormatBlock(12)), FormatBlock(13))
            val spec = builder.build()
            OffsetVariantLayout(spec)
        }

        23 -> {
            val parts = ElementList(9)
            val builder = OffsetVariantBuilder(parts)
            // Kinds 22 and 23 differ only in the FormatBlock arguments passed to
            // alternativeParsing.
            FormatSteps.alternativeParsing(builder, arrayOf(FormatBlock(14)), FormatBlock(15))
            val spec = builder.build()
            OffsetVariantLayout(spec)
        }

        24 -> {
            val parts = ElementList(9)
            val builder = OffsetVariantBuilder(parts)
            OffsetVariantBuilder.appendFirstPart(builder)
            OffsetVariantBuilder.appendSecondPart(builder)
            val spec = builder.build()
            OffsetVariantLayout(spec)
        }

        25 -> {
            val parts = ElementList(9)
            val builder = YearMonthLayoutBuilder(parts)
            // Same first three steps as kind 18, on a YearMonthLayoutBuilder and without the day
            // part.
            YearMonthParts.year(builder)
            FormatSteps.char(builder, '-')
            YearMonthParts.month(builder)
            val spec = builder.build()
            YearMonthLayout(spec)
        }

        26 -> {
            IndexedFactory(0)
        }

        27 -> {
            val baseClass = DateBasedUnit::class
            // Both arrays list entries in the same order, with DayBasedUnit beside
            // DayBasedUnitCodec and MonthBasedUnit beside MonthBasedUnitCodec.
            val subclasses = arrayOf(DayBasedUnit::class, MonthBasedUnit::class)
            val subclassCodecs = arrayOf(DayBasedUnitCodec.INSTANCE, MonthBasedUnitCodec.INSTANCE)
            SealedCodec("kotlinx.datetime.DateTimeUnit.DateBased", baseClass, subclasses, subclassCodecs)
        }

        28 -> {
            val baseClass = TimeSpanUnit::class
            // Adds TimeBasedUnit to kind 27's two classes under the TimeSpanUnit base, and keeps
            // classes and codecs in matching order.
            val subclasses = arrayOf(
                DayBasedUnit::class,
                MonthBasedUnit::class,
                TimeBasedUnit::class,
            )
            val subclassCodecs = arrayOf(
                DayBasedUnitCodec.INSTANCE,
                MonthBasedUnitCodec.INSTANCE,
                TimeBasedUnitCodec.INSTANCE,
            )
            SealedCodec("kotlinx.datetime.DateTimeUnit", baseClass, subclasses, subclassCodecs)
        }

        else -> {
            // The array is empty, so the built descriptor gets an empty parameter list.
            val parameters = arrayOf<Descriptor>()
            val name = "kotlinx.datetime.DayBased"
            if (TextChecks.isBlank(name)) throw IllegalArgumentException("Blank serial names are prohibited")
            val builder = DescriptorBuilder(name)
            val countCodec = CountCodec.INSTANCE
            builder.element("days", CountCodec.descriptor)
            val structureKind = DescriptorKind.CLASS
            // Read after the element call, so it counts what that call registered.
            val size = builder.elementNames.size
            val list = ArrayConversions.toList(parameters)
            BuiltDescriptor(name, structureKind, size, list, builder)
        }
    }
}
