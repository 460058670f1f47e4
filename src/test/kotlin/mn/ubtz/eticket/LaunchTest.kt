package mn.ubtz.eticket

import android.os.Looper
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launchShowsLoadingText() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val launch = Robolectric.buildActivity(ActivityLaunch::class.java, intent).setup().get()
        assertTrue(intent.component!!.className == ActivityLaunch::class.java.name)
        val loading = launch.findViewById<TextView>(R.id.textView)
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(loading.text.startsWith("А"))
    }
}
