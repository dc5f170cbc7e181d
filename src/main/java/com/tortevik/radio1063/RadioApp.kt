package com.tortevik.radio1063

import android.app.Application

class RadioApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Apply the stored language before any UI is shown.
        Prefs(this).language?.let { AppLanguage.apply(it) }
        // Called at process start so the connectivity flows are being fed before any screen reads
        // them.
        NetworkStatus.start(this)
    }
}
