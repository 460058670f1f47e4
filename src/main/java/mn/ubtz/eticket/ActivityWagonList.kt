/*
 * Shows the wagons of one wagon group on a chosen voyage and lets the user pick one. onCreate
 * rebuilds the voyage, wagon group, persons and order id from intent extras, then requestWagons
 * fetches the wagons. drawViews adds one row per wagon, and tapping an enabled row calls
 * requestSeats. When that returns a non-empty seat list, a confirmation dialog passes all this
 * state on to ActivityPassengerSelection as JSON extras. Network failures in both requests show an
 * alert whose button repeats the same request.
 */
package mn.ubtz.eticket

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import mn.ubtz.eticket.models.Person
import mn.ubtz.eticket.models.Seat
import mn.ubtz.eticket.models.Voyage
import mn.ubtz.eticket.models.Wagon
import mn.ubtz.eticket.utils.NetworkError
import mn.ubtz.eticket.utils.NetworkHandler
import mn.ubtz.eticket.utils.showNetworkErrorAlert
import mn.ubtz.eticket.utils.showSimpleAlertDialog

class ActivityWagonList : AppCompatActivity() {

    /**
     * Read from the "orderid" extra, 0 when absent, and forwarded unchanged to the next screen.
     */
    private var orderid: Int = 0
    private var voyage: Voyage = Voyage()
    /**
     * Supplies the route codes for the wagon request and the prices, type name and class text
     * shown on every row.
     */
    private var wagongroup: Voyage.WagonGroup = Voyage.WagonGroup()
    /**
     * Its size is the number of seats the order needs, and drawViews compares each wagon's free
     * seats against it.
     */
    private var persons: List<Person> = ArrayList()

