/*
 * Draws the first-run language picker as a full-screen scrolling column. The choice lives only in
 * local state, seeded from current. Tapping a row changes the highlighted option, and only the
 * continue button passes the choice out through onPick. The caller decides what to store and when
 * to leave this screen.
 */
package com.tortevik.radio1063.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortevik.radio1063.AppLanguage
import com.tortevik.radio1063.R

/**
 * First-run screen: pick the app language. [current] is preselected; nothing is stored until the
 * continue button hands the choice to [onPick].
 */
@Composable
fun LanguageGate(current: AppLanguage, onPick: (AppLanguage) -> Unit) {
    // remember has no key, so a new current passed after the first composition does not reset a
    // choice the user has already made.
    var choice by remember { mutableStateOf(current) }

    Surface(Modifier.fillMaxSize(), color = Theme.canvas) {
        // Scrolls when the screen is short or the font scale is large.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 28.dp, vertical = 40.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            BrandMark(72.dp)
            Spacer(Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.welcome_title),
                color = Theme.ink,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Text(
                text = stringResource(R.string.welcome_subtitle),
                color = Theme.inkSoft,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))

            // The whole row is the radio target; the button itself takes no clicks.
            Column(Modifier.fillMaxWidth().selectableGroup()) {
                // Rows follow the declaration order of AppLanguage, and every entry is offered.
                AppLanguage.entries.forEach { opt ->
                    val selected = opt == choice
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .selectable(
                                selected = selected,
                                onClick = { choice = opt },
                                role = Role.RadioButton,
                            )
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(
                            selected = selected,
                            onClick = null,
                            colors = RadioButtonDefaults.colors(
                                selectedColor = Theme.ink,
                                unselectedColor = Theme.inkSoft,
                            ),
                        )
                        Text(
                            text = opt.displayName,
                            modifier = Modifier.padding(start = 12.dp, top = 10.dp, bottom = 10.dp),
                            color = Theme.ink,
                            fontSize = 16.sp,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    }
                }
            }

            Spacer(Modifier.height(8.dp))
            // onPick is called on every press, even when the choice still equals current, and it
            // gets whatever is highlighted at that moment.
            Button(
                onClick = { onPick(choice) },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Theme.control,
                    contentColor = Theme.canvas,
                ),
            ) {
                Text(
                    text = stringResource(R.string.welcome_continue),
                    modifier = Modifier.padding(vertical = 4.dp),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
