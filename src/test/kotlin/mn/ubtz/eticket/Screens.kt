package mn.ubtz.eticket

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.Backend

/**
 * Each test gets a fresh backend replacement and walks the app's screens as they start each other.
 */
@RunWith(RobolectricTestRunner::class)
abstract class Screens {
    lateinit var backend: Backend

    @Before
    fun startBackend() {
        backend = Backend()
        System.setProperty("eticket.url", backend.url)
    }

    @After
    fun stopBackend() {
        backend.stop()
        System.clearProperty("eticket.url")
    }

    /** Starts the app as the launcher does, from the manifest's launcher entry. */
    fun launch(): ActivityLaunch {
        val app = RuntimeEnvironment.getApplication()
        return start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> start(intent: Intent): T =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()

    /** The screen that [from] started last, once the app's requests have answered. */
    fun <T : Activity> next(from: Activity): T {
        waitUntil { shadowOf(from).peekNextStartedActivity() != null }
        return start(shadowOf(from).nextStartedActivity)
    }

    /** Runs the main looper until [done] holds, while the requests run on their own threads. */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** The dialog shown last, once one is shown. */
    fun dialog(): AlertDialog {
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }
}
