/*
 * Opens the About screen under Robolectric and checks the header of each list entry, the imprint
 * and version texts, and that the homepage link starts a view intent for the web address. It also
 * checks that the third-party button leads to a licence list naming the libraries.
 */
package de.quavatra.eticketinfo

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The About and licence screens. */
class AboutTest : AppTest() {

    @Test
    fun aboutListsInfoIvuAndPrivacyAndOpensUrls() {
        val about = start(AboutActivity::class.java)
        val list = about.findViewById<View>(R.id.fragment_about_info).let { (it as android.view.ViewGroup).getChildAt(0) as RecyclerView }
        val headers = (0 until list.childCount).map { texts(list.getChildAt(it)).first() }
        // Each header is the first visible text of its row, so the rows must be laid out in this
        // order.
        assertEquals(listOf("eTicket Info", "IVU Traffic Technologies AG", "Datenschutz"), headers)
        assertTrue(texts(about).containsAll(listOf("Impressum", "App Version 21.1.5")))

        list.getChildAt(0).findViewById<View>(R.id.homepage).performClick()
        list.getChildAt(1).findViewById<View>(R.id.homepage).performClick()
        val browser = shadowOf(about).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://www.ivu.de", browser.dataString)

        about.findViewById<View>(R.id.third_party_button).performClick()
        // Robolectric only records started activities, so the licence screen is launched here from
        // the intent the button started.
        val licences = start(ThirdPartyLicenseActivity::class.java, shadowOf(about).nextStartedActivity)
        assertTrue(texts(licences).containsAll(listOf("Drittanbieter-Bibliotheken", "Gson", "Material Components for Android")))
    }
}
