/*
 * Lets the user choose an origin station, a destination and a travel date, then searches for
 * voyages and opens the results screen. Origin stations arrive as JSON in the launching intent;
 * the chosen origin drives a request for destinations, which in turn drives a request for the
 * dates that fill the spinner. Picker results re-enter this chain at the matching step, so the
 * later lists always follow the earlier choices. The downloaded background bitmap is cached in a
 * field and reapplied in onStart and onResume. The login menu item shows the stored user name when
 * a user id is saved.
 */
package mn.ubtz.eticket

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

import com.google.gson.Gson

import mn.ubtz.eticket.models.Station
import mn.ubtz.eticket.models.Vdate
import mn.ubtz.eticket.models.Voyage
import mn.ubtz.eticket.utils.DownloadImage
import mn.ubtz.eticket.utils.NetworkError
import mn.ubtz.eticket.utils.NetworkHandler
import mn.ubtz.eticket.utils.showNetworkErrorAlert
import mn.ubtz.eticket.utils.showSimpleAlertDialog

class ActivityFindTrain : AppCompatActivity() {
    /**
     * Replaced wholesale by each parse; the empty lists only cover the time before the first data
     * arrives.
     */
    private var fromStations: List<Station> = ArrayList()
    private var toStations: List<Station> = ArrayList()
    private var dates: List<Vdate> = ArrayList()

    private lateinit var spinnerDate: Spinner
    /**
     * Preferred initial station ids; setStation keeps them only if they appear in the loaded list.
     */
    private var fromSt = 37
    private var toSt = 19
    /**
     * Sent as the date segment of the search path; it changes only when the spinner reports a
     * selection.
     */
    private var selDate = "2019-10-10"

    private var bitmap: Bitmap? = null

