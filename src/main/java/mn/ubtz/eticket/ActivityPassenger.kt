/*
 * Lets the signed-in user choose up to four saved passengers for one voyage and wagon group, add
 * or edit passengers, and then open an order on the server. onCreate reads the voyage and wagon
 * group from intent JSON and the user id from preferences, then requestPassengers fetches the list
 * and drawViews builds one row per person. A tap toggles a person in selectedPersons, and a long
 * press loads that person into the shared dialog fields before showAlert opens the dialog.
 * Confirming the dialog posts through requestAddPassenger, which reloads and redraws the list. The
 * choose button calls requestCreateOrder, which opens ActivityWagonList once the server returns a
 * nonzero order id.
 */
package mn.ubtz.eticket

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import mn.ubtz.eticket.models.Person
import mn.ubtz.eticket.models.Voyage
import mn.ubtz.eticket.utils.NetworkError
import mn.ubtz.eticket.utils.NetworkHandler
import mn.ubtz.eticket.utils.NetworkHandler.NetworkHandlerCallBack
import mn.ubtz.eticket.utils.getAge
import mn.ubtz.eticket.utils.showNetworkErrorAlert
import mn.ubtz.eticket.utils.showSimpleAlertDialog

class ActivityPassenger : AppCompatActivity() {

    /**
     * Set from the createorder response, and passed on as the "orderid" extra only when it is
     * nonzero.
     */
    private var orderid = 0
    /**
     * Read from the "userid" preference, with 0 when it is missing. It goes into the fetch path
     * and every posted body.
     */
    private var uid = 0
    /**
     * Replaced in onCreate by the "voyage" extra, so this default only lasts until then.
     */
    private var voyage = Voyage()
    private var wagongroup = Voyage.WagonGroup()
    /**
     * Replaced whole by each getpersons response and read only by drawViews.
     */
    private var persons: List<Person> = emptyList()
    /**
     * Holds at most four people, in the order they were tapped. drawViews empties it on every
     * redraw.
     */
    private var selectedPersons: ArrayList<Person> = arrayListOf()

