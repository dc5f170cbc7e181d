/*
 * Checks, without a screen, the rules beneath the lineup and the station list: manifest refresh
 * and caching, stepping and moving, user stations and renames, the stream probe, the data-saver
 * choice, JSON parsing and the recorder. It runs against the shared stub server like the UI tests,
 * but with a plain Robolectric application. fresh() clears the lineup override and the catalog
 * cache, and end() resets NetworkStatus the same way AppTest does.
 */
package com.tortevik.radio1063

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the lineup, the station list, the probe, the data saver and the recorder rest on. */
@RunWith(RobolectricTestRunner::class)
class StationRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val radio = Stubs.radio

    @Before fun fresh() {
        radio.lineupBody = null
        StationCatalog.invalidate()
    }

    @After fun end() = AppTest.processEnds()

    private fun ids() = StationStore.all(app).map { it.id }

    /**
     * Passes id for the first three fields and uses a 128 kbit/s main address that nothing serves;
     * the low stream and its bitrate are optional.
     */
    private fun station(id: String, low: String? = null, lowKbps: Int? = null) =
        Station(id, id, id, "", "http://127.0.0.1:1/$id", 128, low, lowKbps, null, "#123456", null, null)

    @Test fun lineupComesFromTheCacheElseFallsBackAndRefreshKeepsGoodDataOnly() {
        // With no cache and nothing fetched, the catalog holds only FALLBACK.
        assertEquals(listOf(StationCatalog.FALLBACK), StationCatalog.all(app))
        assertTrue(StationManifest.refresh(app))
        assertEquals(listOf("stub-one", "stub-two", "stub-three"), ids())
        assertNotNull(Prefs(app).manifestETag)
        // The stored ETag turns the second request into a 304, which refresh reports as false.
        assertFalse("304 Not Modified", StationManifest.refresh(app))
        radio.lineupBody = """{"stations":["""
        // Truncated JSON and an empty list are both refused, and the three cached stations stay in
        // place.
        assertFalse(StationManifest.refresh(app))
        radio.lineupBody = """{"stations":[]}"""
        assertFalse(StationManifest.refresh(app))
        assertEquals(3, ids().size)
        radio.lineupBody = """{"stations":[{"id":"solo","name":"Solo","audioURL":"http://127.0.0.1:1/solo"}]}"""
        assertTrue(StationManifest.refresh(app))
        assertEquals(listOf("solo"), ids())
        // The cache lives in device-protected storage. After invalidate, a corrupt file is ignored
        // and FALLBACK comes back.
        val cache = File(app.createDeviceProtectedStorageContext().filesDir, "stations.json")
        cache.writeText("garbage")
        StationCatalog.invalidate()
        assertEquals(listOf(StationCatalog.FALLBACK.id), ids())
        cache.delete()
        assertTrue("a stored ETag without its file asks again", StationManifest.refresh(app))
    }

    @Test fun stepWrapsAndMoveClampsAtTheEnds() {
        StationManifest.refresh(app)
        val (one, two, three) = StationStore.all(app)
        assertEquals(three, StationStore.step(app, one, -1))
        assertEquals(one, StationStore.step(app, three, +1))
        // FALLBACK is not in the list, so stepping starts from index 0, and +1 gives the second
        // station.
        assertEquals("an unknown station steps from the first", two, StationStore.step(app, StationCatalog.FALLBACK, +1))
        // Moving the first station up does nothing, and +5 clamps it to the end.
        StationStore.move(app, one, -1)
        assertEquals(listOf("stub-one", "stub-two", "stub-three"), ids())
        StationStore.move(app, one, +5)
        assertEquals(listOf("stub-two", "stub-three", "stub-one"), ids())
        // current is the new first station, stub-two.
        assertEquals(two, StationStore.current(app))
        radio.lineupBody = """{"stations":[{"id":"solo","name":"Solo","audioURL":"http://127.0.0.1:1/solo"}]}"""
        StationManifest.refresh(app)
        // With one station there is nowhere to step, so step gives null instead of the same
        // station.
        assertNull(StationStore.step(app, StationStore.current(app), +1))
    }

    @Test fun userStationsAreAddedOnceRemovableAndRenamable() {
        StationManifest.refresh(app)
        val mine = station("user-1")
        StationStore.add(app, mine)
        // Adding a station twice, or adding one whose id is in the lineup, keeps one copy; user
        // stations go after the lineup.
        StationStore.add(app, mine)
        StationStore.add(app, station("stub-two"))
        assertEquals(listOf("stub-one", "stub-two", "stub-three", "user-1"), ids())
        assertTrue(StationStore.isUserAdded(app, mine))
        StationStore.select(app, mine)
        // Removing a lineup station has no effect, and removing the selected user station moves
        // the selection to stub-one.
        StationStore.remove(app, StationStore.all(app).first())
        StationStore.remove(app, mine)
        assertEquals(listOf("stub-one", "stub-two", "stub-three"), ids())
        assertEquals("stub-one", Prefs(app).stationID)
        val one = StationStore.all(app).first()
        StationStore.rename(app, one, "  Mine  ")
        // The stored name is trimmed.
        assertEquals("Mine", StationStore.all(app).first().name)
        StationStore.rename(app, one, "Stub One")
        // Renaming back to the lineup name drops the override, leaving an empty names map.
        assertEquals("{}", Prefs(app).names)
        StationStore.rename(app, one, "Other")
        // A blank name also clears the override.
        StationStore.rename(app, one, " ")
        assertEquals("Stub One", StationStore.all(app).first().name)
    }

    @Test fun probeTakesAStreamsIcyHeadersAndHomepageLogoAndRejectsTheRest() {
        val found = StationProbe.probe(radio.streamURL("stub-two"))!!
        val site = "http://127.0.0.1:${radio.streamPort}/stub-two/"
        // Info holds the icy name, the bitrate, a false flag, the homepage, and the logo found on
        // that page.
        assertEquals(StationProbe.Info("Stub Two", 128, false, site, site + "logo.png"), found.info)
        assertEquals(radio.streamURL("stub-two"), found.url)
        assertNull("not found", StationProbe.probe("http://127.0.0.1:${radio.streamPort}/none/live.mp3"))
        // A page that answers but is not audio is rejected, as are a URL with no host and an
        // address where nothing listens.
        assertNull("a web page is no stream", StationProbe.probe(site))
        assertNull("no host", StationProbe.probe("http://"))
        assertNull("nothing listens", StationProbe.probe("127.0.0.1:1/live"))
    }

    @Test fun dataSaverPicksTheLowerStreamOnlyWhereItApplies() {
        assertEquals(listOf(false, false, false, true, true, true),
            listOf(DataSaver.OFF.active(false), DataSaver.OFF.active(true), DataSaver.METERED.active(false),
                DataSaver.METERED.active(true), DataSaver.ALWAYS.active(false), DataSaver.ALWAYS.active(true)))
        // A null or unknown stored value falls back to METERED.
        assertEquals(DataSaver.METERED, DataSaver.from(null))
        assertEquals(DataSaver.METERED, DataSaver.from("GONE"))
        val both = station("both", low = "http://low", lowKbps = 48)
        assertEquals("http://low" to 48, both.url(true) to both.kbps(true))
        assertEquals(both.audioURL to 128, both.url(false) to both.kbps(false))
        // A low stream without its own bitrate reports the main 128.
        assertEquals(128, station("nokbps", low = "http://low").kbps(true))
        assertEquals(station("single").audioURL, station("single").url(true))
        // 128 kbit/s gives 128 × 3600 / 8 / 1000 = 57.6, reported as 57; saving at 48 kbit/s gives
        // 21.6, reported as 21.
        assertEquals(57, both.megabytesPerHour())
        assertEquals(21, both.megabytesPerHour(saving = true))
    }

    @Test fun stationJsonTakesDefaultsAndRejectsBadLists() {
        val s = Station.parse("""{"stations":[{"id":"a","name":"A","audioURL":"u","lowKbps":0}]}""")!!.single()
        // The missing mark takes the name, the missing bitrate becomes 128, a lowKbps of 0 becomes
        // null, and the missing accent gets a default.
        assertEquals(listOf("A", 128, null, "#8E8E93"), listOf(s.mark, s.audioKbps, s.lowKbps, s.accent))
        // One station without a name rejects the whole list.
        assertNull(Station.parse("""{"stations":[{"id":"a","audioURL":"u"}]}"""))
        assertEquals(listOf(s), Station.listFromJSON(Station.listToJSON(listOf(s))))
        // An entry that cannot be read is dropped, giving an empty list instead of null.
        assertEquals(emptyList<Station>(), Station.listFromJSON("[{}]"))
    }

    @Test fun recorderReportsAStreamItCannotReadAndStopsWhenTheStreamEnds() {
        val recorder = StreamRecorder(app)
        recorder.startRecording("http://127.0.0.1:${radio.streamPort}/none/live.mp3")
        // Polls at most 100 times at 50 ms intervals, about 5 s.
        repeat(100) { if (recorder.recordingState.value != RecordingState.ERROR) Thread.sleep(50) }
        assertEquals(RecordingState.ERROR, recorder.recordingState.value)
        // A homepage is a stream that the server ends.
        recorder.startRecording("http://127.0.0.1:${radio.streamPort}/stub-one/")
        repeat(100) { if (recorder.recordingState.value != RecordingState.IDLE) Thread.sleep(50) }
        assertEquals(RecordingState.IDLE, recorder.recordingState.value)
        Thread.sleep(1_200)
        // Over a second later the elapsed time is still 0, so the counter stopped along with the
        // recording.
        assertEquals(0, recorder.elapsedTime.value)
    }
}
