/*
 * Covers the sheets opened from the player: the station list with select, reorder, rename and
 * artwork, the add-station probe, About, Settings, and the offline, metered and stream-failure
 * notices. Checks read StationStore, Prefs and RadioState, along with the stub server's request
 * log, which proves the app fetched what it should. logo() reaches into the activity's
 * PlayerViewModel to read the loaded bitmap, so it needs a launched scenario.
 */
package com.tortevik.radio1063

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL

/** The stations, add-station, about and settings sheets, and the notices. */
class SheetsTest : AppTest() {
    private fun ids() = StationStore.all(app).map { it.id }

    /** The corner pixel of the logo that the player shows for station [id]. */
    private fun logo(id: String): Int? {
        var vm: PlayerViewModel? = null
        // onActivity runs on the main thread, and ViewModelProvider hands back the activity's
        // existing PlayerViewModel rather than a new one.
        host.scenario!!.onActivity { vm = ViewModelProvider(it)[PlayerViewModel::class.java] }
        // Returns null until a logo has loaded for that id, which lets runUntil keep waiting.
        return vm!!.logos.value[id]?.getPixel(0, 0)
    }

    private fun icon(description: String, index: Int) {
        // Several rows share one icon description, so the index picks the row.
        compose.onAllNodes(hasContentDescription(description))[index].performClick()
        host.run(300)
    }

    @Test fun stationsSheetSelectsMovesRenamesAndSetsArtwork() {
        open()
        tap("Manage")
        tap("Stub Two")
        assertTrue(host.runUntil { RadioState.station.value?.id == "stub-two" })
        // Move down on the top row puts stub-one below stub-two. Move up on the new top row then
        // leaves the order as it is, since the top row cannot go higher.
        icon("Move down", 0)
        assertEquals(listOf("stub-two", "stub-one", "stub-three"), ids())
        icon("Move up", 0)
        assertEquals(listOf("stub-two", "stub-one", "stub-three"), ids())
        // Index 2 is the third row, stub-three.
        icon("Rename station", 2)
        type("name", "Third")
        tap("Save")
        assertEquals("Third", StationStore.all(app).last().name)
        icon("Rename station", 2)
        // The stub serves stub-one's logo at this address, and here it becomes the third station's
        // artwork URL.
        val logo = "http://127.0.0.1:${radio.streamPort}/stub-one/logo.png"
        type("url", logo)
        // Counting earlier fetches forces the check below to see a new request.
        val fetched = radio.requests.count { it.endsWith("/stub-one/logo.png") }
        // The click target is the clickable node inside the text field whose text contains url.
        compose.onNode(hasClickAction() and hasAnyAncestor(hasSetTextAction() and hasText("url", substring = true))).performClick()
        assertTrue(host.runUntil { radio.requests.count { it.endsWith("/stub-one/logo.png") } > fetched && shown("Reset artwork") })
        // Stub One's logo is orange in its corner; Stub Three's own is green.
        assertTrue(host.runUntil { logo("stub-three") == 0xFFD9480F.toInt() })
        tap("Reset artwork")
        assertTrue(host.runUntil { !StationArtwork.isCustom(app, StationStore.all(app).last()) })
        tap("Choose image")
        // The picker receives the same image bytes read straight from the stub, so picking a file
        // also takes the custom-artwork path.
        host.pick(URL(logo).openStream())
        assertTrue(host.runUntil { shown("Reset artwork") })
        assertTrue(StationArtwork.isCustom(app, StationStore.all(app).last()))
        // Saving an empty name returns the station to its lineup name.
        type("name", "")
        tap("Save")
        assertEquals("Stub Three", StationStore.all(app).last().name)
    }

