/*
 * Exercises the train search flow under Robolectric against the stubs Backend: the find screen
 * with its station pickers and date spinner, the list of found voyages, the voyage stops screen,
 * and the dialogs shown when the network fails. Most tests open the find screen, act on views,
 * then wait with waitUntil or idle until the Backend's answer has been drawn. The expected names,
 * times, prices and flags come from the Backend's data set and the way its answers derive from it.
 * The last test stops, replaces and blocks that server and rewrites the eticket.url system
 * property, so its steps only hold in the order written.
 */
package mn.ubtz.eticket

import android.app.AlertDialog
import android.net.ConnectivityManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.LocalDate
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import stubs.Backend
import org.robolectric.RuntimeEnvironment

class SearchTest : Screens() {
    @Test
    fun searchScreenShowsOriginDestinationsDatesAndPicture() {
        val find = findTrain()
        assertEquals("Улаанбаатар", text(find, R.id.textViewFindFromSt))
        assertEquals("Дархан", text(find, R.id.textViewFindToSt))
        val dates = find.findViewById<Spinner>(R.id.spinnerFindDate)
        assertEquals(14, dates.count)
        // Backend dates are yyyy-MM-dd, 10 characters, followed by a space and the day name, so
        // take(11) keeps the date and that space; position 1 is tomorrow because all 14 days have
        // a voyage here.
        assertEquals("${LocalDate.now().plusDays(1)} ", dates.getItemAtPosition(1).toString().take(11))
        val picture = find.findViewById<ImageView>(R.id.imageViewFindBackground)
        waitUntil { picture.drawable != null }
        // The Backend's images path always draws a 360 by 200 PNG, so the width proves the picture
        // came from it.
        assertEquals(360, (picture.drawable as BitmapDrawable).bitmap.width)
    }

    @Test
    fun stationPickersShowFlagsAndCurrentStationAndReloadWhatDependsOnThem() {
        val find = findTrain()
        val picker = pick(find, R.id.buttonFindFromSt, "Сайншанд")
        val rows = rows(picker, R.id.linearLayoutStations)
        val byName = rows.associateBy { text(it, R.id.textViewCellStation) }
        assertEquals(R.drawable.flag_mongolia, flag(byName["Улаанбаатар"]!!, R.id.imageViewCellFlag))
        assertEquals(R.drawable.flag_russia, flag(byName["Наушки"]!!, R.id.imageViewCellFlag))
        assertEquals(R.drawable.flag_china, flag(byName["Эрээн"]!!, R.id.imageViewCellFlag))
        val primary = ContextCompat.getColor(find, R.color.colorPrimary)
        // Only the row of the current origin is painted in the primary color.
        assertEquals(listOf("Улаанбаатар"), rows.filter { (it.background as? ColorDrawable)?.color == primary }.map { text(it, R.id.textViewCellStation) })
        // a new origin reloads the destinations, and with them the dates
        assertEquals("Сайншанд", text(find, R.id.textViewFindFromSt))
        waitUntil { text(find, R.id.textViewFindToSt) == "Замын-Үүд" }
        pick(find, R.id.buttonFindToSt, "Бээжин")
        // only the Thursday train reaches it
        val dates = find.findViewById<Spinner>(R.id.spinnerFindDate)
        // The Backend offers dates from the 14 days starting today, and 14 days hold each weekday
        // exactly twice, so a train running one weekday gives two dates.
        waitUntil { dates.count == 2 }
        assertTrue((0 until 2).all { dates.getItemAtPosition(it).toString().endsWith("Пүрэв") })
    }

    @Test
    fun dateRowOpensSpinnerAndTheChoiceIsTheSearchDate() {
        val find = findTrain()
        find.findViewById<View>(R.id.buttonFindDate).performClick()
        // Clicking the date row must open the spinner's popup, which the application shadow
        // records as its latest popup window.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.isShowing)
        val dates = find.findViewById<Spinner>(R.id.spinnerFindDate)
        dates.setSelection(3)
        find.findViewById<View>(R.id.buttonFind).performClick()
        val voyages = next<ActivityFoundVoyages>(find)
        // All 14 days carry a voyage on this route, so position 3 is today plus 3 days.
        assertEquals(LocalDate.now().plusDays(3).toString(), text(voyages, R.id.textViewFoundVoyageDepDate))
    }

