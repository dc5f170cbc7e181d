package com.tortevik.radio1063.ui

import com.tortevik.radio1063.PlayerViewModel

/**
 * The autostart switch. Hands the value to the ViewModel.
 */
internal class AutostartSetter(private val viewModel: PlayerViewModel) : (Boolean) -> Unit {
    /**
     * Passes the switch's new state straight through, on every toggle.
     */
    override fun invoke(value: Boolean) = viewModel.setAutostart(value)
}