    /**
     * Replaced by requestWagons' success callback before drawViews reads it.
     */
    private var wagons: List<Wagon> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wagon_list)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Each extra is a JSON string written with Gson by the previous screen, so the model
        // classes must match on both sides.
        val voyageExtra = intent.getStringExtra("voyage")
        voyage = Gson().fromJson(voyageExtra, Voyage::class.java)

        val wagonGroupExtra = intent.getStringExtra("wagongroup")
        wagongroup = Gson().fromJson(wagonGroupExtra, Voyage.WagonGroup::class.java)

        val personsExtra = intent.getStringExtra("persons")
        // Persons are sent as a JSON array and parsed as an array, then turned into a list.
        persons = Gson().fromJson(personsExtra, Array<Person>::class.java).toList()

        orderid = intent.getIntExtra("orderid", 0)

        // Called once per creation, so rows appear only after the server answers.
        requestWagons()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The Up arrow acts like Back, returning to the existing previous screen rather than
            // starting a new one.
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun requestWagons() {
        // The seven path segments come from voyage and wagongroup, and their order is the order
        // the server route expects.
        val url =
            "getwagons/${voyage.VOYAGE_ID}/${voyage.FVSTOP_ID}/${voyage.TVSTOP_ID}/${wagongroup.RAILWAY_CODE}/${wagongroup.WAGONTYPE_CODE}/${wagongroup.MEST_CLASSTYPE_CODE}/${wagongroup.APPENDIX}"
        NetworkHandler(
            this@ActivityWagonList,
            url,
            "GET",
            null,
            object : NetworkHandler.NetworkHandlerCallBack {
                override fun onSuccess(result: String) {
                    // Wagons are parsed off the UI thread if the callback runs there, and only the
                    // drawing is posted with runOnUiThread, since views may only change on the
                    // main thread.
                    wagons = Gson().fromJson(result, Array<Wagon>::class.java).toList()

                    runOnUiThread {
                        drawViews()
                    }
                }

                override fun onError(networkError: NetworkError) {
                    // The alert's button handler calls requestWagons again, so the user can retry
                    // as many times as they like.
                    showNetworkErrorAlert(
                        this@ActivityWagonList,
                        networkError
                    ) { _, _ ->
                        requestWagons()
                    }
                }
            }
        )
    }

    private fun drawViews() {
        // Rows are appended to this layout without clearing it first.
        val wagonList = findViewById<LinearLayout>(R.id.linearLayoutWagons)

        wagons.forEach { wagonObject ->
            val inflater = LayoutInflater.from(this@ActivityWagonList)
            // Inflating with attachToRoot false applies the parent's layout params, and the row is
            // added explicitly at the end of the loop.
            val view = inflater.inflate(R.layout.cell_wagon_item, wagonList, false)

            val wagonId = view.findViewById<TextView>(R.id.textViewWagonCellNumber)
            val wagonPrice = view.findViewById<TextView>(R.id.textViewWagonCellPrice)
            val wagonType = view.findViewById<TextView>(R.id.textViewWagonCellType)
            val wagonFreemest = view.findViewById<TextView>(R.id.textViewWagonCellFreemest)

            wagonId.text = wagonObject.WAGON_NAME
            // Price, type and class text come from the wagon group and are the same on every row;
            // only the name and the free-seat count vary by wagon.
            wagonPrice.text = getString(R.string.price_adult_child, wagongroup.COST1, wagongroup.COST2)
            wagonType.text = wagongroup.WAGONTYPE_NAME
            wagonFreemest.text =
                getString(R.string.voyage_free_mest, wagongroup.CLASS_DESCRIPTION, wagonObject.FREEMEST)

            // With 3 persons, a wagon with FREEMEST 2 is greyed out and gets no click listener,
            // while FREEMEST 3 is enough and becomes clickable.
            if (wagonObject.FREEMEST < persons.size) {
                wagonId.setTextColor(ContextCompat.getColor(this, R.color.colorGray))
                wagonPrice.setTextColor(ContextCompat.getColor(this, R.color.colorGray))
                wagonType.setTextColor(ContextCompat.getColor(this, R.color.colorGray))
                wagonFreemest.setTextColor(ContextCompat.getColor(this, R.color.colorGray))
            } else {
                view.setOnClickListener {
                    requestSeats(wagonObject)
                }
            }

            wagonList.addView(view)
        }
    }

    private fun requestSeats(wagon: Wagon) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this@ActivityWagonList)
        // The user id is read from default preferences under "userid", and 0 is used if none is
        // stored.
        val userId = sharedPreferences.getInt("userid", 0)

        // The seat request uses the chosen wagon's VWAGON_ID and the voyage's from and to stops,
        // with fixed zero segments.
        val url =
            "getmests/${userId}/0/${wagon.VWAGON_ID}/${voyage.FVSTOP_ID}/${voyage.TVSTOP_ID}/0"
        NetworkHandler(
            this@ActivityWagonList,
            url,
            "GET",
            null,
            object : NetworkHandler.NetworkHandlerCallBack {
                override fun onSuccess(result: String) {
                    val seats: List<Seat> = Gson().fromJson(result, Array<Seat>::class.java).toList()

                    // An empty seat list does nothing: no dialog and no message, and the user
                    // stays on this list.
                    if (seats.isNotEmpty()) {
                        runOnUiThread {
                            startSeatActivity(wagon, seats)
                        }
                    }
                }

                override fun onError(networkError: NetworkError) {
                    showNetworkErrorAlert(
                        this@ActivityWagonList,
                        networkError
                    ) { _, _ ->
                        requestSeats(wagon)
                    }
                }
            }
        )
    }

    /**
     * Asks for confirmation before opening the tea and TV choice, which leads on to the seat
     * screen. Only the positive button starts it.
     */
    private fun startSeatActivity(wagon: Wagon, seats: List<Seat>) {
        // Only the positive button has a handler; the negative one just closes the dialog and
        // leaves the user on the wagon list.
        showSimpleAlertDialog(
            this,
            "Үргэлжлүүлэх үү?",
            "Цааш үргэлжлүүлэхдээ сонгогдсон мэдээллүүдийг өөрчлөх боломжгүй.",
            "Тийм",
            { _, _ ->
                run {
                    // Every selection travels as a Gson JSON string, apart from the order id, so
                    // the next screen can rebuild it the way onCreate does here.
                    val intent = Intent(this@ActivityWagonList, ActivityPassengerSelection::class.java)
                    intent.putExtra("voyage", Gson().toJson(voyage))
                    intent.putExtra("wagongroup", Gson().toJson(wagongroup))
                    intent.putExtra("persons", Gson().toJson(persons))
                    intent.putExtra("wagon", Gson().toJson(wagon))
                    intent.putExtra("seats", Gson().toJson(seats))
                    intent.putExtra("orderid", orderid)
                    startActivity(intent)
                }
            },
            "Үгүй"
        )
    }
}