    /**
     * True for two seconds after the first back press; a second press in that window exits.
     */
    private var doubleBackToExitPressedOnce = false
    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_find_train)

        downloadImage()

        spinnerDate = findViewById(R.id.spinnerFindDate)
        fromStations = Gson().fromJson(intent.getStringExtra("fromStations"), Array<Station>::class.java).toList()
        fromSt = setStation(fromSt, fromStations, R.id.textViewFindFromSt)
        getToStations()

        initViews()
    }

    /**
     * Request code 1 is the origin picker and 2 is the destination picker, matching the codes
     * passed in initViews. A new origin re-fetches destinations, which cascades to dates. A new
     * destination re-fetches only dates. Cancelled or failed pickers change nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        val selectedSt = data!!.getIntExtra("stid", 0)
        val stname = data.getStringExtra("stname")
        when(requestCode) {
            1 -> {
                fromSt = selectedSt
                findViewById<TextView>(R.id.textViewFindFromSt).text = stname
                getToStations()
            }

            2 -> {
                toSt = selectedSt
                findViewById<TextView>(R.id.textViewFindToSt).text = stname
                getVoyageDates()
            }
        }
    }

    private fun initViews() {
        findViewById<LinearLayout>(R.id.buttonFindFromSt).setOnClickListener {
            val intent = Intent(this, ActivityStationPicker::class.java)
            intent.putExtra("stations", Gson().toJson(fromStations))
            intent.putExtra("selectedSt", fromSt)
            startActivityForResult(intent, 1)
        }

        findViewById<LinearLayout>(R.id.buttonFindToSt).setOnClickListener {
            val intent = Intent(this, ActivityStationPicker::class.java)
            intent.putExtra("stations", Gson().toJson(toStations))
            intent.putExtra("selectedSt", toSt)
            startActivityForResult(intent, 2)
        }

        findViewById<LinearLayout>(R.id.buttonFindDate).setOnClickListener {
            spinnerDate.performClick()
        }

        // The position indexes dates directly, because getVoyageDates builds the spinner labels
        // from that same list in the same order.
        spinnerDate.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {}

            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {
                selDate = dates[position].ORDERBY
            }

        }

        findViewById<Button>(R.id.buttonFind).setOnClickListener {
            findVoyage()
        }
    }

    /**
     * Returns stid if any station has that id, otherwise the first station's id, and shows the
     * matching Mongolian name. For ids [5, 37, 12], stid 37 returns 37, while stid 99 returns 5
     * and shows the first name. An empty list returns 0 and leaves the text view unchanged.
     */
    private fun setStation(stid: Int, stations: List<Station>, viewId: Int) : Int {
        var sid:Int = 0
        if (stations.isNotEmpty()) {
            sid = stations[0].ST_ID
            var sname = stations[0].ST_NAME_MON
            for (station in stations) {
                if (station.ST_ID == stid) {
                    sname = station.ST_NAME_MON
                    sid = stid
                }
            }

            findViewById<TextView>(viewId).text = sname
        }

        return sid
    }

    override fun onResume() {
        super.onResume()
        Log.d("ActivityFindTrain","onResume")
        // The bitmap stays null until downloadImage succeeds, so before that this clears the
        // image.
        findViewById<ImageView>(R.id.imageViewFindBackground).setImageBitmap(bitmap)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // The menu field is set only in onCreateOptionsMenu, so until then there is no item to
        // update.
        if (menu == null) {
            return
        }
        val item : MenuItem? = menu?.findItem(R.id.menu_item_login)
        val userId = prefs.getInt("userid", 0)
        if (userId > 0) {
            val name = prefs.getString("username", "")
            if (item != null) {
                item.title = name
            }
        } else {
            if (item != null) {
                item.title = "Нэвтрэх"
            }
        }
    }

    override fun onStart() {
        super.onStart()
        Log.d("ActivityFindTrain","onStart")
        findViewById<ImageView>(R.id.imageViewFindBackground).setImageBitmap(bitmap)
    }

    /**
     * The first press sets the flag, shows a hint and schedules a reset after 2000 ms. A second
     * press inside that window returns to ActivityLaunch with CLEAR_TOP and an Exit extra, then
     * finishes this screen.
     */
    override fun onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            val intent = Intent(this, ActivityLaunch::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.putExtra("Exit", true)
            startActivity(intent)
            finish()
            return
        }
        this.doubleBackToExitPressedOnce = true
        Toast.makeText(this, "Хаахыг хүсвэл дахиад дарна уу...", Toast.LENGTH_SHORT).show()
        Handler().postDelayed({doubleBackToExitPressedOnce=false }, 2000)
    }

    private var menu : Menu? = null

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_login, menu)
        this.menu = menu
        val item : MenuItem = menu.findItem(R.id.menu_item_login)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val userId = prefs.getInt("userid", 0)
        // With no saved user, the title inflated from the menu resource stays as it is.
        if (userId > 0) {
            val name = prefs.getString("username", "")
            item.title = name
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * A saved user id above zero opens the ticket list; otherwise the login screen opens.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_item_login) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            val userId = prefs.getInt("userid", 0)
            if (userId > 0) {
                val intent = Intent(this, ActivityTicketList::class.java)
                startActivity(intent)
            } else {
                val intent = Intent(this, ActivityLogin::class.java)
                startActivity(intent)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Queries findvoyage/<from>/<to>/<date> using the current fields. Parsing happens in the
     * callback, and the UI work switches to the main thread. An empty result shows an alert
     * instead of navigating. On error, the alert's button retries this same request with the
     * fields as they are then.
     */
    private fun findVoyage() {
        NetworkHandler(this, "findvoyage/$fromSt/$toSt/$selDate", "GET", null, object : NetworkHandler.NetworkHandlerCallBack {
            override fun onSuccess(result: String) {
                val voyages = Gson().fromJson(result, Array<Voyage>::class.java).toList()
                runOnUiThread {
                    if (voyages.isNotEmpty()) {
                        val intent = Intent(this@ActivityFindTrain, ActivityFoundVoyages::class.java)
                        intent.putExtra("voyages", Gson().toJson(voyages))
                        startActivity(intent)
                    } else {
                        showSimpleAlertDialog(this@ActivityFindTrain, null, "Аялал олдсонгүй", "Хаах", null, null)
                    }
                }
            }

            override fun onError(networkError: NetworkError) {
                showNetworkErrorAlert(this@ActivityFindTrain, networkError, { dialog: DialogInterface, which: Int ->
                    this@ActivityFindTrain.findVoyage() })
            }

        })
    }

    /**
     * Fetches destinations for the current origin. It keeps toSt if that id is still offered,
     * otherwise it falls back to the first destination. It then always chains into getVoyageDates
     * so the dates match the new pair.
     */
    private fun getToStations() {
        NetworkHandler(this, "gettostations/$fromSt", "GET", null, object : NetworkHandler.NetworkHandlerCallBack {
            override fun onSuccess(result: String) {
                toStations = Gson().fromJson(result, Array<Station>::class.java).toList()
                toSt = setStation(toSt, toStations, R.id.textViewFindToSt)
                getVoyageDates()
            }

            override fun onError(networkError: NetworkError) {
                showNetworkErrorAlert(this@ActivityFindTrain, networkError, { dialog: DialogInterface, which: Int ->
                    this@ActivityFindTrain.getToStations() })
            }

        })
    }

    private fun getVoyageDates() {
        NetworkHandler(this, "getdates/$fromSt/$toSt", "GET", null, object : NetworkHandler.NetworkHandlerCallBack {
            override fun onSuccess(result: String) {
                dates = Gson().fromJson(result, Array<Vdate>::class.java).toList()
                val sdates = ArrayList<String>()
                for (date in dates) {
                    // The label joins ORDERBY and DAY_NAME with no separator between them.
                    sdates.add(date.ORDERBY + date.DAY_NAME)
                }

                spinnerDate = findViewById(R.id.spinnerFindDate)

                val adapterDates = ArrayAdapter<String>(this@ActivityFindTrain,
                    android.R.layout.simple_spinner_item, sdates
                )

                adapterDates.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                // Installing a new adapter replaces the previous date choices completely.
                spinnerDate.adapter = adapterDates
            }

            override fun onError(networkError: NetworkError) {
                showNetworkErrorAlert(this@ActivityFindTrain, networkError, { dialog: DialogInterface, which: Int ->
                    this@ActivityFindTrain.getVoyageDates() })
            }

        })
    }

    /**
     * Keeps the bitmap in a field so that the lifecycle callbacks can reapply it. After setting
     * the image, the scroll is posted so that it runs once the layout has measured the new
     * content, which puts the view at its bottom. A failure is only logged, and the background
     * stays empty.
     */
    private fun downloadImage() {
        DownloadImage("images/apphome.png", object : DownloadImage.DownloadImageCallBack {
            override fun onSuccess(bitmap: Bitmap) {
                this@ActivityFindTrain.bitmap = bitmap
                runOnUiThread {
                    findViewById<ImageView>(R.id.imageViewFindBackground).setImageBitmap(this@ActivityFindTrain.bitmap)
                    val scrollView = findViewById<ScrollView>(R.id.scrollViewFind)
                    scrollView.post { scrollView.fullScroll(View.FOCUS_DOWN) }
                }
            }

            override fun onError() {
                Log.d("ActivityFindTrain", "DownloadImageError")
            }

        })
    }
}
