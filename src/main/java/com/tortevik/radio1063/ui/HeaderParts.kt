/*
 * Provides small header pieces that other screens place in their top bars and menus. These are the
 * brand mark with a status dot, a heart toggle for favourites, and text labels for sleep timer and
 * language menu entries. Each is stateless: the caller passes in the flag or value and any click
 * handler.
 */
package com.tortevik.radio1063.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import com.tortevik.radio1063.AppLanguage
import com.tortevik.radio1063.R

/**
 * The brand mark [width] wide with a round dot of size [dot] beside it. The dot is in the live
 * colour while [active], and a hairline grey otherwise.
 */
@Composable
fun StationMark(active: Boolean, dot: Dp, width: Dp) {
    // The dot is centred vertically against the mark, whatever the mark's height.
    Row(verticalAlignment = Alignment.CenterVertically) {
        BrandMark(width)
        // The gap equals the dot size, so it scales with the mark.
        Box(
            Modifier
                .padding(start = dot)
                .size(dot)
                .clip(CircleShape)
                .background(if (active) Theme.live else Theme.hairline),
        )
    }
}

/** Heart toggle: filled in the live colour when [isFav], an outline otherwise. */
@Composable
fun FavoriteButton(isFav: Boolean, onClick: () -> Unit) {
    // The icon and tint follow isFav only. The caller must flip the value in onClick for the heart
    // to change.
    IconButton(onClick = onClick) {
        Icon(
            imageVector = if (isFav) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
            contentDescription = "Favorite",
            tint = if (isFav) Theme.live else Theme.inkSoft,
        )
    }
}

/** Sleep menu entry for [mins] minutes. */
@Composable
fun SleepMinutesLabel(mins: Int) {
    // The minutes are the format argument of sleep_in, so 30 fills in 30.
    Text(stringResource(R.string.sleep_in, mins))
}

/** Language menu entry: short code, then the language's own name. */
@Composable
fun LanguageOptionLabel(opt: AppLanguage) {
    // Two spaces separate the code from the name, giving a visible gap in a plain text menu.
    Text("${opt.shortCode}  ${opt.displayName}")
}
