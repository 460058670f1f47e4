package mn.ubtz.eticket

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.preference.PreferenceManager
import java.net.URL
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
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

    /** The search screen with its destinations and dates loaded, as the app reaches it. */
    fun findTrain(): ActivityFindTrain {
        val find = next<ActivityFindTrain>(launch())
        waitUntil { find.findViewById<Spinner>(R.id.spinnerFindDate).count > 0 }
        return find
    }

    /** Hands [child]'s result back to [parent], which started it for a result. */
    fun result(parent: Activity, child: Activity) =
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Starts the app as the launcher does, from the manifest's launcher entry. */
    fun launch(): ActivityLaunch {
        val app = RuntimeEnvironment.getApplication()
        return start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    private val controllers = mutableMapOf<Activity, ActivityController<*>>()

    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> start(intent: Intent): T {
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup()
        controllers[controller.get()] = controller
        return controller.get()
    }

    fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()
    fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()
    fun flag(view: View, id: Int) = shadowOf(view.findViewById<ImageView>(id).drawable).createdFromResId

    /** Picks the station named [name] on the picker that [row] opens, and hands it back. */
    fun pick(find: ActivityFindTrain, row: Int, name: String): ActivityStationPicker {
        find.findViewById<View>(row).performClick()
        val picker = next<ActivityStationPicker>(find)
        rows(picker, R.id.linearLayoutStations).first { text(it, R.id.textViewCellStation) == name }.performClick()
        result(find, picker)
        return picker
    }

    /** The views in [group], as a dialog's own view or a screen's list holds them. */
    @Suppress("UNCHECKED_CAST")
    fun <T : View> children(group: View) = (group as ViewGroup).let { g -> (0 until g.childCount).map { g.getChildAt(it) as T } }

    fun rows(activity: Activity, id: Int) = children<View>(activity.findViewById(id))

    /** The voyages of the first date from Улаанбаатар to [destination]. */
    fun voyagesTo(destination: String): ActivityFoundVoyages {
        val find = findTrain()
        val dates = find.findViewById<Spinner>(R.id.spinnerFindDate).adapter
        pick(find, R.id.buttonFindToSt, destination)
        waitUntil { find.findViewById<Spinner>(R.id.spinnerFindDate).adapter !== dates }
        idle()
        find.findViewById<View>(R.id.buttonFind).performClick()
        return next(find)
    }

    /** Calls the backend replacement as another client would. */
    fun call(path: String, body: String? = null): String {
        val connection = URL(backend.url + path).openConnection() as HttpsURLConnection
        if (body != null) connection.apply { requestMethod = "POST"; doOutput = true }.outputStream.use { it.write(body.toByteArray()) }
        return connection.inputStream.reader().readText()
    }

    /** User 1 of the data set is logged in, as ActivityLogin leaves it. */
    fun loggedIn() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("userid", 1).putString("username", "Болд").commit()
    }

    /** [activity] goes to the back, as when a screen it started covers it. */
    fun leave(activity: Activity) {
        controllers[activity]!!.pause().stop()
    }

    /** [activity] is destroyed, as when a screen that clears the task above it starts. */
    fun destroy(activity: Activity) {
        leave(activity)
        controllers[activity]!!.destroy()
    }

    /** [activity] comes to the front again, as when the screen above it closes, after [meanwhile] ran while it was away. */
    fun returnTo(activity: Activity, meanwhile: () -> Unit = {}) {
        leave(activity)
        meanwhile()
        controllers[activity]!!.restart().start().resume()
        idle()
    }

    /** Whether [activity]'s window shows [text], as its action bar shows a menu item. */
    fun shows(activity: Activity, text: String): Boolean {
        fun View.texts(): List<String> = if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).texts() }
            else listOfNotNull((this as? TextView)?.text?.toString())
        return text in activity.window.decorView.texts()
    }

    /** The screen that [from] started last, once the app's requests have answered. */
    fun <T : Activity> next(from: Activity): T {
        waitUntil { shadowOf(from).peekNextStartedActivity() != null }
        return start(shadowOf(from).nextStartedActivity)
    }

    /** Runs the main looper until [done] holds, while the requests run on their own threads. */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** The dialog shown last, once it shows [text] as its title or message. */
    fun dialog(text: String): AlertDialog {
        waitUntil {
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            dialog?.isShowing == true && text in listOf(shadowOf(dialog).title, shadowOf(dialog).message)
        }
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    fun AlertDialog.click(button: Int = AlertDialog.BUTTON_POSITIVE) {
        getButton(button).performClick()
        idle()
    }
}