    @Test
    fun findWithNoVoyageThatDayTellsSo() {
        val find = findTrain()
        pick(find, R.id.buttonFindToSt, "Хархорин")
        // No date carries a voyage to this station, so the spinner ends up empty before the search
        // is tried.
        waitUntil { find.findViewById<Spinner>(R.id.spinnerFindDate).count == 0 }
        find.findViewById<View>(R.id.buttonFind).performClick()
        dialog("Аялал олдсонгүй")
        assertEquals(null, shadowOf(find).peekNextStartedActivity())
    }

    @Test
    fun voyageListShowsVoyagesAndTheirWagonGroups() {
        val voyages = voyagesTo("Замын-Үүд")
        // The container's first row is the voyage itself, then one row per wagon group.
        val (head, kupe, plat) = rows(voyages, R.id.linearLayoutFoundVoyagesContainer)
        assertEquals("285 Улаанбаатар - Замын-Үүд", text(head, R.id.textViewFoundVoyageName))
        assertEquals(R.drawable.flag_mongolia, flag(head, R.id.imageViewFoundVoyageRail))
        assertEquals(listOf("Улаанбаатар", "Замын-Үүд", "17:25", "07:50", LocalDate.now().toString(), LocalDate.now().plusDays(1).toString(), "710 км"),
            listOf(R.id.textViewFoundVoyageFromSt, R.id.textViewFoundVoyageToSt, R.id.textViewFoundVoyageDepTime, R.id.textViewFoundVoyageArrTime,
                R.id.textViewFoundVoyageDepDate, R.id.textViewFoundVoyageArrDate, R.id.textViewFoundVoyageDuration).map { text(head, it) })
        // Prices are the leg's km times the group's rate: 42600 over 710 km is 60 per km, and the
        // child price 21300 is 30 per km.
        assertEquals(listOf("Купе", "Купе: 36 сул суудал", "42600₮", "21300₮"), listOf(R.id.textViewFoundVoyageWagType,
            R.id.textViewFoundVoyageFreeMest, R.id.textViewFoundVoyageAdultPrice, R.id.textViewFoundVoyageChildPrice).map { text(kupe, it) })
        assertEquals("Плацкарт: 0 сул суудал", text(plat, R.id.textViewFoundVoyageFreeMest))
        // A group with no free seat is grayed out and, as the next line checks, takes no click.
        assertEquals(ContextCompat.getColor(voyages, R.color.colorGray), plat.findViewById<TextView>(R.id.textViewFoundVoyageWagType).currentTextColor)
        assertTrue(kupe.hasOnClickListeners() && !plat.hasOnClickListeners())
    }

    @Test
    fun voyageFlagFollowsItsRailway() {
        assertEquals(R.drawable.flag_russia, flag(voyagesTo("Эрхүү").findViewById(R.id.linearLayoutFoundVoyagesContainer), R.id.imageViewFoundVoyageRail))
        assertEquals(R.drawable.flag_china, flag(voyagesTo("Бээжин").findViewById(R.id.linearLayoutFoundVoyagesContainer), R.id.imageViewFoundVoyageRail))
    }

