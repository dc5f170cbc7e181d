/*
 * Builds the stations sheet and its two child sheets, one for editing a station and one for adding
 * one. StationsSheet collects the view model's station list, current station and logo map as
 * state, and draws one row per station. Row actions call the view model directly, except rename,
 * which stores the station locally and opens EditStationSheet. The add row sets a flag that shows
 * AddStationSheet. That sheet probes an address through vm.probe and, on save, passes a renamed
 * copy of the probed station to vm.add. Each child sheet closes by clearing the flag or the
 * renaming state that opened it.
 */
package com.tortevik.radio1063.ui

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.tortevik.radio1063.PlayerViewModel
import com.tortevik.radio1063.R
import com.tortevik.radio1063.Station

/** Stations sheet: rows to select, rename, move up/down and delete stations,
 *  plus adding a station by probing a stream address. */
@Composable
fun StationsSheet(vm: PlayerViewModel, onClose: () -> Unit) {
    // Collected with lifecycle awareness, so flow updates reach the UI only while the lifecycle is
    // at least started, and each new value recomposes the sheet.
    val stations by vm.stations.collectAsStateWithLifecycle()
    val current by vm.station.collectAsStateWithLifecycle()
    val logos by vm.logos.collectAsStateWithLifecycle()

    // Both values are kept across recompositions but lost when this sheet leaves the composition;
    // a null renaming means no edit sheet is shown.
    var showAdd by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf<Station?>(null) }

    Sheet(
        title = stringResource(R.string.stations_title),
        onClose = onClose,
    ) {
        LazyColumn(Modifier.padding(horizontal = 8.dp)) {
            // Keying by id keeps each row's identity across reorders from move, so ids must be
            // unique: duplicate keys make the lazy list throw. The current row is matched by id,
            // not by object equality, so an edited copy of the playing station still counts as
            // current.
            items(stations, key = { it.id }) { s ->
                StationRow(
                    station = s,
                    isCurrent = current.id == s.id,
                    isUserAdded = vm.isUserAdded(s),
                    logo = logos[s.id],
                    onSelect = { vm.select(s) },
                    onRename = { renaming = s },
                    onUp = { vm.move(s, -1) },
                    onDown = { vm.move(s, +1) },
                    onDelete = { vm.remove(s) }
                )
            }
            // The add row is the last list item, so it scrolls with the stations; tapping it only
            // flips showAdd.
            item {
                SystemRow(
                    accent = Theme.Phosphor,
                    label = stringResource(R.string.add_station),
                    onClick = { showAdd = true }
                )
            }
        }
    }

    // While showAdd is true the add sheet stays composed, and closing it removes it along with its
    // remembered fields, so reopening starts blank.
    if (showAdd) {
        AddStationSheet(vm, onClose = { showAdd = false })
    }
    // renaming is a snapshot taken at tap time, so the edit sheet is fed the matching entry from
    // the current list, which shows renames and logo changes. If the station has left the list,
    // the snapshot is used instead.
    renaming?.let { target ->
        val live = stations.firstOrNull { it.id == target.id } ?: target
        EditStationSheet(vm, live, logos[live.id], onClose = { renaming = null })
    }
}

/**
 * Name changes apply only through Save, which passes the typed text untrimmed to vm.rename and
 * then closes. Artwork changes go to the view model at once through the picker, the reset button
 * or the url check. Closing without Save drops the typed name.
 */
