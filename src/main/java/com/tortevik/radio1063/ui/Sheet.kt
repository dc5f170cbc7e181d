/*
 * Defines the sheet frame and the row pieces the app's sheets are built from. Sheet shows a
 * full-screen dialog with a top row of close button, title and trailing actions, then a hairline,
 * then the content in the remaining height. Back, the close button and any dismiss request all go
 * to the same onClose. SystemRow, SectionHeader, ValueRow and Line give lists and settings a
 * shared look in the theme colours.
 */
package com.tortevik.radio1063.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.tortevik.radio1063.R
import java.util.Locale

/**
 * A full-screen sheet: a close button, the title and optional trailing actions on top, a hairline,
 * then the content. Back closes it too.
 */
@Composable
fun Sheet(
    title: String,
    onClose: () -> Unit,
    trailing: @Composable () -> Unit = {},
    content: @Composable () -> Unit,
) {
    // With usePlatformDefaultWidth false the dialog is not limited to the platform's dialog width,
    // so the surface below can fill the screen.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(Modifier.fillMaxSize(), color = Theme.canvas) {
            Column(Modifier.fillMaxSize()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 4.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The close button calls the same onClose as a dismiss, so the caller has a
                    // single place to hide the sheet.
                    IconButton(onClick = onClose) {
                        Icon(
                            imageVector = Icons.Filled.Close,
                            contentDescription = stringResource(R.string.close),
                            tint = Theme.ink,
                        )
                    }
                    // The title takes the leftover width, so the trailing actions keep their size.
                    Text(
                        text = title,
                        modifier = Modifier
                            .padding(start = 4.dp)
                            .weight(1f),
                        color = Theme.ink,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // trailing runs inside the Row, so its items line up after the title in the
                    // order they are emitted.
                    trailing()
                }
                // The hairline sits between the top row and the content, outside the content's
                // weighted area, so it stays in place when the content scrolls.
                Line()
                // The content gets the height below the top row, so lazy lists and scrolling
                // columns inside it are bounded.
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                ) {
                    // content is placed in a Column, so several top-level items stack vertically.
                    content()
                }
            }
        }
    }
}

/** A list row that starts an action: an add icon and the label, both in [accent]. */
@Composable
fun SystemRow(accent: Color, label: String, onClick: () -> Unit) {
    // Clip comes before clickable so the ripple stays inside the rounded corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the label next to it already names the
        // action.
        Icon(Icons.Filled.Add, null, Modifier.size(20.dp), tint = accent)
        Text(
            text = label,
            modifier = Modifier.padding(start = 12.dp),
            color = accent,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/** A small uppercase label above a group of rows. */
@Composable
fun SectionHeader(text: String, modifier: Modifier = Modifier) {
    // Locale.ROOT keeps the uppercasing the same on every device locale.
    Text(
        text = text.uppercase(Locale.ROOT),
        modifier = modifier,
        color = Theme.inkSoft,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 1.4.sp,
    )
}

/** A label on the left and its value on the right. */
@Composable
fun ValueRow(label: String, value: String) {
    // The label's weight pushes the value to the right edge. A long label wraps instead of
    // squeezing the value.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = Theme.ink,
            fontSize = 14.sp,
        )
        Text(
            text = value,
            modifier = Modifier.padding(start = 12.dp),
            color = Theme.inkSoft,
            fontSize = 14.sp,
        )
    }
}

/** A hairline divider. */
@Composable
fun Line() {
    // This is the separator used by every sheet and list, so changing its colour here changes all
    // of them.
    HorizontalDivider(color = Theme.hairline)
}
