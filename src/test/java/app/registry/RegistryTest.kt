/*
 * Checks, through casts, what ModuleFactory builds for each integer kind. Kinds 0 to 29 all
 * produce a value, and some kinds yield a shared instance. Particular kinds give an HTTP client, a
 * log writer, java.time formatters, datetime layouts and kotlinx serializers. A separate test
 * covers PluginRegistry, which keeps one handler per plugin key and chains the configuration
 * blocks of repeated installs.
 */
package app.registry

import androidsinks.AndroidLogSink
import datetime.FormatSteps
import datetime.Layout
import formatblocks.FormatBlock
import formatspec.FormatElement
import java.time.YearMonth
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.datetime.DateTimeUnit
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import logging.LogWriter
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import plugins.AttributeKey
import plugins.Plugin

@RunWith(RobolectricTestRunner::class)
class RegistryTest {
    /**
     * A fresh factory is built on every call, so a same-instance result depends on the kind, not
     * on reusing one factory object.
     */
    private fun make(kind: Int) = ModuleFactory(kind)()

    @Test
    fun everyKindBuildsItsValue() {
        (0..29).forEach { assertNotNull(make(it)) }
        // Kind 3 yields the very same object on every build.
        assertSame(make(3), make(3))
        assertEquals(AttributeKey("io.ktor.client.plugins.SaveBody"), make(2))
        assert(make(1) is OkHttpClient)
        assert((make(4) as LogWriter).sink is AndroidLogSink)
    }

    @Test
    fun offsetAndYearMonthFormattersPrintAndParse() {
        val compact = make(15) as DateTimeFormatter
        // Kind 15 prints offsets compactly, adding minutes only when they are nonzero: +05:30
        // gives +0530, +02:00 gives +02, and UTC prints as Z.
        assertEquals(listOf("+0530", "+02", "Z"), listOf(ZoneOffset.ofHoursMinutes(5, 30), ZoneOffset.ofHours(2), ZoneOffset.UTC).map(compact::format))
        assertEquals(ZoneOffset.ofHoursMinutes(5, 30), ZoneOffset.from(compact.parse("+0530")))
        val full = make(16) as DateTimeFormatter
        // Kind 16 always prints hours and minutes and writes UTC as +0000 rather than Z.
        assertEquals(listOf("-0800", "+0000"), listOf(ZoneOffset.ofHours(-8), ZoneOffset.UTC).map(full::format))
        // Kind 14 accepts a lowercase z as UTC when parsing.
        assertEquals(ZoneOffset.UTC, ZoneOffset.from((make(14) as DateTimeFormatter).parse("z")))
        val yearMonth = make(17) as DateTimeFormatter
        // Year 2024 prints plainly, but a year with more than four digits, such as 12345, gets a
        // leading plus sign. That same text parses back to the year-month.
        assertEquals(listOf("2024-03", "+12345-03"), listOf(YearMonth.of(2024, 3), YearMonth.of(12345, 3)).map(yearMonth::format))
        assertEquals(YearMonth.of(12345, 3), YearMonth.from(yearMonth.parse("+12345-03")))
    }

    @Test
    fun layoutsListTheirPartsInOrder() {
        val (year, month, day) = listOf("year", "month", "day").map(::FormatElement)
        assertEquals(listOf(year, '-', month, '-', day), (make(18) as Layout).format)
        assertEquals(listOf(year, month, day), (make(19) as Layout).format)
        val offset = (make(21) as Layout).format
        // Kind 20's layout is kind 18's parts, then one alternatives step, then kind 21's parts.
        assertEquals((make(18) as Layout).format + FormatSteps.Alternatives(listOf(FormatBlock(5)), FormatBlock(6)) + offset, (make(20) as Layout).format)
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun sealedCodecsRoundTripUnits() {
        val dateBased = make(27) as KSerializer<DateTimeUnit.DateBased>
        assertEquals(DateTimeUnit.WEEK, Json.decodeFromString(dateBased, Json.encodeToString(dateBased, DateTimeUnit.WEEK)))
        val any = make(28) as KSerializer<DateTimeUnit>
        assertEquals(DateTimeUnit.HOUR, Json.decodeFromString(any, Json.encodeToString(any, DateTimeUnit.HOUR)))
        val descriptor = make(29) as kotlinx.serialization.descriptors.SerialDescriptor
        // Kind 29's descriptor carries this serial name and exactly one element.
        assertEquals("kotlinx.datetime.DayBased" to listOf("days"), descriptor.serialName to (0 until descriptor.elementsCount).map(descriptor::getElementName))
    }

    @Test
    fun pluginsInstallOnceAndChainTheirBlocks() {
        val registry = PluginRegistry()
        val plugin = object : Plugin<Any, Any> { override val key = "logging" }
        val ran = ArrayList<String>()
        registry.install(plugin) { ran.add("first") }
        val entry = (registry.handlers as Map<*, *>)["logging"]
        // A second install under the same key must leave the stored handler entry untouched.
        registry.install(plugin) { ran.add("second") }
        assertSame(entry, (registry.handlers as Map<*, *>)["logging"])
        ((registry.configs as Map<*, *>)["logging"] as (Any?) -> Unit)(null)
        // Running the stored config block runs both blocks in install order, showing that the
        // second install chained onto the first instead of replacing or dropping it.
        assertEquals(listOf("first", "second"), ran)
        val engine = engine.EngineConfig()
        // handlers gives back the engine config passed to the constructor, not a copy.
        assertSame(engine, PluginRegistry(engine).handlers)
    }
}
