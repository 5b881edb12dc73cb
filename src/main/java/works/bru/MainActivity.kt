package works.bru

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

/**
 * The launcher. Keeps a pairing link handed over by [PairActivity] in place of any earlier one,
 * then shows the current pairing.
 */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        val link = intent.getStringExtra("pair_link")
        if (link != null && Pairing.parse(link) != null) prefs.edit().putString(KEY_LINK, link).commit()
        val p = prefs.getString(KEY_LINK, null)?.let { Pairing.parse(it) }
        setContentView(TextView(this).apply {
            text = if (p == null) "Not paired" else "Paired with ${p.label} (${Pairing.shortId(p.peerId)})"
        })
    }

    companion object {
        const val PREFS = "bru"
        const val KEY_LINK = "pair_link"
    }
}