    @Test
    fun routeIconShowsTheVoyageStops() {
        val voyages = voyagesTo("Замын-Үүд")
        voyages.findViewById<View>(R.id.imageViewFoundVoyageRoute).performClick()
        val stops = next<ActivityVoyageStops>(voyages)
        // Five rows are one leading row plus the four stops, which drop(1) removes.
        waitUntil { rows(stops, R.id.linearLayoutVoyageStops).size == 5 }
        val rows = rows(stops, R.id.linearLayoutVoyageStops).drop(1)
        assertEquals(listOf("Улаанбаатар", "Чойр", "Сайншанд", "Замын-Үүд"), rows.map { text(it, R.id.textViewRouteStation) })
        // The date in front of the time is the voyage's first day plus the stop's day offset, here
        // one day.
        assertEquals("${LocalDate.now().plusDays(1)} 03:10", text(rows[2], R.id.textViewRouteArrTime))
        // The first stop has no arrival time and the last no departure time, so those fields are
        // hidden rather than shown empty.
        assertEquals(View.INVISIBLE, rows[0].findViewById<View>(R.id.textViewRouteArrTime).visibility)
        assertEquals(View.INVISIBLE, rows[3].findViewById<View>(R.id.textViewRouteDepTime).visibility)
        assertEquals(View.VISIBLE, rows[3].findViewById<View>(R.id.textViewRouteArrTime).visibility)
    }

    @Test
    fun noVoyageIdGivesNotFoundAndSendsNothing() {
        val stops = start<ActivityVoyageStops>(Intent(RuntimeEnvironment.getApplication(), ActivityVoyageStops::class.java).putExtra("vid", "0"))
        dialog("Аялалын мэдээлэл олдсонгүй.")
        // The sleep lets any late answer arrive and idle runs what it posted, so an empty list
        // afterwards shows nothing was drawn later.
        Thread.sleep(300)
        idle()
        assertEquals(0, rows(stops, R.id.linearLayoutVoyageStops).size)
    }

    @Test
    fun networkErrorsGiveTheirDialogsWhoseButtonRetries() {
        val find = findTrain()
        val findButton = find.findViewById<View>(R.id.buttonFind)
        // no connection: the dialog at once, and no request
        val connectivity = shadowOf(find.getSystemService(ConnectivityManager::class.java))
        val network = find.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        // With no active network the app must show its dialog before any request goes out; the
        // saved info is put back before retrying.
        connectivity.setActiveNetworkInfo(null)
        findButton.performClick()
        val noInternet = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Интернет холболт байхгүй байна", shadowOf(noInternet).title)
        connectivity.setActiveNetworkInfo(network)
        // The dialog's button repeats the search, which now reaches the found voyages screen.
        noInternet.click()
        next<ActivityFoundVoyages>(find)
        // a failed request
        backend.stop()
        findButton.performClick()
        val failed = dialog("Алдаа гарлаа")
        // A fresh server takes a new free port, so eticket.url must point at it before the retry.
        backend = Backend()
        System.setProperty("eticket.url", backend.url)
        failed.click()
        next<ActivityFoundVoyages>(find)
        // a request still running after 15 s
        val silent = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val held = mutableListOf<Socket>()
        thread { runCatching { while (true) held += silent.accept() } }
        System.setProperty("eticket.url", "https://localhost:${silent.localPort}/")
        fun loading() = ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<View>(R.id.imageViewProgressLoader) != null }
        findButton.performClick()
        // At 14 s there must be no time-out dialog yet and the loader still showing; one more
        // second reaches 15 s, where the time-out dialog replaces the loader.
        idleFor(14000)
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog()?.takeIf { shadowOf(it).title == "Холбогдож чадсангүй" })
        assertTrue(loading())
        idleFor(1000)
        val timeOut = dialog("Холбогдож чадсангүй")
        assertFalse(loading())
        System.setProperty("eticket.url", backend.url)
        silent.close()
        held.forEach { it.close() }
        timeOut.click()
        next<ActivityFoundVoyages>(find)
        // an answer that comes after the time-out is dropped
        synchronized(backend) {
            findButton.performClick()
            idleFor(15000)
            dialog("Холбогдож чадсангүй")
        }
        // Once the monitor is released the answer arrives; after waiting and idling, no activity
        // may start and the time-out dialog must still be the latest.
        Thread.sleep(1000)
        idle()
        assertEquals(null, shadowOf(find).peekNextStartedActivity())
        assertEquals("Холбогдож чадсангүй", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }
}
