package com.tortevik.radio1063.stubs

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.espresso.Espresso
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command's host (stubs/start.sh): starts the stub servers and the app under Robolectric
 * from the launcher intent, prints what the screen shows and the playback state, then reads a
 * person's actions from standard input, one a line, until EOF:
 * `tap <text>`, `type <field label> <text>`, `slide <n> <value>`, `pick <image file>`, `say <words>`,
 * `back`, `wait <seconds>`, `boot`, `network off|on|metered`, `widget`, `widget toggle`.
 */
@RunWith(RobolectricTestRunner::class)
class StartHost {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun run() {
        StubRadio(File("target/stub/stub.p12")).start().use { radio ->
            println("stub streams: " + listOf("stub-one", "stub-two", "stub-three").joinToString(" ") { radio.streamURL(it) })
            val host = DeviceHost().start()
            host.settle = { compose.waitForIdle() }
            host.launch()
            host.run(2_000)
            var widget: Int? = null
            fun show() {
                compose.waitForIdle()
                println("---- screen ----\n" + DeviceHost.screen(compose) + "---- " + host.playbackLine())
                widget?.let { println("---- widget: " + host.widgetText(it)) }
            }
            show()
            val input = System.`in`.bufferedReader()
            while (true) {
                val line = input.readLine()?.trim() ?: break
                if (line.isEmpty()) continue
                println("> $line")
                val word = line.substringBefore(' ')
                val rest = line.substringAfter(' ', "")
                runCatching {
                    when (word) {
                        "tap" -> DeviceHost.tap(compose, rest)
                        "type" -> DeviceHost.type(compose, rest.substringBefore(' '), rest.substringAfter(' ', ""))
                        "slide" -> DeviceHost.slide(compose, rest.substringBefore(' ').toInt(), rest.substringAfter(' ').toFloat())
                        "pick" -> host.pick(File(rest).inputStream())
                        "say" -> host.say(rest)
                        "back" -> Espresso.pressBackUnconditionally()
                        "wait" -> host.run((rest.toDouble() * 1000).toLong())
                        "boot" -> host.broadcast("android.intent.action.BOOT_COMPLETED")
                        "network" -> host.network(rest != "off", metered = rest == "metered")
                        "widget" -> if (rest == "toggle") {
                            // On a phone a person can tap a widget's toggle only after placing the
                            // widget. Here "widget toggle" places one first when none exists, then
                            // clicks its toggle view directly.
                            host.widgetView(widget ?: host.placeWidget().also { widget = it })
                                .findViewById<android.view.View>(com.tortevik.radio1063.R.id.widget_toggle).performClick()
                        } else if (widget == null) widget = host.placeWidget()
                        else -> println("? tap <text> | type <label> <text> | slide <n> <value> | pick <image file> | say <words> | back | wait <s> | boot | network off|on|metered | widget [toggle]")
                    }
                }.onFailure { println("! ${it.message?.lineSequence()?.firstOrNull()}") }
                host.run(1_000)
                show()
            }
        }
    }
}

fun main() {
    val result = JUnitCore.runClasses(StartHost::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
