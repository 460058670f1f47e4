/*
 * Tests of how the launch screen starts and how it fails, and of leaving the app from search by
 * pressing back twice.
 */
package mn.ubtz.eticket

import android.content.Intent
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.Backend

class LaunchTest : Screens() {
    @Test
    fun launchShowsLoadingAndOpensSearchWithStations() {
        val launch = launch()
        val loading = launch.findViewById<TextView>(R.id.textView)
        // The loading text changes while the data downloads; the wait ends once the text starts
        // with the expected letter.
        waitUntil { loading.text.startsWith("А") }
        val find = next<ActivityFindTrain>(launch)
        assertEquals("Улаанбаатар", find.findViewById<TextView>(R.id.textViewFindFromSt).text.toString())
        waitUntil { find.findViewById<Spinner>(R.id.spinnerFindDate).count > 0 }
        assertEquals("Дархан", find.findViewById<TextView>(R.id.textViewFindToSt).text.toString())
        // The first date item begins with today's ISO date followed by a space.
        assertEquals(LocalDate.now().toString() + " ", find.findViewById<Spinner>(R.id.spinnerFindDate).getItemAtPosition(0).toString().take(11))
        // the loading text stops with its screen
        destroy(launch)
        // After the screen is destroyed, the text is sampled twice 300 ms apart; equal samples
        // show that the loading animation no longer updates it.
        Thread.sleep(100)
        idle()
        val shown = loading.text.toString()
        Thread.sleep(300)
        idle()
        assertEquals(shown, loading.text.toString())
    }

    @Test
    fun emptyStationsGiveRetryDialogWhoseButtonDownloadsAgain() {
        val empty = File.createTempFile("stations", ".json").apply { writeText("""{"stations": [], "trains": [], "banks": []}""") }
        // A second backend serves a data set with no stations, which makes the launch fail.
        val emptyBackend = Backend(dataFile = empty.path)
        System.setProperty("eticket.url", emptyBackend.url)
        val launch = launch()
        val dialog = dialog("Алдаа гарлаа")
        // Stopped and swapped out before the click, so the retry downloads from the normal backend
        // and reaches search.
        emptyBackend.stop()
        System.setProperty("eticket.url", backend.url)
        dialog.click()
        next<ActivityFindTrain>(launch)
    }

    @Test
    fun backTwiceWithinTwoSecondsExits() {
        val find = findTrain()
        find.onBackPressed()
        assertEquals("Хаахыг хүсвэл дахиад дарна уу...", ShadowToast.getTextOfLatestToast())
        // 2100 ms passes the two-second window, so this press only shows the toast again.
        idleFor(2100)
        find.onBackPressed()
        assertEquals(null, shadowOf(find).peekNextStartedActivity())
        find.onBackPressed()
        val exit = shadowOf(find).nextStartedActivity
        assertTrue(find.isFinishing && exit.getBooleanExtra("Exit", false) && exit.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        // The exit intent's Exit extra makes the launch screen finish as soon as it is created.
        val launch = Robolectric.buildActivity(ActivityLaunch::class.java, exit).create().get()
        assertTrue(launch.isFinishing)
    }
}