    // Passenger dialog values; personId is the id of the edited person (0 when adding a new one)
    private var personId = "0"
    /**
     * These fields are shared by passengerEdit, showAlert and requestAddPassenger. Nothing resets
     * them before the add menu opens the dialog, so the dialog starts with whatever was last
     * loaded or confirmed.
     */
    private var lastName = ""
    private var firstName = ""
    private var registerNo = ""
    private var passportNo = ""
    private var birthDate = ""
    private var phone = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_passenger)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Both extras must hold Gson JSON of the matching model, because they are sent on
        // unchanged to ActivityWagonList.
        val jsonvoyage = intent.getStringExtra("voyage")
        voyage = Gson().fromJson(jsonvoyage, Voyage::class.java)
        val jsonwagongroup = intent.getStringExtra("wagongroup")
        wagongroup = Gson().fromJson(jsonwagongroup, Voyage.WagonGroup::class.java)
        findViewById<Button>(R.id.buttonPassengerChoose).setOnClickListener {
            // An order needs at least one chosen passenger, so an empty choice only shows an
            // alert.
            if (selectedPersons.isEmpty()) {
                showSimpleAlertDialog(this, null, "Та зорчигч сонгоно уу...", "Хаах", null, null)
            } else {
                requestCreateOrder()
            }
        }
        // The uid is read before requestPassengers, because the fetch path is built from it.
        uid = PreferenceManager.getDefaultSharedPreferences(this).getInt("userid", 0)
        requestPassengers()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_passenger, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            // Id 0 opens the dialog in add mode. The call then falls through to the superclass
            // result.
            R.id.menu_item_add_passenger -> showAlert(0)
            else -> {}
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Builds the passenger dialog in code. A nonzero id switches the title to edit mode, and the
     * id is kept as a string so it can be sent as t0.
     */
    private fun showAlert(id: Int) {
        val title = if (id != 0) "Засах" else "Зорчигч нэмэх"
        personId = id.toString()
        val alert = AlertDialog.Builder(this)
        alert.setTitle(title)
        alert.setMessage("*-шаардлагатай\nРегистерийн дугаар, Гадаад пасспортын дугаарыг аль нэгийг заавал бөглөнө")

        val inputOvog = EditText(this)
        val inputNer = EditText(this)
        val inputRegno = EditText(this)
        val inputPassno = EditText(this)
        val inputBdate = EditText(this)
        val inputPhone = EditText(this)
        inputOvog.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        inputNer.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        inputRegno.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        inputPassno.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        inputBdate.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        inputPhone.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        inputOvog.hint = "*Овог"
        inputNer.hint = "*Нэр"
        inputRegno.hint = "Регистрийн дугаар"
        inputPassno.hint = "Гадаад пасспортын дугаар"
        inputBdate.hint = "*Төрсөн огноо"
        inputPhone.hint = "Утасны дугаар"
        inputOvog.isSingleLine = true
        inputNer.isSingleLine = true
        inputRegno.isSingleLine = true
        inputPassno.isSingleLine = true
        inputBdate.isSingleLine = true
        inputPhone.isSingleLine = true
        inputOvog.setText(lastName, TextView.BufferType.EDITABLE)
        inputNer.setText(firstName, TextView.BufferType.EDITABLE)
        inputRegno.setText(registerNo, TextView.BufferType.EDITABLE)
        inputPassno.setText(passportNo, TextView.BufferType.EDITABLE)
        inputBdate.setText(birthDate, TextView.BufferType.EDITABLE)
        inputPhone.setText(phone, TextView.BufferType.EDITABLE)
        // Focus and click both open the picker. The first tap on the field only gives it focus,
        // and later taps while it is focused arrive as clicks.
        inputBdate.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                val calendar = Calendar.getInstance()
                // The picker opens on the last confirmed birth date, held in birthDate, not on the
                // current field text. The date must be in yyyy-MM-dd form.
                if (birthDate.length > 0) {
                    val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                    val date = formatter.parse(birthDate)
                    calendar.time = date!!
                }
                val datePickerDialog = DatePickerDialog(this, { view, year, monthOfYear, dayOfMonth ->
                    val yyyy = String.format("%04d",year)
                    // DatePicker months start at 0, so picking March gives 2, which is formatted
                    // as "03".
                    val mm = String.format("%02d", monthOfYear + 1)
                    val dd = String.format("%02d", dayOfMonth)
                    // Only the field text changes here; birthDate is updated when the positive
                    // button is pressed.
                    inputBdate.setText(getString(R.string.calendar_format, yyyy, mm, dd), TextView.BufferType.EDITABLE)
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE))
                // Setting the limit to now stops a future birth date from being picked.
                datePickerDialog.datePicker.maxDate = Calendar.getInstance().timeInMillis
                datePickerDialog.show()
            }
        }
        inputBdate.setOnClickListener {
            val calendar = Calendar.getInstance()
            if (birthDate.length > 0) {
                val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                val date = formatter.parse(birthDate)
                calendar.time = date!!
            }
            val datePickerDialog = DatePickerDialog(this, { view, year, monthOfYear, dayOfMonth ->
                val yyyy = String.format("%04d",year)
                val mm = String.format("%02d", monthOfYear + 1)
                val dd = String.format("%02d", dayOfMonth)
                inputBdate.setText(getString(R.string.calendar_format, yyyy, mm, dd), TextView.BufferType.EDITABLE)
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE))
            datePickerDialog.datePicker.maxDate = Calendar.getInstance().timeInMillis
            datePickerDialog.show()
        }
        inputPhone.inputType = InputType.TYPE_CLASS_PHONE
        val linearLayout = LinearLayout(this)
        linearLayout.orientation = LinearLayout.VERTICAL
        linearLayout.addView(inputOvog)
        linearLayout.addView(inputNer)
        linearLayout.addView(inputRegno)
        linearLayout.addView(inputPassno)
        linearLayout.addView(inputBdate)
        linearLayout.addView(inputPhone)
        alert.setView(linearLayout)
        // All six values are copied into the fields before the check, so rejected input still
        // fills the dialog the next time it opens.
        alert.setPositiveButton(title) { dialog, whichButton ->
            lastName = inputOvog.text.toString()
            firstName = inputNer.text.toString()
            registerNo = inputRegno.text.toString()
            passportNo = inputPassno.text.toString()
            birthDate = inputBdate.text.toString()
            phone = inputPhone.text.toString()
            // Last name, first name and birth date are required, plus either the register or the
            // passport number. For example, an empty register with passport "E123" passes, but
            // leaving both empty shows the toast.
            if (!(lastName.length == 0 || firstName.length == 0 || (registerNo.length == 0 && passportNo.length == 0) || birthDate.length == 0)) {
                requestAddPassenger()
            } else {
                Toast.makeText(this, "Бүх өгөгдлийг оруулна уу...", Toast.LENGTH_SHORT).show()
            }
        }
        alert.setNegativeButton("Болих", null)
        alert.show()
    }

    private fun requestPassengers() {
        // Fetches the user's saved persons with a GET on getpersons/<uid>. The response must be a
        // JSON array of Person.
        NetworkHandler(this, "getpersons/$uid","GET",null, object : NetworkHandlerCallBack {
            override fun onSuccess(result: String) {
                persons = Gson().fromJson(result, Array<Person>::class.java).toList()
                // drawViews touches views, so it is posted with runOnUiThread.
                runOnUiThread {
                    drawViews()
                }
            }
            override fun onError(networkError: NetworkError) {
                // The error alert's button runs the same request again, with no retry limit.
                showNetworkErrorAlert(this@ActivityPassenger, networkError) { dialog, whichButton ->
                    requestPassengers()
                }
            }
        })
    }

    private fun requestAddPassenger() {
        // Builds a form-encoded body with t0 as the person id ("0" for a new person), t1 last
        // name, t2 first name and t5 birth date.
        var data = "uid=$uid&t0=${formEncode(personId)}&t1=${formEncode(lastName)}&t2=${formEncode(firstName)}&t5=${formEncode(birthDate)}"
        // Optional values are sent only when they are non-empty, so an unused key is left out
        // instead of being sent blank.
        if (registerNo.length > 0) {
            data += "&" + "t3=${formEncode(registerNo)}"
        }
        if (passportNo.length > 0) {
            data += "&" + "t4=${formEncode(passportNo)}"
        }
        if (phone.length > 0) {
            data += "&" + "t6=${formEncode(phone)}"
        }
        NetworkHandler(this, "addperson2","POST",data, object : NetworkHandlerCallBack {
            override fun onSuccess(result: String) {
                // The result body is ignored. The list is fetched again, which redraws it and
                // clears the current choice.
                requestPassengers()
            }
            override fun onError(networkError: NetworkError) {
                showNetworkErrorAlert(this@ActivityPassenger, networkError) { dialog, whichButton ->
                    requestAddPassenger()
                }
            }
        })
    }

    private fun requestCreateOrder() {
        val train = "${voyage.TRAIN_NO} ${voyage.TRAIN_NAME_MN}"
        val deptime = "${voyage.DEP_DATE} ${voyage.DEP_TIME}"
        val arrtime = "${voyage.ARR_DATE} ${voyage.ARR_TIME}"
        // joinToString uses ", " as its separator by default, so persons 12 and 15 give "'12',
        // '15'" before encoding.
        val pids = selectedPersons.joinToString {"""'${it.PERID}'"""}
        // pcount always equals the number of entries in perids, because both come from
        // selectedPersons.
        val data = "uid=$uid&casher=866&vid=${voyage.VOYAGE_ID}&train=${formEncode(train)}&fstop=${voyage.FVSTOP_ID}&tstop=${voyage.TVSTOP_ID}&deptime=${formEncode(deptime)}&arrtime=${formEncode(arrtime)}&fname=${formEncode("${voyage.FST_NAME}")}&tname=${formEncode("${voyage.TST_NAME}")}&wtype=${formEncode("${wagongroup.WAGONTYPE_NAME}")}&pcount=${selectedPersons.size}&perids=${formEncode(pids)}"
        NetworkHandler(this, "createorder","POST", data, object : NetworkHandlerCallBack {
            override fun onSuccess(result: String) {
                Log.d("requestCreateOrder ", result)
                // The response body must be a plain integer. A value of 0 means no order was made,
                // and nothing further happens.
                orderid = result.toInt()
                if (orderid != 0) {
                    runOnUiThread {
                        // The next screen gets the same voyage and wagon group JSON, plus the
                        // chosen persons and the order id.
                        val intent = Intent(this@ActivityPassenger, ActivityWagonList::class.java)
                        intent.putExtra("voyage", Gson().toJson(voyage))
                        intent.putExtra("wagongroup", Gson().toJson(wagongroup))
                        intent.putExtra("persons", Gson().toJson(selectedPersons))
                        intent.putExtra("orderid", orderid)
                        startActivity(intent)
                    }
                }
            }
            override fun onError(networkError: NetworkError) {
                showNetworkErrorAlert(this@ActivityPassenger, networkError) { dialog, whichButton ->
                    requestCreateOrder()
                }
            }
        })
    }

    /**
     * Encodes with UTF-8 for the form body, so a space becomes "+" and Cyrillic letters become
     * percent escapes.
     */
    private fun formEncode(value: String): String = URLEncoder.encode(value, "UTF-8")

    private fun drawViews() {
        val linearLayout = findViewById<LinearLayout>(R.id.linearLayoutPassengers)
        // This runs again after every successful add or edit. Old rows are dropped first so each
        // person appears once, and with them the choice their check marks showed.
        linearLayout.removeAllViews()
        // Clearing here keeps the list in step with the check marks, which every new row starts
        // with hidden.
        selectedPersons.clear()
        for (person in persons) {
            val view = LayoutInflater.from(this).inflate(R.layout.cell_passenger_item, linearLayout,false)
            val textViewPassengerName = view.findViewById<TextView>(R.id.textViewPassengerName)
            val textViewPassengerRegno = view.findViewById<TextView>(R.id.textViewPassengerRegno)
            val textViewPassengerPassno = view.findViewById<TextView>(R.id.textViewPassengerPassno)
            val textViewPassengerBdate = view.findViewById<TextView>(R.id.textViewPassengerBdate)
            val textViewPassengerType = view.findViewById<TextView>(R.id.textViewPassengerType)
            val textViewPassengerCheck = view.findViewById<TextView>(R.id.textViewPassengerCheck)
            textViewPassengerCheck.visibility = View.INVISIBLE
            textViewPassengerName.text = person.FNAME
            // The register number is shown as series plus number, which is the same value
            // passengerEdit puts into the dialog.
            textViewPassengerRegno.text = person.REGISTER_SERI + person.REGISTER_NUM
            textViewPassengerPassno.text = person.PASSPORTNO
            textViewPassengerBdate.text = person.BIRTH_DATE
            // The age is worked out from the birth date string by getAge and sets the passenger
            // type label.
            val age = getAge(person.BIRTH_DATE)
            when {
                // For example, age 4 gets the gray "no ticket" label, age 11 is a child, and age
                // 12 is an adult.
                age < 5 -> {
                    textViewPassengerType.text = "Тасалбаргүй"
                    textViewPassengerType.setBackgroundColor(ContextCompat.getColor(this, R.color.colorGray))
                }
                age < 12 -> textViewPassengerType.text = "Хүүхэд"
                else ->  textViewPassengerType.text = "Том хүн"
            }
            // A row under age 5 gets no click listener, so it can never be added to
            // selectedPersons.
            if (age >= 5) {
                view.setOnClickListener {
                    passengerSelected(person, textViewPassengerCheck)
                }
            }
            // A long press works on every row, under-5 rows included, so any saved person can be
            // edited.
            view.setOnLongClickListener {
                passengerEdit(person)
                true
            }
            linearLayout.addView(view)
        }
    }

    /**
     * Toggles one person by PERID and shows or hides the check mark on that row.
     */
    private fun passengerSelected(passenger: Person, textViewPassengerCheck: TextView) {
        for (person in selectedPersons) {
            if (person.PERID == passenger.PERID) {
                // Removing an item while looping is safe here only because the method returns
                // right away.
                selectedPersons.remove(person)
                textViewPassengerCheck.visibility = View.INVISIBLE
                return
            }
        }
        // A fifth choice is refused with an alert, and the list stays at four.
        if (selectedPersons.size >= 4) {
            showSimpleAlertDialog(this@ActivityPassenger, null, "Та 4 зорчигч сонгосон байна.", "Хаах", null, null)
        } else {
            selectedPersons.add(passenger)
            textViewPassengerCheck.visibility = View.VISIBLE
        }
    }

    /**
     * Loads the person into the shared fields and opens the dialog with their PERID. When the
     * dialog is confirmed, that id is sent as t0.
     */
    private fun passengerEdit(person: Person) {
        lastName = person.LNAME.toString()
        firstName = person.FNAME.toString()
        registerNo = person.REGISTER_SERI + person.REGISTER_NUM
        passportNo = person.PASSPORTNO.toString()
        birthDate = person.BIRTH_DATE.toString()
        // The phone is cleared because no phone value is read from the person, so an edit starts
        // with an empty phone field.
        phone = ""
        showAlert(person.PERID)
    }
}
