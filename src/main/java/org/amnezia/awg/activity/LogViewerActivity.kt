/*
 * Dumps this process's logcat output into a selectable, scrolling text view.
 */
package org.amnezia.awg.activity

import android.os.Bundle
import android.os.Process
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Shows this process's log (logcat); the intent's "log_mode" names the log in the title. */
class LogViewerActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra leaves the title as "Log: ".
        title = "Log: ${intent.getStringExtra("log_mode").orEmpty()}"
        val text = TextView(this).apply { setTextIsSelectable(true); textSize = 11f; setPadding(16, 16, 16, 16) }
        setContentView(ScrollView(this).apply { addView(text) })
        lifecycleScope.launch {
            // logcat runs on the IO dispatcher, and the result is set on the text view back in
            // lifecycleScope's context.
            text.text = withContext(Dispatchers.IO) {
                runCatching {
                    // -d dumps and exits, so readText ends; a failure shows the exception's
                    // toString instead.
                    Runtime.getRuntime().exec(arrayOf("logcat", "-d", "--pid=${Process.myPid()}"))
                        .inputStream.bufferedReader().readText()
                }.getOrElse { it.toString() }
            }
        }
    }
}
