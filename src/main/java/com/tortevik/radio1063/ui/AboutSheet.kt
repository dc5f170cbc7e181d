/*
 * Builds the about and settings sheets inside the shared Sheet frame, choosing between them with
 * one flag. The about content shows fixed texts, the current station rows and the installed
 * version name. The settings content collects the data saver mode and two boolean preferences from
 * PlayerViewModel, and writes each change back through the ViewModel. Radio rows and switch rows
 * make the whole row the click target and leave the inner control passive.
 */
package com.tortevik.radio1063.ui

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.tortevik.radio1063.DataSaver
import com.tortevik.radio1063.PlayerViewModel
import com.tortevik.radio1063.R

/**
 * The about sheet, or with [settings] the settings sheet. Both share the sheet frame and a
 * scrolling column.
 */
@Composable
fun AboutSheet(vm: PlayerViewModel, settings: Boolean = false, onClose: () -> Unit) {
    // Both sheets close the same way, through onClose from the close button or back.
    Sheet(
        title = stringResource(if (settings) R.string.settings_title else R.string.about_title),
        onClose = onClose,
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp),
        ) {
            if (settings) SettingsContent(vm) else AboutContent(vm)
        }
    }
}

/**
 * The station and saving flows are collected as State objects rather than delegated values, so the
 * objects themselves can be handed on and used as remember keys.
 */
@Composable
private fun AboutContent(vm: PlayerViewModel) {
    val stationState = vm.station.collectAsStateWithLifecycle()
    val savingState = vm.saving.collectAsStateWithLifecycle()
    // The rows read both states themselves, so the lambda is built once per pair of states.
    val currentRows: @Composable () -> Unit =
        remember(stationState, savingState) { stationInfoRows(stationState, savingState) }
    val context = LocalContext.current
    // The version name is read once per context. A null versionName shows as an empty string in
    // the version line.
    val versionName = remember(context) {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }

    Text(
        text = stringResource(R.string.about_tagline),
        color = Theme.ink,
        fontSize = 18.sp,
        fontWeight = FontWeight.SemiBold,
    )
    Text(
        text = stringResource(R.string.about_body),
        modifier = Modifier.padding(top = 8.dp),
        color = Theme.inkSoft,
        fontSize = 14.sp,
        lineHeight = 20.sp,
    )

    SectionHeader(stringResource(R.string.section_does), Modifier.padding(top = 28.dp, bottom = 4.dp))
    DoesItem(R.string.does_background, R.string.does_background_body)
    DoesItem(R.string.does_car, R.string.does_car_body)
    DoesItem(R.string.does_list, R.string.does_list_body)
    DoesItem(R.string.does_data, R.string.does_data_body)

    SectionHeader(stringResource(R.string.section_current), Modifier.padding(top = 28.dp, bottom = 4.dp))
    currentRows()

    SectionHeader(stringResource(R.string.section_author), Modifier.padding(top = 28.dp, bottom = 4.dp))
    ValueRow(stringResource(R.string.author), stringResource(R.string.author_role))
    Text(
        text = stringResource(R.string.contact),
        color = Theme.inkSoft,
        fontSize = 13.sp,
    )

    Line()
    // The version string resource takes the version name as its single format argument.
    ValueRow(stringResource(R.string.app_name), stringResource(R.string.version, versionName))

    Text(
        text = stringResource(R.string.about_footer),
        modifier = Modifier.padding(top = 20.dp, bottom = 8.dp),
        color = Theme.inkSoft,
        fontSize = 12.sp,
    )
}

/** One "what it does" entry: a title line and its explanation. */
@Composable
private fun DoesItem(@StringRes title: Int, @StringRes body: Int) {
    Column(
        Modifier.padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            text = stringResource(title),
            color = Theme.ink,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
        )
        Text(
            text = stringResource(body),
            color = Theme.inkSoft,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
    }
}

/**
 * All three settings are collected with lifecycle awareness, so no collection runs while the
 * screen is stopped.
 */
@Composable
private fun SettingsContent(vm: PlayerViewModel) {
    val mode by vm.dataSaver.collectAsStateWithLifecycle()
    val autostart by vm.autostart.collectAsStateWithLifecycle()
    val openOnStart by vm.openOnStart.collectAsStateWithLifecycle()
    // The setters are remembered per ViewModel instance, like the transport click handlers.
    val setAutostart = remember(vm) { AutostartSetter(vm) }
    val setOpenOnStart = remember(vm) { OpenOnStartSetter(vm) }

    SectionHeader(stringResource(R.string.section_data), Modifier.padding(bottom = 4.dp))
    // The whole row is the radio target; the button itself takes no clicks.
    Column(Modifier.fillMaxWidth().selectableGroup()) {
        // The list order fixes the display order of the data saver options. Selection compares
        // each option with the collected mode, so exactly the stored mode shows as selected.
        listOf(
            DataSaver.OFF to R.string.data_saver_off,
            DataSaver.METERED to R.string.data_saver_metered,
            DataSaver.ALWAYS to R.string.data_saver_always,
        ).forEach { (option, label) ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectable(
                        selected = mode == option,
                        onClick = { vm.setDataSaver(option) },
                        role = Role.RadioButton,
                    )
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With onClick null the button has no click handling of its own, and the row's
                // selectable modifier gives the single click and announcement.
                RadioButton(selected = mode == option, onClick = null)
                Text(
                    text = stringResource(label),
                    modifier = Modifier.padding(start = 12.dp, top = 10.dp, bottom = 10.dp),
                    color = Theme.ink,
                    fontSize = 15.sp,
                )
            }
        }
    }
    Text(
        text = stringResource(R.string.data_saver_note),
        modifier = Modifier.padding(top = 4.dp),
        color = Theme.inkSoft,
        fontSize = 12.sp,
    )

    SectionHeader(stringResource(R.string.section_app), Modifier.padding(top = 28.dp, bottom = 4.dp))
    // The switch rows show the collected values and call the remembered setters. A value changes
    // on screen only when the ViewModel's flow emits the new one.
    SwitchRow(stringResource(R.string.autostart_label), autostart, setAutostart)
    Text(
        text = stringResource(R.string.autostart_note),
        color = Theme.inkSoft,
        fontSize = 12.sp,
    )
    Line()
    SwitchRow(stringResource(R.string.open_on_start_label), openOnStart, setOpenOnStart)
}

/** A label with a switch at the end of the row. */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, onValueChange = onCheckedChange, role = Role.Switch)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier
                .weight(1f)
                .padding(end = 12.dp),
            color = Theme.ink,
            fontSize = 15.sp,
        )
        // With onCheckedChange null the Switch does not handle clicks itself. The row's toggleable
        // modifier flips the value and announces it as a switch.
        Switch(checked = checked, onCheckedChange = null)
    }
}
