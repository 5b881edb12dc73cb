/*
 * Takes text passed in by a text-selection action or a share and, if there is any, sends it to the
 * client on a background coroutine, then shows a toast saying whether it got through.
 */
package works.bru

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Receives selected or shared text and sends it to the client as a
// clipboard action, then reports the result with a toast.
class ProcessTextActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The selection extra is checked first; the share extra is used only when it is absent.
        val text = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)?.toString()
            ?: intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
        // The application context is used because the coroutine runs after finish().
        val ctx = applicationContext
        if (!text.isNullOrEmpty()) {
            CoroutineScope(Dispatchers.IO).launch {
                val ok = WakeNotifier(ctx).sendClipboard(text)
                withContext(Dispatchers.Main) {
                    Toast.makeText(
                        ctx,
                        if (ok) "Sent to the client" else "Could not reach the client",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
        // Called at once, without waiting for the send.
        finish()
    }
}
