package com.draroren.mamairie2026

import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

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

/**
 * Runs [block] with the app's tabular API behind a local pass-through to the data stub that holds
 * back every request whose URI contains [held]; [answer] may give a request's body in the stub's
 * place. The block's argument lets the held requests through, then gives their late answers a
 * second to reach the main thread and idles it.
 */
fun withHeldRequests(held: String, answer: (String) -> String? = { null }, block: (release: () -> Unit) -> Unit) {
    val stub = System.getProperty("mamairie.stub.base")
    val gate = CountDownLatch(1)
    val proxy = serve { uri ->
        if (held in uri) gate.await(10, TimeUnit.SECONDS)
        200 to (answer(uri) ?: URL(stub.removeSuffix("/api") + uri).readText())
    }
    try {
        System.setProperty("mamairie.tabular.api", "http://127.0.0.1:${proxy.address.port}/api")
        block {
            gate.countDown()
            Thread.sleep(1000)
            shadowOf(Looper.getMainLooper()).idle()
        }
    } finally {
        gate.countDown()
        System.setProperty("mamairie.tabular.api", stub)
        proxy.stop(0)
    }
}
