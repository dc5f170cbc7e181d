@file:JvmName("PrefsKt")

package com.tortevik.radio1063

/** Artwork source marking a listener-supplied local image. */
const val ARTWORK_LOCAL = "local"
