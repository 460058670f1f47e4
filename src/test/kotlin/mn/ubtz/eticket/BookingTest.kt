/*
 * Robolectric tests of the booking path: choosing passengers, wagons, tea and TV, and seats, then
 * the order summary and bank payment. Each helper builds the screen of the helper before it and
 * steps to the next, so a test can start at any stage; people are saved through the backend before
 * the user is marked as logged in. The seat screen starts a countdown that the order screen
 * continues. Tests move it on by running the main looper's clock with idleFor, and 480000 ms is
 * the full time.
 */
package mn.ubtz.eticket

import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import java.time.LocalDate
import mn.ubtz.eticket.models.Person
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class BookingTest : Screens() {
    /**
     * Subtracting one extra day puts the person just past their birthday, so age 8 gives someone
     * whose eighth birthday was yesterday.
     */
    private fun born(age: Long) = LocalDate.now().minusYears(age).minusDays(1).toString()

    /** User 1 with passengers of these [ages], on the passenger screen for wagon group [group] of today's train 263 to Дархан. */
    private fun passengerScreen(group: Int, vararg ages: Long): ActivityPassenger {
        // People are saved in the order of the ages, with index-suffixed names and numbers, so row
        // i of the list is person i.
        ages.forEachIndexed { i, age -> call("addperson2", "uid=1&t0=0&t1=Овог$i&t2=Нэр$i&t3=УБ0101010$i&t5=${born(age)}") }
        loggedIn()
        val voyages = voyagesTo("Дархан")
        rows(voyages, R.id.linearLayoutFoundVoyagesContainer)[group].performClick()
        val passengers = next<ActivityPassenger>(voyages)
        // The list loads on another thread, so this waits for at least one row per saved person.
        waitUntil { rows(passengers, R.id.linearLayoutPassengers).size >= ages.size }
        return passengers
    }

    /** Chooses every passenger and opens the wagon list. */
    private fun wagonList(group: Int, vararg ages: Long): ActivityWagonList {
        val passengers = passengerScreen(group, *ages)
        // Clicking every row chooses each saved person, and the choose button then sends them all
        // to the wagon list.
        rows(passengers, R.id.linearLayoutPassengers).forEach { it.performClick() }
        passengers.findViewById<View>(R.id.buttonPassengerChoose).performClick()
        val wagons = next<ActivityWagonList>(passengers)
        waitUntil { rows(wagons, R.id.linearLayoutWagons).isNotEmpty() }
        return wagons
    }

    private fun teaAndTv(group: Int, wagon: Int, vararg ages: Long): ActivityPassengerSelection {
        val wagons = wagonList(group, *ages)
        // wagon is a row index; a tap asks for confirmation before the tea and TV screen opens.
        rows(wagons, R.id.linearLayoutWagons)[wagon].performClick()
        dialog("Үргэлжлүүлэх үү?").click()
        return next(wagons)
    }

    private fun seatScreen(group: Int, vararg ages: Long): ActivitySeat {
        // Always uses the first wagon row, whatever the group.
        val selection = teaAndTv(group, 0, *ages)
        selection.findViewById<View>(R.id.buttonPassengerSelection).performClick()
        dialog("Үргэлжлүүлэх үү?").click()
        return next(selection)
    }

    /** The order screen for one seat a passenger from seat 5 on, chosen 10 s into the seat screen's countdown. */
    private fun orderScreen(vararg ages: Long): ActivityOrderInfo {
        val screen = seatScreen(1, *ages)
        dialog("Анхааруулга").click()
        // Ten seconds of the countdown pass before any seat is picked, and the order screen's
        // title later reflects this.
        idleFor(10000)
        // Seats are numbered from 5, one per passenger. Each tap waits until the seat turns
        // activated, which happens only after its request answers.
        for (number in 5 until 5 + ages.size) {
            seat(screen, number).performClick()
            waitUntil { seat(screen, number).isActivated }
        }
        screen.findViewById<View>(R.id.buttonSeatNext).performClick()
        dialog("Та Санамжтай сайтар танилцана уу.").click()
        // The seat screen is moved to the back, as it would be once the order screen covers it.
        return next<ActivityOrderInfo>(screen).also { leave(screen) }
    }

    /**
     * Seat buttons carry their number as a tag, so a number missing from the wagon's map gives
     * null; the counting tests rely on this.
     */
    private fun seat(screen: ActivitySeat, number: Int) = screen.findViewById<View>(R.id.linearLayoutSeats).findViewWithTag<Button>(number)
    private fun selected(screen: ActivitySeat) = text(screen, R.id.textViewSeatSelected)

    @Test
    fun passengersAreAddedEditedChosenAndOrdered() {
        val passengers = passengerScreen(1, 30)
        // a choice made before the list reloads goes with its check mark
        rows(passengers, R.id.linearLayoutPassengers)[0].performClick()
        shadowOf(passengers).clickMenuItem(R.id.menu_item_add_passenger)
        val add = dialog("Зорчигч нэмэх")
        // The add dialog's view holds only EditTexts, read by position. Field 2 is left empty
        // here, and a value in field 3 is enough to save.
        val fields = children<EditText>(shadowOf(add).view)
        fields[0].setText("Доржийн")
        fields[1].setText("Сүх")
        fields[3].setText("E1234567")
        // the keyboard types the phone number
        fields[5].onCreateInputConnection(EditorInfo())!!.commitText("99112233", 1)
        assertEquals("99112233", fields[5].text.toString())
        // Tapping field 4 opens a DatePickerDialog. Its month is zero-based, so month 2 is written
        // as 03.
        fields[4].performClick()
        val picker = ShadowAlertDialog.getLatestAlertDialog() as DatePickerDialog
        picker.updateDate(2016, 2, 5)
        picker.click()
        assertEquals("2016-03-05", fields[4].text.toString())
        add.click()
        waitUntil { rows(passengers, R.id.linearLayoutPassengers).size == 2 }
        val added = rows(passengers, R.id.linearLayoutPassengers)[1]
        assertEquals(listOf("Сүх", "E1234567", "Хүүхэд"), listOf(R.id.textViewPassengerName, R.id.textViewPassengerPassno, R.id.textViewPassengerType).map { text(added, it) })
        // A long click opens an edit dialog filled with the person's saved values.
        added.performLongClick()
        val edit = dialog("Засах")
        val editFields = children<EditText>(shadowOf(edit).view)
        assertEquals("Доржийн", editFields[0].text.toString())
        editFields[1].setText("Сүхээ")
        edit.click()
        waitUntil { text(rows(passengers, R.id.linearLayoutPassengers)[1], R.id.textViewPassengerName) == "Сүхээ" }
        assertEquals(2, rows(passengers, R.id.linearLayoutPassengers).size)
        val (adult, child) = rows(passengers, R.id.linearLayoutPassengers)
        adult.performClick()
        child.performClick()
        adult.performClick()
        // Clicking adult, child, adult turns the adult on and off again, leaving only the child
        // chosen.
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE), listOf(adult, child).map { it.findViewById<View>(R.id.textViewPassengerCheck).visibility })
        passengers.findViewById<View>(R.id.buttonPassengerChoose).performClick()
        val wagons = next<ActivityWagonList>(passengers)
        // Chosen people go on as a Gson array in the "persons" extra, along with order id 1.
        assertEquals(listOf("Сүхээ"), Gson().fromJson(wagons.intent.getStringExtra("persons"), Array<Person>::class.java).map { it.FNAME })
        assertEquals(1, wagons.intent.getIntExtra("orderid", 0))
    }

    @Test
    fun passengerRulesAgeTypesRequiredFieldsNoneAndAtMostFour() {
        val passengers = passengerScreen(1, 30, 30, 30, 30, 8, 3)
        val list = rows(passengers, R.id.linearLayoutPassengers)
        // Ages 30, 8 and 3 map to three types. The 3-year-old's type is gray and its row has no
        // click listener, so that person cannot be chosen.
        assertEquals(listOf("Том хүн", "Том хүн", "Том хүн", "Том хүн", "Хүүхэд", "Тасалбаргүй"), list.map { text(it, R.id.textViewPassengerType) })
        assertEquals(ContextCompat.getColor(passengers, R.color.colorGray), (list[5].findViewById<View>(R.id.textViewPassengerType).background as ColorDrawable).color)
        assertFalse(list[5].hasOnClickListeners())
        passengers.findViewById<View>(R.id.buttonPassengerChoose).performClick()
        // With nobody chosen, a dialog opens instead of the wagon list.
        dialog("Та зорчигч сонгоно уу...").click()
        // neither register nor passport number
        shadowOf(passengers).clickMenuItem(R.id.menu_item_add_passenger)
        val add = dialog("Зорчигч нэмэх")
        val fields = children<EditText>(shadowOf(add).view)
        // Only fields 0, 1 and 4 are filled, so saving is refused with a toast and the add dialog
        // stays the latest one.
        listOf(0 to "Бат", 1 to "Дорж", 4 to "1990-01-01").forEach { (i, value) -> fields[i].setText(value) }
        add.click()
        assertEquals("Бүх өгөгдлийг оруулна уу...", ShadowToast.getTextOfLatestToast())
        assertSame(add, ShadowAlertDialog.getLatestAlertDialog())
        // Of five clicks, the fifth is refused with a dialog and its row stays unchecked, so at
        // most four people can be chosen.
        list.take(5).forEach { it.performClick() }
        dialog("Та 4 зорчигч сонгосон байна.")
        assertEquals(View.INVISIBLE, list[4].findViewById<View>(R.id.textViewPassengerCheck).visibility)
    }

    @Test
    fun wagonsWithTooFewFreeSeatsAreGreyAndATapAsksToGoOn() {
        // Three people are chosen, so the second wagon's 2 free seats are too few: its number is
        // gray and it has no click listener.
        val wagons = wagonList(1, 30, 30, 8)
        val (free, full) = rows(wagons, R.id.linearLayoutWagons)
        assertEquals(listOf("0", "Купе: 36 сул суудал"), listOf(text(free, R.id.textViewWagonCellNumber), text(free, R.id.textViewWagonCellFreemest)))
        assertEquals("Купе: 2 сул суудал", text(full, R.id.textViewWagonCellFreemest))
        assertEquals(ContextCompat.getColor(wagons, R.color.colorGray), full.findViewById<TextView>(R.id.textViewWagonCellNumber).currentTextColor)
        assertFalse(full.hasOnClickListeners())
        free.performClick()
        dialog("Үргэлжлүүлэх үү?").click()
        next<ActivityPassengerSelection>(wagons)
    }

    @Test
    fun teaAndTvTogglesFollowTheirRulesAndLeadToTheSeats() {
        // With two people, the second wagon's 2 free seats are enough, so that wagon can be
        // opened.
        val selection = teaAndTv(1, 1, 30, 8)
        val (adult, child) = rows(selection, R.id.linearLayoutPassengerSelection)
        fun button(row: View, id: Int) = row.findViewById<Button>(id)
        // By default the adult gets tea and TV, and the child gets tea only.
        assertEquals(listOf("Цай: Тийм", "ТВ: Тийм", "Цай: Тийм", "ТВ: Үгүй"),
            listOf(adult, child).flatMap { row -> listOf(R.id.buttonPassengerSelTea, R.id.buttonPassengerSelTV).map { button(row, it).text.toString() } })
        button(child, R.id.buttonPassengerSelTV).performClick()
        // The dialog only explains; the child's TV stays off.
        dialog("Хүүхэд Аялал ТВ үнэ төлбөргүй үзнэ...").click()
        assertEquals("ТВ: Үгүй", button(child, R.id.buttonPassengerSelTV).text.toString())
        button(adult, R.id.buttonPassengerSelTV).performClick()
        assertEquals("ТВ: Үгүй", button(adult, R.id.buttonPassengerSelTV).text.toString())
        button(adult, R.id.buttonPassengerSelTV).performClick()
        button(adult, R.id.buttonPassengerSelTea).performClick()
        assertEquals(listOf("ТВ: Тийм", "Цай: Үгүй"), listOf(R.id.buttonPassengerSelTV, R.id.buttonPassengerSelTea).map { button(adult, it).text.toString() })
        assertEquals(ContextCompat.getColor(selection, R.color.colorRed), (button(adult, R.id.buttonPassengerSelTea).background as ColorDrawable).color)
        selection.findViewById<View>(R.id.buttonPassengerSelection).performClick()
        dialog("Үргэлжлүүлэх үү?").click()
        val seats = next<ActivitySeat>(selection)
        // wagon "1" has seats 1 to 34 sold
        assertEquals(listOf(false, true), listOf(34, 35).map { seat(seats, it).isEnabled })
    }

    @Test
    fun wagonZeroHasNoTv() {
        val selection = teaAndTv(1, 0, 30)
        val tv = rows(selection, R.id.linearLayoutPassengerSelection)[0].findViewById<Button>(R.id.buttonPassengerSelTV)
        assertEquals("ТВ: Үгүй", tv.text.toString())
        tv.performClick()
        // In wagon 0 a TV tap only shows a dialog, and the choice stays off.
        dialog("Энэ вагонд Аялал ТВ байхгүй байна...")
        assertEquals("ТВ: Үгүй", tv.text.toString())
    }

    @Test
    fun seatsAreHeldReleasedAndCountedBeforeTheOrder() {
        val screen = seatScreen(1, 30, 8)
        dialog("Анхааруулга").click()
        idleFor(1000)
        // One second into an eight-minute countdown the title reads 7:59; the pattern allows some
        // slack.
        assertTrue(screen.supportActionBar!!.title!!.matches(Regex("7:5\\d")))
        // This wagon type draws 36 seats among the numbers 1 to 40.
        assertEquals(36, (1..40).count { seat(screen, it) != null })
        // another traveller's order holds seat 3 after the map was drawn
        val other = call("createorder", "uid=2&vid=${100000 + LocalDate.now().toEpochDay()}&fstop=37&tstop=19&wtype=Купе")
        call("ordermest2/2/$other/${(100000 + LocalDate.now().toEpochDay()) * 100 + 1}/3/37/19/1/0")
        seat(screen, 3).performClick()
        // The map still shows seat 3 as free, so the tap's request is refused and the seat is
        // disabled.
        waitUntil { !seat(screen, 3).isEnabled }
        seat(screen, 1).performClick()
        waitUntil { selected(screen) == "1" }
        assertTrue(seat(screen, 1).isActivated)
        screen.findViewById<View>(R.id.buttonSeatNext).performClick()
        // Two people need two seats, so one seat is not enough to go on.
        dialog("Та 2 суудал сонгоно уу...").click()
        seat(screen, 1).performClick()
        waitUntil { selected(screen) == "" }
        seat(screen, 2).performClick()
        waitUntil { selected(screen) == "2" }
        seat(screen, 1).performClick()
        // Seats are listed in the order they were picked, so picking 2 and then 1 reads "2, 1".
        waitUntil { selected(screen) == "2, 1" }
        seat(screen, 4).performClick()
        dialog("Та 2 суудал сонгосон байна").click()
        // Back is blocked on this screen; only the cancel menu ends the order.
        screen.onBackPressed()
        assertEquals("Та захиалгаа цуцлахыг хүсвэл захиалга цуцлах товч дээр дарна уу...", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
        screen.findViewById<View>(R.id.buttonSeatNext).performClick()
        dialog("Та Санамжтай сайтар танилцана уу.").click()
        val order = next<ActivityOrderInfo>(screen)
        // The time left goes on to the order screen in seconds: 480, less the idled second and the
        // waiting, gives 470 to 479.
        assertTrue(order.intent.getIntExtra("remainSeconds", 0) in 470..479)
    }

    @Test
    fun seatMapFollowsTheWagonType() {
        val plat = seatScreen(2, 30)
        // The second group's wagon type draws 54 seats and the third's 81, out of the numbers 1 to
        // 90.
        assertEquals(54, (1..90).count { seat(plat, it) != null })
        val common = seatScreen(3, 30)
        assertEquals(81, (1..90).count { seat(common, it) != null })
    }

    @Test
    fun seatScreenCancelsOnRequestAndWhenTimeRunsOut() {
        val screen = seatScreen(1, 30)
        shadowOf(screen).clickMenuItem(R.id.menu_item_cancel)
        dialog("Та захиалгаа цуцлах уу?").click()
        val cancel = shadowOf(screen).nextStartedActivity
        assertEquals(ActivityLaunch::class.java.name, cancel.component!!.className)
        // Cancelling starts the launch screen with CLEAR_TOP, which drops the screens above it.
        assertTrue(cancel.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        // Running the full 480000 ms ends the countdown, which shows the time-up dialog and again
        // starts the launch screen.
        idleFor(480000)
        dialog("Таны захиалга хийх хугацаа дууслаа").click()
        assertEquals(ActivityLaunch::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun seatTimeRunningOutWhileAwayIsToldOnReturn() {
        val screen = seatScreen(1, 30)
        // The clock runs out while the screen is stopped, so the time-up dialog appears only after
        // it resumes.
        returnTo(screen) { idleFor(480000) }
        dialog("Таны захиалга хийх хугацаа дууслаа").click()
        assertEquals(ActivityLaunch::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun orderShowsSeatsFeesAndTotalAndPaysThroughTheBank() {
        val order = orderScreen(30, 8)
        // the countdown goes on from the seat screen's
        idleFor(1000)
        assertTrue(order.supportActionBar!!.title!!.matches(Regex("7:4\\d")))
        // The total arrives after a request: 16800 for the adult plus 8400 for the child makes
        // 25200.
        waitUntil { text(order, R.id.textViewInfoTotal) == "25200₮" }
        val people = rows(order, R.id.linearLayoutInfoPassengers).map { row -> listOf(R.id.textViewOrderName, R.id.textViewOrderRegNo, R.id.textViewOrderMest).map { text(row, it) } }
        assertEquals(listOf(listOf("Овог0 Нэр0", "УБ01010100", "5"), listOf("Овог1 Нэр1", "УБ01010101", "6")), people)
        val fees = rows(order, R.id.linearLayoutInfoPayments).map { row -> listOf(R.id.textViewOrderFeeName, R.id.textViewOrderFeeCount, R.id.textViewOrderFeeCost).map { text(row, it) } }
        assertEquals(listOf(listOf("Том хүн", "1 ш", "16800₮"), listOf("Хүүхэд", "1 ш", "8400₮")), fees)
        shadowOf(order).clickMenuItem(R.id.menu_item_cancel)
        dialog("Та захиалгаа цуцлах уу?").click()
        // Robolectric only records the started intent, so the same screen is still used for
        // payment below.
        assertEquals(ActivityLaunch::class.java.name, shadowOf(order).nextStartedActivity.component!!.className)
        order.findViewById<View>(R.id.buttonInfoBank).performClick()
        // The bank dialog's view holds one button per bank, two here in this order.
        val banks = children<Button>(shadowOf(dialog("Банк сонгох")).view)
        assertEquals(listOf("Хаан банк", "Голомт банк"), banks.map { it.text.toString() })
        banks[0].performClick()
        // The bank link comes from a request, so this waits for the started intent before reading
        // it.
        waitUntil { shadowOf(order).peekNextStartedActivity() != null }
        val bank = shadowOf(order).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, bank.action)
        assertTrue(bank.dataString!!.matches(Regex("https://tickets.example/showbank/[0-9a-f]{64}")))
        // Coming back from the bank page sends the app to the launch screen with CLEAR_TOP.
        returnTo(order)
        val home = shadowOf(order).nextStartedActivity
        assertEquals(ActivityLaunch::class.java.name, home.component!!.className)
        assertTrue(home.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
    }

    @Test
    fun orderTimeRunningOutWhileAwayIsToldOnReturnAndEndsTheOrder() {
        val order = orderScreen(30)
        returnTo(order) { idleFor(480000) }
        dialog("Таны захиалга хийх хугацаа дууслаа").click()
        assertEquals(ActivityLaunch::class.java.name, shadowOf(order).nextStartedActivity.component!!.className)
    }
}