@Composable
private fun EditStationSheet(vm: PlayerViewModel, station: Station, logo: Bitmap?, onClose: () -> Unit) {
    // The original name is shown as the placeholder when the name field is empty, and is inserted
    // into the hint text.
    val original = vm.originalName(station)
    // Keyed by station id, so opening another station resets the field. A later name update for
    // the same id does not overwrite what the user has typed.
    var name by remember(station.id) { mutableStateOf(station.name) }
    // The artwork address always starts empty and is not cleared after it is submitted.
    var url by remember(station.id) { mutableStateOf("") }
    // Read again on each recomposition, so the reset button appears or disappears as the view
    // model reports custom artwork.
    val customArt = vm.isCustomArtwork(station)
    // The photo picker returns a null uri when the user cancels, and that case is ignored.
    val pickArtwork = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
        onResult = { uri -> uri?.let { vm.pickArtwork(station, it) } }
    )

    Sheet(
        title = stringResource(R.string.edit_station),
        onClose = onClose,
        trailing = {
            TextButton(onClick = { vm.rename(station, name); onClose() }) {
                Text(stringResource(R.string.save), color = Theme.ink, style = MonoSmall)
            }
        }
    ) {
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The logo comes from the caller's live map, so new artwork shows here once the view
            // model publishes it.
            StationCover(station, logo, 128.dp)

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // ImageOnly limits the system picker to images.
                TextButton(onClick = {
                    pickArtwork.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }) {
                    Text(stringResource(R.string.pick_image), color = Theme.ink, style = MonoSmall)
                }
                if (customArt) {
                    TextButton(onClick = { vm.resetArtwork(station) }) {
                        Text(stringResource(R.string.reset_artwork), color = Theme.ink, style = MonoSmall)
                    }
                }
            }

            // The check button stays disabled while the text is blank. Once it is enabled, it
            // sends the raw text to vm.artworkURL.
            OutlinedTextField(
                value = url,
                onValueChange = { url = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("url", fontFamily = MonoFont, fontSize = 12.sp, color = Theme.inkSoft) },
                trailingIcon = {
                    IconButton(onClick = { vm.artworkURL(station, url) }, enabled = url.isNotBlank()) {
                        Icon(Icons.Filled.Check, null, tint = Theme.ink)
                    }
                },
                singleLine = true
            )

            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("name", fontFamily = MonoFont, fontSize = 12.sp, color = Theme.inkSoft) },
                placeholder = {
                    Text(original, fontFamily = MonoFont, fontSize = 12.sp)
                },
                singleLine = true
            )

            Text(
                text = stringResource(R.string.rename_hint, original),
                color = Theme.inkSoft,
                fontSize = 12.sp,
                modifier = Modifier.fillMaxWidth()
            )

            Spacer(Modifier.height(20.dp))
        }
    }
}

/**
 * A stateless row: it only reports taps through callbacks. A tap on an icon button is handled by
 * that button and does not select the row.
 */
@Composable
private fun StationRow(
    station: Station, isCurrent: Boolean, isUserAdded: Boolean, logo: Bitmap?,
    onSelect: () -> Unit, onRename: () -> Unit, onUp: () -> Unit, onDown: () -> Unit, onDelete: () -> Unit
) {
    // The accent tints the current row's background at 10% alpha and colours the playing icon.
    val accent = accentColor(station.accent)

    // The outer 4dp padding sits outside the clip and the click area, so the gap between rows is
    // not tappable. The inner padding sits inside both, so the highlight and ripple cover the
    // whole padded row.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (isCurrent) accent.copy(alpha = 0.10f) else Theme.canvas)
            .clickable(onClick = onSelect)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        StationCover(station, logo, 44.dp)

        // Weight 1f gives the text the width left over after the cover and buttons, and
        // single-line limits keep the row height fixed.
        Column(Modifier.weight(1f).padding(start = 12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(station.name, color = Theme.ink,
                fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1)
            // An empty subtitle falls back to the bitrate, for example audioKbps 128 gives "128
            // kbit/s".
            Text(station.subtitle.ifEmpty { "${station.audioKbps} kbit/s" },
                color = Theme.inkSoft, fontSize = 12.sp, maxLines = 1)
        }

        // The equaliser icon marks only the current station.
        if (isCurrent) {
            Icon(Icons.Filled.GraphicEq, null, Modifier.size(18.dp), tint = accent)
        }

        IconButton(onClick = onRename) { Icon(Icons.Outlined.Edit, stringResource(R.string.rename_station), tint = Theme.ink, modifier = Modifier.size(18.dp)) }
        // The up and down buttons show for every row; the caller maps them to move offsets of -1
        // and +1.
        IconButton(onClick = onUp) { Icon(Icons.Filled.KeyboardArrowUp, stringResource(R.string.a11y_move_up), tint = Theme.ink, modifier = Modifier.size(22.dp)) }
        IconButton(onClick = onDown) { Icon(Icons.Filled.KeyboardArrowDown, stringResource(R.string.a11y_move_down), tint = Theme.ink, modifier = Modifier.size(22.dp)) }
        // Only stations the view model reports as user-added can be deleted.
        if (isUserAdded) {
            IconButton(onClick = onDelete) { Icon(Icons.Outlined.Delete, stringResource(R.string.a11y_delete), tint = Theme.ink, modifier = Modifier.size(18.dp)) }
        }
    }
}

