package mn.ubtz.eticket

import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LaunchTest : Screens() {
    @Test
    fun launchShowsLoadingAndOpensSearchWithStations() {
        val launch = launch()
        val loading = launch.findViewById<TextView>(R.id.textView)
        waitUntil { loading.text.startsWith("А") }
        val find = next<ActivityFindTrain>(launch)
        assertEquals("Улаанбаатар", find.findViewById<TextView>(R.id.textViewFindFromSt).text.toString())
        waitUntil { find.findViewById<Spinner>(R.id.spinnerFindDate).count > 0 }
        assertEquals("Дархан", find.findViewById<TextView>(R.id.textViewFindToSt).text.toString())
        assertTrue(find.findViewById<Spinner>(R.id.spinnerFindDate).getItemAtPosition(0).toString().startsWith(java.time.LocalDate.now().toString()))
    }
}
