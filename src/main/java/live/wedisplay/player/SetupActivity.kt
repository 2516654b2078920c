/*
 * Collects the server address: shows a field prefilled with the normalized stored URL, saves the
 * normalized entry, then opens the player, which no longer redirects here because the stored URL
 * is now non-null.
 */
package live.wedisplay.player

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText

class SetupActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup)
        val input = findViewById<EditText>(R.id.server_url)
        val saveButton = findViewById<Button>(R.id.save)

        input.setText(resolveServerUrl(Prefs(this).serverUrl))

        saveButton.setOnClickListener {
            val urlText = input.text.toString()
            Prefs(this).serverUrl = resolveServerUrl(urlText)
            startActivity(Intent(this, PlayerActivity::class.java))
            finish()
        }
    }
}
