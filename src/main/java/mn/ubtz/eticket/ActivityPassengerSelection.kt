/*
 * Builds a screen where each passenger's tea and TV choices are toggled before seat selection.
 * onCreate decodes the wagon and passenger list from JSON intent extras. It then fills the
 * parallel teas and tvs lists with one 0/1 flag per passenger, in passenger order, and inflates a
 * row whose buttons call actionTea or actionTV with that row's index. The toggle methods keep each
 * flag and its button's text and colour in step. After the user confirms a dialog, the flags go to
 * ActivitySeat together with the re-encoded wagon, the persons and every extra this screen was
 * started with.
 */
package mn.ubtz.eticket

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import mn.ubtz.eticket.models.Person
import mn.ubtz.eticket.models.Wagon
import mn.ubtz.eticket.utils.getAge
import mn.ubtz.eticket.utils.showSimpleAlertDialog

class ActivityPassengerSelection : AppCompatActivity() {

    /**
     * Decoded from the persons extra in onCreate; its index i is the key into teas and tvs, so its
     * order must stay fixed once the flags are filled.
     */
    private var passengers: List<Person> = ArrayList()         // зорчигчид
    private var localWagon: Wagon = Wagon()         // вагонны мэдээлэл
    /**
     * Parallel to passengers, so teas[i] belongs to passengers[i]; every entry starts at 1 and
     * only actionTea changes it.
     */
    private val teas: ArrayList<Int> = ArrayList()               // цай авах эсэх 1/0/
    /**
     * Parallel to passengers like teas; the starting value comes from the age and wagon check in
     * onCreate, and actionTV refuses to switch it on in those same cases.
     */
    private val tvs: ArrayList<Int> = ArrayList()               // ТВ авах эсэх 1/0/

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_passenger_selection)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        //intent-ээс өгөгдлөө авна
        val localWagonString: String? = intent.getStringExtra("wagon")
        // WAGON_NAME from this Wagon is later compared with "0" to decide whether TV can be chosen
        // at all.
        localWagon = Gson().fromJson(localWagonString, Wagon::class.java)

        val passengerString: String? = intent.getStringExtra("persons")
        // A TypeToken keeps the element type Person, which a plain List class loses at runtime;
        // without it Gson would build maps instead of Person objects.
        val listType = object : TypeToken<List<Person>>() {}.type
        passengers = Gson().fromJson(passengerString, listType)

        //зорчигчдыг харуулна
        val container = findViewById<LinearLayout>(R.id.linearLayoutPassengerSelection)
        for (i: Int in passengers.indices) {

            //12-оос доош насны хүүхэд эсвэл ТВ-гүй вагон бол ТВ үгүй
            var tvAva: Int = 1 //анх ТВ авна гэж урьдчилж тохироод
            // Example: a passenger whose getAge is 11, or any passenger when WAGON_NAME is "0",
            // starts with tvAva 0 and a red tv_no button, while a 30-year-old in another wagon
            // starts at 1 with a green button.
            if (getAge(passengers[i].BIRTH_DATE) < 12 || localWagon.WAGON_NAME == "0") {
                tvAva = 0
            }

            //цай одоогоор авна гэж урьдчилж тохируулна
            teas.add(1)
            tvs.add(tvAva)

            // Inflated with attachToRoot false so the row gets the container's layout params, then
            // attached explicitly by addView at the end of the loop.
            val item = LayoutInflater.from(this).inflate(R.layout.cell_passenger_selection_item, container, false)

            //элементүүд
            val textviewName = item.findViewById<TextView>(R.id.textViewPassengerSelName)
            val btnTEA = item.findViewById<Button>(R.id.buttonPassengerSelTea)
            val btnTV = item.findViewById<Button>(R.id.buttonPassengerSelTV)

            textviewName.text = passengers[i].FNAME

            //цайны сонголтыг харуулна
            btnTEA.text = getString(R.string.tea_yes)
            btnTEA.setBackgroundColor(ContextCompat.getColor(this, R.color.colorGreen))
            // The lambda captures this row's i and button, so each click changes only its own
            // entry in teas and its own button.
            btnTEA.setOnClickListener { actionTea(i, btnTEA) }

            //ТВ-ийн сонголтыг харуулна
            if (tvAva == 0) {
                btnTV.text = getString(R.string.tv_no)
                btnTV.setBackgroundColor(ContextCompat.getColor(this, R.color.colorRed))
            } else {
                btnTV.text = getString(R.string.tv_yes)
                btnTV.setBackgroundColor(ContextCompat.getColor(this, R.color.colorGreen))
            }
            btnTV.setOnClickListener { actionTV(i, btnTV) }

            container.addView(item)
        }

        //үргэлжлүүлэх
        val btnSubmit = findViewById<Button>(R.id.buttonPassengerSelection)
        // The tea and TV flags leave this screen only from the confirm dialog's positive listener.
        btnSubmit.setOnClickListener {
            showSimpleAlertDialog(this@ActivityPassengerSelection, "Үргэлжлүүлэх үү?",
                    "Цааш үргэлжлүүлэхдээ сонгогдсон мэдээллүүдийг өөрчлөх боломжгүй.", "Тийм",
                    DialogInterface.OnClickListener { _, _ ->
                        val intent = Intent(this@ActivityPassengerSelection, ActivitySeat::class.java)
                        //өмнөх дэлгэцээс ирсэн мэдээллийг дамжуулна
                        intent.putExtras(getIntent())
                        // putExtra after putExtras replaces the copied wagon and persons extras
                        // with the values held here.
                        intent.putExtra("wagon", Gson().toJson(localWagon))//мэдээллээ хадгаллачихья
                        intent.putExtra("persons", Gson().toJson(passengers))
                        // The next screen gets teas and tvs by index, in the same order as the
                        // persons JSON.
                        intent.putIntegerArrayListExtra("teas", teas)
                        intent.putIntegerArrayListExtra("tvs", tvs)

                        startActivity(intent)
                    },
                    "Үгүй")
        }
    }

    /**
     * The action bar's up arrow is handled like the system back button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    private fun actionTea(i: Int, btnTea: Button) {
        // Any value other than 1 counts as off and a click sets it to 1; a 1 becomes 0.
        if (teas[i] != 1) { // 1 = авна гэсэн утгатай
            teas[i] = 1
            btnTea.text = getString(R.string.tea_yes)
            btnTea.setBackgroundColor(ContextCompat.getColor(this, R.color.colorGreen))
        } else {
            teas[i] = 0
            btnTea.text = getString(R.string.tea_no)
            btnTea.setBackgroundColor(ContextCompat.getColor(this, R.color.colorRed))
        }
    }

    //ТВ сонгох
    private fun actionTV(i: Int, btnTV: Button) {

        // Switching TV on is blocked, with a dialog and no change to tvs, for a wagon named "0" or
        // a passenger under 12, which matches the defaults set in onCreate; switching it off
        // always succeeds.
        if (tvs[i] != 1) {//авах үгүй байсан бол

            //ТВ байхгүй вагоны дугаар байвал
            if (localWagon.WAGON_NAME == "0") {
                showSimpleAlertDialog(this@ActivityPassengerSelection, null,
                        "Энэ вагонд Аялал ТВ байхгүй байна...", "Хаах", null, null)
                return
            }

            // 12 нараас доош насны хүүхдэд ТВ үнэ төлбөргүй гэдэг
            if (getAge(passengers[i].BIRTH_DATE) < 12) {
                showSimpleAlertDialog(this@ActivityPassengerSelection, null,
                        "Хүүхэд Аялал ТВ үнэ төлбөргүй үзнэ...", "Хаах", null, null)
                return
            }

            tvs[i] = 1     //тохируулна
            btnTV.text = getString(R.string.tv_yes)
            btnTV.setBackgroundColor(ContextCompat.getColor(this, R.color.colorGreen))
        } else {
            tvs[i] = 0     //тохируулна
            btnTV.text = getString(R.string.tv_no)
            btnTV.setBackgroundColor(ContextCompat.getColor(this, R.color.colorRed))
        }
    }

}
