package com.tortevik.radio1063.ui

import com.tortevik.radio1063.PlayerViewModel

/**
 * The "open on device start" switch. Hands the value to the ViewModel.
 */
internal class OpenOnStartSetter(private val viewModel: PlayerViewModel) : (Boolean) -> Unit {
    /**
     * Passes the switch's new state straight through, on every toggle.
     */
    override fun invoke(value: Boolean) = viewModel.setOpenOnStart(value)
}
