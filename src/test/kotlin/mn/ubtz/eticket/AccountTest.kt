/*
 * Robolectric tests of login, registration, password recovery and the ticket list, run against the
 * backend that the Screens base starts for each test. Each screen is reached the way the app
 * reaches it: a click, then building the activity the previous one asked to start, so screens
 * appear only after their requests answer on other threads. Helpers fill EditTexts by id and click
 * a button, and success is read back from the "userid" preference and from the menu text. One test
 * points "eticket.url" elsewhere for a single request and restores it before the retry.
 */
package mn.ubtz.eticket

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import java.time.LocalDate
import mn.ubtz.eticket.models.Order
import mn.ubtz.eticket.models.SeatResult
import mn.ubtz.eticket.models.Voyage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class AccountTest : Screens() {
    /**
     * Opens login only when [from]'s menu has the login item; next then waits for the started
     * intent and builds that activity.
     */
    private fun login(from: Activity): ActivityLogin {
        shadowOf(from).clickMenuItem(R.id.menu_item_login)
        return next(from)
    }

    /**
     * Texts are set in the order given, then the button is clicked once; with no pairs it only
     * clicks, and earlier field contents stay.
     */
    private fun submit(activity: Activity, button: Int, vararg fields: Pair<Int, String>) {
        fields.forEach { (id, value) -> activity.findViewById<EditText>(id).setText(value) }
        activity.findViewById<View>(button).performClick()
    }

    private fun logIn(login: ActivityLogin, mail: String, pass: String) =
        submit(login, R.id.buttonLogin, R.id.editTextLoginEmail to mail, R.id.editTextLoginPassword to pass)

    /** Waits for [login] to close, then sees user [id] saved and [name] in the menu of [find]. */
    private fun loggedInAs(login: ActivityLogin, find: ActivityFindTrain, id: Int, name: String) {
        // Login finishes only after its request answers, so this waits first. getInt falls back to
        // 0, which means no user was saved. Returning to the search screen resumes it, so its menu
        // is built again with the user's name.
        waitUntil { login.isFinishing }
        assertEquals(id, PreferenceManager.getDefaultSharedPreferences(login).getInt("userid", 0))
        returnTo(find)
        assertTrue(shows(find, name))
    }

    @Test
    fun loginFromSearchMenuSavesUserAndMenuShowsName() {
        val find = findTrain()
        assertTrue(shows(find, "Нэвтрэх"))
        val login = login(find)
        logIn(login, "bold@example.mn", "nuuts123")
        loggedInAs(login, find, 1, "Болд")
    }

    @Test
    fun loginFromWagonGroupGoesOnToPassengersWithThatVoyageAndGroup() {
        val voyages = voyagesTo("Замын-Үүд")
        // No user is saved, so tapping the second row opens the login screen instead of the
        // passenger screen.
        rows(voyages, R.id.linearLayoutFoundVoyagesContainer)[1].performClick()
        val login = next<ActivityLogin>(voyages)
        logIn(login, "bold@example.mn", "nuuts123")
        waitUntil { login.isFinishing }
        // The found-voyages screen started login for a result; handing that result back is what
        // makes it go on to the passenger screen.
        result(voyages, login)
        val passengers = next<ActivityPassenger>(voyages)
        // The voyage and the wagon group travel as Gson JSON strings in the intent extras, so they
        // are decoded the same way here.
        assertEquals(285, Gson().fromJson(passengers.intent.getStringExtra("voyage"), Voyage::class.java).TRAIN_NO)
        assertEquals("Купе", Gson().fromJson(passengers.intent.getStringExtra("wagongroup"), Voyage.WagonGroup::class.java).WAGONTYPE_NAME)
    }

    @Test
    fun loginChecksItsFieldsInOrderAndShowsTheServersRefusals() {
        val login = login(findTrain())
        // Field errors are toasts and send nothing, so the latest dialog must still be this one
        // after all three cases.
        val shown = ShadowAlertDialog.getLatestAlertDialog()
        // Each case fixes one more field: an empty e-mail, then a malformed one, then an empty
        // password, so each toast shows that the earlier checks passed.
        for ((mail, pass, toast) in listOf(Triple("", "", "И-мэйл оруулна уу..."), Triple("bold", "x", "И-мэйл хаяг буруу байна..."),
                Triple("bold@example.mn", "", "Нууц үг оруулна уу..."))) {
            logIn(login, mail, pass)
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog())
        logIn(login, "bold@example.mn", "wrong")
        // A refused password shows the server's message in a dialog; after it is dismissed the
        // login screen stays open.
        dialog("Хэрэглэгчийн нэр эсвэл нууц үг буруу байна.").click()
        assertFalse(login.isFinishing)
        // an answer that is not JSON is a failed request, which its button retries
        System.setProperty("eticket.url", backend.url + "images/")
        logIn(login, "bold@example.mn", "nuuts123")
        val failed = dialog("Алдаа гарлаа")
        // Restored before the click, so the retried request reaches the normal endpoints and the
        // login then completes.
        System.setProperty("eticket.url", backend.url)
        failed.click()
        waitUntil { login.isFinishing }
    }

    @Test
    fun registerFillsTheLoginFormThatThenLogsInWithThatPassword() {
        val find = findTrain()
        val login = login(find)
        login.findViewById<View>(R.id.buttonRegister).performClick()
        val register = next<ActivityRegister>(login)
        // The password holds characters that are special in form-encoded bodies, so logging in
        // with it later shows it was sent and stored intact.
        submit(register, R.id.buttonRegister, R.id.editTextRegisterName to "Сараа", R.id.editTextRegisterEmail to "saraa@example.mn",
            R.id.editTextRegisterPassword to "p&ss=1+ 2", R.id.editTextRegisterPasswordConfirm to "p&ss=1+ 2")
        dialog("Амжилттай").click()
        // Registration hands its e-mail and password back as a result, which the login screen
        // writes into its fields.
        result(login, register)
        assertEquals("saraa@example.mn", text(login, R.id.editTextLoginEmail))
        assertEquals("p&ss=1+ 2", text(login, R.id.editTextLoginPassword))
        login.findViewById<View>(R.id.buttonLogin).performClick()
        // The newly registered account is the data set's second user, so id 2 is saved.
        loggedInAs(login, find, 2, "Сараа")
    }

    @Test
    fun registerChecksItsFieldsInOrderAndRefusesAKnownEmail() {
        val login = login(findTrain())
        login.findViewById<View>(R.id.buttonRegister).performClick()
        val register = next<ActivityRegister>(login)
        val shown = ShadowAlertDialog.getLatestAlertDialog()
        val fields = listOf(R.id.editTextRegisterName, R.id.editTextRegisterEmail, R.id.editTextRegisterPassword, R.id.editTextRegisterPasswordConfirm)
        // Six cases, each filling one more field than the last; the final one has a confirmation
        // that differs from the password.
        for ((values, toast) in listOf(listOf("", "", "", "") to "Нэрээ оруулна уу...", listOf("Бат", "", "", "") to "И-мэйл оруулна уу...",
                listOf("Бат", "bat", "", "") to "И-мэйл хаяг буруу байна...", listOf("Бат", "bat@example.mn", "", "") to "Нууц үг оруулна уу...",
                listOf("Бат", "bat@example.mn", "a", "") to "Баталгаажуулах нууц үг оруулна уу...",
                listOf("Бат", "bat@example.mn", "a", "b") to "Баталгаажуулах нууц үг таарахгүй байна...")) {
            submit(register, R.id.buttonRegister, *fields.zip(values).toTypedArray())
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog())
        // User 1's e-mail is already registered, so the server refuses and the register screen
        // stays open.
        submit(register, R.id.buttonRegister, *fields.zip(listOf("Бат", "bold@example.mn", "a", "a")).toTypedArray())
        dialog("И-мэйл хаяг бүртгэлтэй байна. Та нууц үг мартсан хэсгээр орж нууц үгээ сэргээнэ үү.")
        assertFalse(register.isFinishing)
    }

    @Test
    fun forgotPasswordChecksTheEmailAndAnswersKnownAndUnknown() {
        val login = login(findTrain())
        // Opens the forgot-password dialog, types into the EditText that is its whole view, and
        // presses its positive button.
        fun ask(mail: String) {
            login.findViewById<View>(R.id.buttonForgotPassword).performClick()
            val dialog = dialog("Нууц үг мартсан")
            (shadowOf(dialog).view as EditText).setText(mail)
            dialog.click()
        }
        ask("")
        assertEquals("И-мэйл оруулна уу...", ShadowToast.getTextOfLatestToast())
        ask("bold")
        assertEquals("И-мэйл хаяг буруу байна...", ShadowToast.getTextOfLatestToast())
        // no loader: nothing was sent
        assertEquals("Нууц үг мартсан", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        ask("nobody@example.mn")
        dialog("Хэрэглэгч олдсонгүй.").click()
        ask("bold@example.mn")
        // A known address also fills the login e-mail field.
        dialog("Нууц үг сэргээх холбоос таны bold@example.mn хаягаар илгээгдсэн.")
        assertEquals("bold@example.mn", text(login, R.id.editTextLoginEmail))
    }

    /** An order of user 1 for [seat] in wagon 1 of today's train 263, sent to the first bank with [seconds] left to pay. */
    private fun order(seat: Int, seconds: Int): Int {
        val vid = 100000 + LocalDate.now().toEpochDay()
        val id = call("createorder", "uid=1&vid=$vid&train=263&fstop=37&tstop=19&deptime=${LocalDate.now()} 21:10&fname=Улаанбаатар&tname=Дархан&wtype=Купе").toInt()
        val sale = Gson().fromJson(call("ordermest2/1/$id/${vid * 100 + 2}/$seat/37/19/1/0"), SeatResult::class.java).sale
        val sum = Gson().fromJson(call("createpassenger/1/$sale/'1'/'1'"), Order::class.java).sum
        call("orderbank/1/$id/$sale/1/$sum/$seconds")
        return id
    }

    @Test
    fun ticketListShowsOrdersByStateAndLogOutRemovesTheUser() {
        call("addperson2", "uid=1&t0=0&t1=Бат&t2=Болд&t3=УБ90010112&t5=1990-01-01")
        // With 0 seconds left to pay, this order is listed as cancelled below.
        order(35, 0)
        order(36, 600)
        // pay marks the third order paid on the backend.
        backend.pay(order(37, 600))
        // With a user saved, the same menu item opens the ticket list rather than login.
        loggedIn()
        val find = findTrain()
        shadowOf(find).clickMenuItem(R.id.menu_item_login)
        val tickets = next<ActivityTicketList>(find)
        // The list loads on another thread. Three orders give five rows, which are read below by
        // position.
        waitUntil { rows(tickets, R.id.linearLayoutTickets).size == 5 }
        val (cancelled, waiting, bank, paid, download) = rows(tickets, R.id.linearLayoutTickets)
        assertEquals("Захиалга №1: Цуцлагдсан", text(cancelled, R.id.textViewTicketOrder))
        assertEquals(ContextCompat.getColor(tickets, R.color.colorGray), cancelled.findViewById<TextView>(R.id.textViewTicketTrain).currentTextColor)
        assertEquals("Захиалга №2: Төлбөр хүлээгдэж байна", text(waiting, R.id.textViewTicketOrder))
        assertEquals("Хаан банк: Хүлээгдэж байна", text(bank, R.id.textViewTicketBank))
        assertEquals("Захиалга №3: Төлөгдсөн", text(paid, R.id.textViewTicketOrder))
        download.performClick()
        // Downloading asks for confirmation, then opens a PDF link in a viewer through
        // ACTION_VIEW.
        dialog("Баталгаажуулах").click()
        val pdf = shadowOf(tickets).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, pdf.action)
        assertTrue(pdf.dataString!!.matches(Regex("https://eticket.example/pdf/[0-9a-f]{64}")))
        paid.findViewById<View>(R.id.imageViewTicketRoute).performClick()
        val stops = next<ActivityVoyageStops>(tickets)
        waitUntil { rows(stops, R.id.linearLayoutVoyageStops).size == 4 }
        shadowOf(tickets).clickMenuItem(R.id.menu_item_logout)
        dialog("Гарах уу").click()
        assertTrue(tickets.isFinishing)
        // Logging out clears the saved user, so the preference reads back as 0 and the search menu
        // shows the login entry again.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(tickets).getInt("userid", 0))
        returnTo(find)
        assertTrue(shows(find, "Нэвтрэх"))
    }
}