    @Test fun addStationProbesTheAddressAndSavesIt() {
        open()
        tap("Manage")
        tap("Add station")
        // A local socket with a backlog of one, answered only when the test chooses, holds the
        // first check open while the address is edited.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { slow ->
            type("url", "http://127.0.0.1:${slow.localPort}/old.mp3")
            tap("Check")
            type("url", "http://127.0.0.1:${radio.streamPort}/nowhere/live.mp3")
            // The first address answers as a stream only after the edit; its result is not for the new one.
            slow.accept().use { s ->
                s.getInputStream().bufferedReader().let { r -> while (!r.readLine().isNullOrEmpty()) Unit }
                // Answers as an audio stream only after the request headers have been read up to
                // the blank line.
                s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: Old\r\n\r\n".toByteArray())
            }
        }
        assertTrue(host.runUntil { shown("Check") || shown("STREAM FOUND") })
        // The late answer belonged to the old address, so STREAM FOUND must not show for the
        // edited one.
        assertFalse(shown("STREAM FOUND"))
        tap("Check")
        waitFor("No playable stream")
        type("url", radio.streamURL("stub-three"))
        tap("Check")
        waitFor("STREAM FOUND")
        // The bitrate shown comes from the probed stream.
        waitFor("128 kbit/s")
        tap("Save")
        host.run(500)
        val added = StationStore.all(app).last()
        // The probe supplies the saved station's name and its homepage logo URL.
        assertTrue(StationStore.isUserAdded(app, added))
        assertEquals("Stub Three", added.name)
        assertEquals("http://127.0.0.1:${radio.streamPort}/stub-three/logo.png", added.logoURL)
        // The first Delete icon removes the added station, leaving the three fetched ones in their
        // order.
        icon("Delete", 0)
        assertEquals(listOf("stub-one", "stub-two", "stub-three"), ids())
    }

    @Test fun aboutSheetShowsTheCurrentStreamsBitrateAndDataUse() {
        open()
        tap("About")
        waitFor("Internet radio, simply")
        waitFor("CURRENT STATION")
        waitFor("128 kbit/s")
        // 128 kbit/s over an hour is 128000 / 8 × 3600 bytes, about 57.6 MB, shown as ~57.
        waitFor("~57 MB/h")
        tap("Close")
        assertFalse(shown("Internet radio, simply"))
    }

    @Test fun settingsSheetStoresTheDataSaverAndTheStartSwitches() {
        open()
        tap("Settings")
        tap("Always")
        assertEquals(DataSaver.ALWAYS, Prefs(app).dataSaver)
        assertTrue(host.runUntil { RadioState.saving.value })
        // Always switches the playing station to its low stream, which shows up as a new request.
        assertTrue(host.runUntil { "GET /stub-one/low.mp3" in radio.requests })
        // One tap turns autostart off and another turns openOnStart on.
        tap("Start playing after device start")
        assertFalse(Prefs(app).autostart)
        tap("Open the app on device start")
        assertTrue(Prefs(app).openOnStart)
        tap("Off")
        assertEquals(DataSaver.OFF, Prefs(app).dataSaver)
        assertTrue(host.runUntil { !RadioState.saving.value })
    }

    @Test fun noticesForOfflineMeteredAndAFailedStream() {
        // The first station's stream address is not one the stub serves, while the second is a
        // working stub stream.
        radio.lineupBody = """{"stations":[{"id":"dead","name":"Dead","audioURL":"http://127.0.0.1:${radio.streamPort}/dead/live.mp3"},
            {"id":"stub-one","name":"Stub One","audioURL":"${radio.streamURL("stub-one")}"}]}"""
        open()
        host.network(online = false)
        waitFor("No internet connection")
        host.network(online = true)
        // Wi-Fi to mobile data: the new network comes up before the old one goes.
        host.network(online = true, metered = true, id = 101)
        // Dropping the older network still leaves the metered one, so no offline notice appears.
        host.network(online = false)
        assertFalse(shown("No internet connection"))
        tap("Play")
        // Allows up to 60 s for the dead stream's retries to run out.
        assertTrue(host.runUntil(60_000) { RadioState.needsRetry.value })
        waitFor("The stream could not be played")
        // Counting the earlier requests means Retry has to cause new ones.
        val tries = radio.requests.count { it.startsWith("GET /dead/") }
        tap("Retry")
        assertTrue(host.runUntil { radio.requests.count { it.startsWith("GET /dead/") } > tries })
        tap("Next station")
        assertTrue(host.runUntil { RadioState.status.value == PlaybackStatus.PLAYING })
        // Now on a metered network and playing at 128 kbit/s, the app shows the per-hour data
        // warning.
        waitFor("Mobile data: about 57 MB per hour")
        assertFalse(shown("The stream could not be played"))
    }
}
