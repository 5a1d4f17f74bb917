package com.draroren.mamairie2026

import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.Executors

/**
 * Waits until [cond] holds. Under Robolectric's paused looper, Compose's waitUntil does not run the
 * coroutine hops back to the main thread by itself: the main looper is idled on every poll.
 */
fun AndroidComposeTestRule<*, *>.waitFor(timeoutMs: Long = 20_000, cond: () -> Boolean) =
    waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idle(); cond() }

/**
 * A local server on 127.0.0.1 answering (status, body) for each request URI, several at once; stop
 * it when done.
 */
fun serve(answer: (String) -> Pair<Int, String>): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { ex ->
            val (code, body) = answer(ex.requestURI.toString())
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
