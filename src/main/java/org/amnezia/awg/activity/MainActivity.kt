package org.amnezia.awg.activity

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import org.amnezia.awg.fragment.TunnelListFragment
import org.amnezia.awg.util.AppLanguage

/** The launcher: shows the main screen in the saved language, so a language choice takes effect on recreate(). */
class MainActivity : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLanguage.localizedContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, TunnelListFragment()).commit()
        }
    }
}
