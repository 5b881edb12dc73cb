/*
 * Runs the app's send path against an iroh peer in a separate JVM: startClient launches
 * works.bru.client.ClientKt and reads the pairing link it prints, and pair hands that link to
 * MainActivity. send starts ProcessTextActivity with ACTION_PROCESS_TEXT and polls for the toast
 * that reports the outcome, while the client's printed lines collect in out. stopClient runs after
 * every test and can also be called mid-test to make the peer unreachable.
 */
package works.bru

import android.content.Intent
import android.os.Looper
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SendTextTest {
    /**
     * The running client process, if one was started; stopClient ends it.
     */
    private var client: Process? = null
    /**
     * Lines the client prints, filled by a daemon reader thread: the first is the pairing link,
     * later ones are received texts.
     */
    private val out = LinkedBlockingQueue<String>()

    // Starts the client stand-in in its own JVM, on the test class path, and gives its pairing link.
    private fun startClient(): String {
        // Surefire keeps the test class path in its own property; the plain JVM class path is the
        // fallback.
        val cp = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
        val cmd = mutableListOf(File(System.getProperty("java.home"), "bin/java").path, "-cp", cp)
        // Passes the JNA library path on, so the child process loads its native library from the
        // same place.
        System.getProperty("jna.library.path")?.let { cmd += "-Djna.library.path=$it" }
        cmd += listOf("works.bru.client.ClientKt", "Test desk")
        val p = ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        client = p
        // A daemon thread, so a reader blocked on the stream cannot keep the test JVM alive.
        thread(isDaemon = true) { p.inputStream.bufferedReader().forEachLine { out.add(it) } }
        // Waits up to 20 seconds for the first line, and throws if none comes.
        return out.poll(20, SECONDS) ?: error("the client printed no pairing link")
    }

    @After
    fun stopClient() {
        // With no client this does nothing; waitFor returns once the process has exited, so a
        // later start cannot overlap it.
        client?.destroy()
        client?.waitFor()
    }

    private fun pair(link: String) =
        Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("pair_link", link)).setup()

    // Hands the text to ProcessTextActivity and gives the toast that follows, or null after `tries`.
    private fun send(text: String, tries: Int = 200): String? {
        // Toasts are counted, not just read, so a toast from an earlier send is not taken for this
        // one.
        val before = ShadowToast.shownToastCount()
        val intent = Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, text)
        Robolectric.buildActivity(ProcessTextActivity::class.java, intent).setup()
        // Each round idles the looper and then sleeps 100 ms, so the default 200 tries allow about
        // 20 seconds for the send.
        repeat(tries) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ShadowToast.shownToastCount() > before) return ShadowToast.getTextOfLatestToast()
            Thread.sleep(100)
        }
        return null
    }

    @Test
    fun sendsTextToThePairedClient() {
        pair(startClient())
        assertEquals("Sent to the client", send("hello from the phone"))
        assertEquals("clipboard: hello from the phone", out.poll(5, SECONDS))
    }

    @Test
    fun notPairedOrClientStoppedIsReported() {
        // Before any pairing there is no peer, which is reported the same way as an unreachable
        // client.
        assertEquals("Could not reach the client", send("one"))
        pair(startClient())
        stopClient()
        assertEquals("Could not reach the client", send("two"))
    }

    @Test
    fun emptyTextSendsNothing() {
        pair(startClient())
        // Empty text must raise no toast within 10 tries, about 1 second, and the client must
        // print nothing within 1 second.
        assertNull(send("", tries = 10))
        assertNull(out.poll(1, SECONDS))
    }
}
