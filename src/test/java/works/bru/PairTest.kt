package works.bru

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import computer.iroh.SecretKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PairTest {
    /**
     * Each call makes a fresh random id, so every link has a valid, distinct id.
     */
    private fun newId() = SecretKey.generate().public().toString()
    private val id = newId()
    /**
     * The label is percent-encoded and must be shown decoded, as My Desk.
     */
    private val link = "bru://pair?id=$id&label=My%20Desk"

    /**
     * Reads the kept link straight from the app's preferences; null means nothing was paired.
     */
    private fun kept() = RuntimeEnvironment.getApplication()
        .getSharedPreferences(MainActivity.PREFS, 0).getString(MainActivity.KEY_LINK, null)

    /**
     * A null link gives an ACTION_VIEW intent with no data; setup takes the activity through
     * create, start and resume.
     */
    private fun pair(link: String?) =
        Robolectric.buildActivity(PairActivity::class.java, Intent(Intent.ACTION_VIEW, link?.let(Uri::parse))).setup().get()

    /**
     * Idling the main looper runs the work the click queued before the test inspects the result.
     */
    private fun click(which: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    // Launches MainActivity and gives the text it shows.
    private fun main(intent: Intent = Intent()): String {
        val a = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // The content view must be a single TextView, or the cast throws.
        return (shadowOf(a).contentView as TextView).text.toString()
    }

    @Test
    fun pairHandsTheLinkToMainWhichKeepsAndShowsIt() {
        val a = pair(link)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        click(AlertDialog.BUTTON_POSITIVE)
        val next = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertEquals(link, next.getStringExtra("pair_link"))
        assertTrue(a.isFinishing)
        // Launching MainActivity with the captured intent both keeps the link and shows it.
        assertEquals("Paired with My Desk (${Pairing.shortId(id)})", main(next))
        assertEquals(link, kept())
        // A second link replaces the first.
        val other = "bru://pair?id=${newId()}&label=Other"
        main(Intent().putExtra("pair_link", other))
        assertEquals(other, kept())
    }

    @Test
    fun invalidOrMissingLinkToastsAndKeepsNothing() {
        // Cases: no data, no id, an id too short, the wrong scheme and the wrong host; bad is the
        // assertion message, so a failure names its case.
        for (bad in listOf(null, "bru://pair?label=x", "bru://pair?id=12ab&label=x", "https://pair?id=$id", "bru://other?id=$id")) {
            ShadowToast.reset()
            assertTrue(pair(bad).isFinishing)
            assertEquals(bad, "Invalid pairing link", ShadowToast.getTextOfLatestToast())
        }
        // None of the five cases opened a dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertNull(kept())
    }

    @Test
    fun cancelOrBackKeepsNothing() {
        val a = pair(link)
        click(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(a.isFinishing)
        val b = pair(link)
        // cancel stands for the back key and, like a button, needs the looper idled before the
        // check.
        ShadowAlertDialog.getLatestAlertDialog().cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(b.isFinishing)
        assertNull(shadowOf(a).nextStartedActivity)
        assertNull(shadowOf(b).nextStartedActivity)
        assertNull(kept())
    }

    @Test
    fun mainScreenShowsTheCurrentPairingOrNone() {
        assertEquals("Not paired", main())
        main(Intent().putExtra("pair_link", link))
        assertEquals("Paired with My Desk (${Pairing.shortId(id)})", main())
    }
}
