/*
 * Sets the SIM country to lowercase "de", launches the main screen, and waits until the
 * user_country preference holds upper-case "DE". The driver is closed after the test.
 */
package org.amnezia.awg.util.country

import android.telephony.TelephonyManager
import org.amnezia.awg.fragment.MainScreenDriver
import org.amnezia.awg.fragment.MainScreenDriver.app
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CountryDetectorTest {
    @After
    fun close() = MainScreenDriver.close()

    @Test
    fun theMainScreenStoresTheDetectedCountry() {
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("de")
        MainScreenDriver.launch()
        MainScreenDriver.await { MainScreenDriver.prefs().getString("user_country", null) == "DE" }
    }
}
