package com.tortevik.radio1063.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.tortevik.radio1063.AppLanguage
import com.tortevik.radio1063.FavoritesManager
import com.tortevik.radio1063.PlayerViewModel
import com.tortevik.radio1063.R
import com.tortevik.radio1063.Station

// Header bar of the player: station mark, name, favourite toggle, equalizer, sleep timer,
// language picker, settings and about buttons.
@Composable
private fun Header(
    station: Station,
    active: Boolean,
    vm: PlayerViewModel,
    showAbout: () -> Unit,
    showSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val lang by vm.language.collectAsStateWithLifecycle()
    // Null means no sleep timer is running; otherwise it is the remaining whole seconds.
    val sleepRemaining by vm.sleepRemaining.collectAsStateWithLifecycle()
    var menuOpen by remember { mutableStateOf(false) }
    var sleepMenuOpen by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // The manager is remembered without keys, so it is built once per Header and keeps the context
    // from the first composition; a second Header gets its own instance.
    val favoritesManager = remember { FavoritesManager(context) }
    val favorites by favoritesManager.favorites.collectAsStateWithLifecycle()
    val isFav = station.id in favorites
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StationMark(active, 4.dp, 22.dp)
        // Weight takes the leftover width, so the buttons keep their size and a long name is cut
        // to one line with an ellipsis.
        Text(
            text = station.name,
            modifier = Modifier
                .padding(start = 10.dp)
                .weight(1f),
            color = Theme.ink,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        FavoriteButton(isFav, { favoritesManager.toggle(station.id) })
        // Equalizer button; opens the equalizer dialog.
        var equalizerMenuOpen by remember { mutableStateOf(false) }
        Box {
            // Clip comes before clickable so the ripple stays rounded; padding after clickable
            // widens the touch area to 48 by 50 dp.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .clickable { equalizerMenuOpen = true }
                    .padding(horizontal = 12.dp, vertical = 13.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Filled.Tune,
                    contentDescription = "Equalizer",
                    modifier = Modifier.size(24.dp),
                    tint = Theme.inkSoft,
                )
            }
        }
        // Equalizer overlay dialog.
        if (equalizerMenuOpen) {
            // The dialog draws in its own window, so its place inside the Row does not affect
            // layout; back or an outside tap clears the flag.
            Dialog(
                onDismissRequest = { equalizerMenuOpen = false },
            ) {
                EqualizerPanel()
            }
        }
        // The Box anchors the dropdown so it opens at this button rather than at the row.
        Box {
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .clickable { sleepMenuOpen = true }
                    .padding(horizontal = 12.dp, vertical = 13.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon turns to full ink while a timer runs, so state shows even when space is
                // tight.
                Icon(
                    imageVector = Icons.Filled.Bedtime,
                    contentDescription = stringResource(R.string.sleep_title),
                    modifier = Modifier.size(24.dp),
                    tint = if (sleepRemaining == null) Theme.inkSoft else Theme.ink,
                )
                // Inline M:SS countdown beside the moon icon.
                sleepRemaining?.let { secs ->
                    val m = secs / 60
                    // Minutes are not capped at 59: 125 gives "2:05" and 3600 gives "60:00".
                    val s = secs % 60
                    // Seconds are padded to two digits.
                    Text(
                        text = "$m:${s.toString().padStart(2, '0')}",
                        color = Theme.ink,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(start = 6.dp),
                    )
                }
            }
            DropdownMenu(
                expanded = sleepMenuOpen,
                onDismissRequest = { sleepMenuOpen = false },
            ) {
                // Each pick hands whole minutes to the view model and closes the menu first;
                // picking again while running replaces the countdown.
                listOf(15, 30, 60).forEach { mins ->
                    DropdownMenuItem(
                        text = { SleepMinutesLabel(mins) },
                        onClick = {
                            sleepMenuOpen = false
                            vm.sleepTimer(mins)
                        },
                    )
                }
                // The off entry appears only while a timer runs; passing null cancels it.
                if (sleepRemaining != null) {
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.sleep_off)) },
                        onClick = {
                            sleepMenuOpen = false
                            vm.sleepTimer(null)
                        },
                    )
                }
            }
        }
        Box {
            // The label comes from the stored tag, and a choice stores the option's tag, keeping
            // both in step.
            Text(
                text = AppLanguage.from(lang).shortCode,
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .clickable { menuOpen = true }
                    .padding(horizontal = 13.dp, vertical = 14.dp),
                color = Theme.inkSoft,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
            DropdownMenu(
                expanded = menuOpen,
                onDismissRequest = { menuOpen = false },
            ) {
                AppLanguage.entries.forEach { opt ->
                    DropdownMenuItem(
                        text = { LanguageOptionLabel(opt) },
                        onClick = {
                            menuOpen = false
                            vm.setLanguage(opt.tag)
                        },
                    )
                }
            }
        }
        // Padding after clickable gives a 50 dp target around the 26 dp icon.
        Icon(
            imageVector = Icons.Filled.Settings,
            contentDescription = stringResource(R.string.settings_title),
            modifier = Modifier
                .clip(CircleShape)
                .clickable(onClick = showSettings)
                .padding(12.dp)
                .size(26.dp),
            tint = Theme.inkSoft,
        )
        Icon(
            imageVector = Icons.Filled.Info,
            contentDescription = stringResource(R.string.a11y_about),
            modifier = Modifier
                .clip(CircleShape)
                .clickable(onClick = showAbout)
                .padding(12.dp)
                .size(26.dp),
            tint = Theme.inkSoft,
        )
    }
}