// Add station (stream probe)

@Composable
private fun AddStationSheet(vm: PlayerViewModel, onClose: () -> Unit) {
    // value holds the address being probed and name holds the name to save. found is the probe
    // result, and failed is true only after a probe returned nothing.
    var value by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var checking by remember { mutableStateOf(false) }
    var found by remember { mutableStateOf<Station?>(null) }
    var failed by remember { mutableStateOf(false) }

    Sheet(
        title = stringResource(R.string.add_station),
        onClose = onClose,
        trailing = {
            when {
                // The branch order matters: a running probe shows the spinner even if an older
                // result exists, then a found station shows Save, and otherwise Check is shown.
                checking -> CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                // Save needs a non-blank name. The stored station is the probed one with the
                // trimmed name, and its subtitle is the first five characters of that name, e.g. "
                // Jazz Radio " gives name "Jazz Radio" and subtitle "Jazz ".
                found != null -> {
                    TextButton(
                        onClick = {
                            found?.let { vm.add(it.copy(name = name.trim(), subtitle = name.trim().take(5))) }
                            onClose()
                        },
                        enabled = name.isNotBlank()
                    ) { Text(stringResource(R.string.save), color = Theme.ink, style = MonoSmall) }
                }
                else -> {
                    // This button shows only when no probe is running and nothing has been found.
                    // The callback clears checking before publishing the result, so the spinner
                    // gives way to Save or to the error text. The probed name is filled in only if
                    // the user has not typed one. A result for an address edited since is dropped.
                    TextButton(onClick = {
                        checking = true; failed = false
                        val probed = value
                        vm.probe(value) { station ->
                            checking = false
                            // value is read when the callback runs, while probed was captured at
                            // the tap. The comparison is by text, so an address edited and then
                            // typed back to the same string still accepts the result.
                            if (value != probed) return@probe
                            found = station
                            // A null station turns on the error text, and a station shows the
                            // found section.
                            failed = station == null
                            if (station != null && name.isBlank()) name = station.name
                        }
                    }, enabled = value.isNotBlank()) {
                        Text(stringResource(R.string.check), color = Theme.ink, style = MonoSmall)
                    }
                }
            }
        }
    ) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Editing the address clears the result and the error, so Save gives way to Check
            // again. Any name already filled in is kept.
            OutlinedTextField(
                value = value,
                onValueChange = { value = it; found = null; failed = false },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("url", fontFamily = MonoFont, fontSize = 12.sp, color = Theme.inkSoft) },
                singleLine = true
            )

            // One line serves as both the hint and the error, switching text and colour on failed.
            Text(
                text = if (failed) stringResource(R.string.stream_invalid)
                else stringResource(R.string.stream_url_hint),
                color = if (failed) Theme.live else Theme.inkSoft,
                fontSize = 12.sp
            )

            // Shown only after a successful probe; the name typed here is the one Save uses.
            found?.let { station ->
                SectionHeader(stringResource(R.string.stream_found), Modifier.padding(start = 0.dp))
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("name", fontFamily = MonoFont, fontSize = 12.sp, color = Theme.inkSoft) },
                    singleLine = true
                )

                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(stringResource(R.string.broadcast), color = Theme.ink, fontSize = 14.sp)
                    // The bitrate shown is the probed stream's, read from the found station.
                    Text("${station.audioKbps} kbit/s", color = Theme.inkSoft, fontSize = 14.sp)
                }
            }
        }
    }
}
