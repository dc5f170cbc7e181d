package com.tortevik.radio1063.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import com.tortevik.radio1063.R
import com.tortevik.radio1063.Station

/*
 * The stream rows of the about sheet, split by a hairline:
 *
 *   - station name + stream bitrate
 *   - approximate data use per hour
 *
 * Both follow the saving mode.
 */
internal fun stationInfoRows(
    stationState: State<Station>,
    savingState: State<Boolean>,
): @Composable () -> Unit = {
    val station: Station by stationState
    val saving: Boolean by savingState

    ValueRow(
        station.name,
        stringResource(R.string.stream_format, station.kbps(saving)),
    )

    Line()

    ValueRow(
        stringResource(R.string.section_data),
        "~${station.megabytesPerHour(saving)} MB/h",
    )
}
