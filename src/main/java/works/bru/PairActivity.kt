/*
 * Checks an incoming pairing link, shows a confirmation dialog naming the peer, and on
 * confirmation passes the raw link to MainActivity as the "pair_link" extra. The invalid case and
 * every dialog outcome finish this activity.
 */
package works.bru

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

/**
 * Handles pairing links. Asks the user to confirm, then forwards the link to [MainActivity].
 */
class PairActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val link = intent.data?.toString()
        val p = link?.let { Pairing.parse(it) }
        // A missing URI, or one that Pairing.parse turns into null, shows a toast and closes
        // without pairing.
        if (link == null || p == null) {
            Toast.makeText(this, "Invalid pairing link", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        // From here p is non-null, so its label and shortened peerId can show which client would
        // replace the current pairing.
        AlertDialog.Builder(this)
            .setTitle("Pair with ${p.label}?")
            .setMessage(
                "Pair with this client (${Pairing.shortId(p.peerId)}) and replace any current " +
                    "pairing?\n\nOnly confirm if you just opened the pairing page on your own computer."
            )
            .setPositiveButton("Pair") { _, _ ->
                startActivity(
                    Intent(this, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("pair_link", link)
                )
                // This activity closes once MainActivity has been started.
                finish()
            }
            .setNegativeButton("Cancel") { _, _ -> finish() }
            .setOnCancelListener { _ -> finish() }
            .show()
    }
}
