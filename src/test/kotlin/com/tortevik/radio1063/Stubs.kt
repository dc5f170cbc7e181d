/*
 * Starts the stub radio on first use of radio; every later use gets that same running instance.
 */
package com.tortevik.radio1063

import com.tortevik.radio1063.stubs.StubRadio
import java.io.File

/** One set of stub servers for the whole test run (the lineup holds port 443). */
object Stubs {
    val radio: StubRadio by lazy { StubRadio(File("target/stub/stub.p12")).start() }
}
