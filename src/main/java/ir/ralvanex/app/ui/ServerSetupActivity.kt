/*
 * Takes the server address at first setup. An empty or disallowed value is rejected with a toast.
 * Otherwise the address is stored, notification scheduling runs, and the main screen replaces the
 * whole task.
 */
package ir.ralvanex.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import ir.ralvanex.app.R
import ir.ralvanex.app.data.Prefs
import ir.ralvanex.app.databinding.ActivityServerSetupBinding
import ir.ralvanex.app.notify.NotificationScheduler

class ServerSetupActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityServerSetupBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.inputServerUrl.setText("")
        binding.inputServerUrl.hint = null

        binding.btnContinue.setOnClickListener {
            // Null text becomes an empty string and is trimmed, so input made only of spaces
            // counts as empty.
            val raw = binding.inputServerUrl.text?.toString().orEmpty().trim()
            if (raw.isEmpty()) {
                Toast.makeText(this, R.string.server_url_required, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (!Prefs.isAllowedUrl(raw)) {
                Toast.makeText(this, R.string.invalid_url, Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // The address is saved before scheduling and navigation, so it is already stored when
            // the next screen starts.
            Prefs(this).serverUrl = raw
            NotificationScheduler.ensureScheduled(this)
            val next = Intent(this, MainActivity::class.java)
            // CLEAR_TASK together with NEW_TASK removes this setup screen and everything below it,
            // so Back from the main screen cannot return here.
            next.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(next)
            finish()
        }
    }
}
