package org.amnezia.awg.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import org.amnezia.awg.fragment.TunnelListFragment

/** The launcher: shows the main screen. */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, TunnelListFragment()).commit()
        }
    }
}
