package org.amnezia.awg.util.country

import android.telephony.TelephonyManager
import org.amnezia.awg.TestServer
import org.amnezia.awg.fragment.MainScreen
import org.amnezia.awg.fragment.MainScreen.app
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CountryDetectorTest {
    @Test
    fun theMainScreenStoresTheDetectedCountry() {
        TestServer.start()
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setNetworkCountryIso("de")
        MainScreen.open()
        MainScreen.awaitUntil { MainScreen.prefs.getString("user_country", null) == "DE" }
    }
}
