/*
 * Shows the stops of one voyage, whose id arrives as a string extra. onCreate reads the id and
 * either requests the stops or, when the id is "0", only shows a message dialog. A successful
 * response is parsed into voyageStops and drawn on the UI thread as a header followed by one row
 * per stop. Errors offer a retry that repeats the request.
 */
package mn.ubtz.eticket

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import mn.ubtz.eticket.models.Stop
import mn.ubtz.eticket.utils.NetworkError
import mn.ubtz.eticket.utils.NetworkHandler
import mn.ubtz.eticket.utils.showNetworkErrorAlert
import mn.ubtz.eticket.utils.showSimpleAlertDialog
import java.util.ArrayList

/**
 * [vid]: voyage id.
 * Shows the stops of a voyage. Opened from [ActivityTicketList].
 */
class ActivityVoyageStops : AppCompatActivity() {

    /**
     * "0" marks a missing voyage, and the id is compared as a string, not as a number.
     */
    private var vid = "0"

    private var voyageStops: List<Stop> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_voyage_stops)

        // A missing extra falls back to "0", which blocks the request.
        vid = intent.getStringExtra("vid") ?: "0"

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if (vid != "0") {
            requestVoyageStops()
        } else {
            showSimpleAlertDialog(this, null, "Аялалын мэдээлэл олдсонгүй.", "Хаах", null, null)
        }
    }

    /**
     * Up simply finishes this activity, returning to whatever screen started it.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun requestVoyageStops() {

        NetworkHandler(this, "getvoyagestops/$vid", "GET", null, object : NetworkHandler.NetworkHandlerCallBack {
                override fun onSuccess(result: String) {
                    // Gson parses the array and copies it to a List; a response that is not an
                    // array throws here.
                    voyageStops = Gson().fromJson(result, Array<Stop>::class.java).toList()
                    runOnUiThread {
                        drawViews()
                    }
                }

                override fun onError(networkError: NetworkError) {
                    showNetworkErrorAlert(this@ActivityVoyageStops, networkError) { _, _ ->
                        requestVoyageStops()
                    }
                }
            })
    }

    private fun drawViews() {

        val linearLayoutVoyageStops = findViewById<LinearLayout>(R.id.linearLayoutVoyageStops)

        // Adds item head
        val head = LayoutInflater.from(this).inflate(R.layout.cell_voyagestop_head, linearLayoutVoyageStops, false)
        // The header is added on every drawViews call, ahead of the stop rows.
        linearLayoutVoyageStops.addView(head)

        // Adds item view
        for ((i, stop) in voyageStops.withIndex()) {
            val inflater = LayoutInflater.from(this)
            val v = inflater.inflate(R.layout.cell_voyagestop_item, linearLayoutVoyageStops, false)
            val station = v.findViewById<TextView>(R.id.textViewRouteStation)
            val deptime = v.findViewById<TextView>(R.id.textViewRouteDepTime)
            val arrtime = v.findViewById<TextView>(R.id.textViewRouteArrTime)
            station.text = stop.STOP_NAME
            arrtime.text = stop.ARR_TIME
            deptime.text = stop.DEP_TIME

            // The first stop hides its arrival time and the last stop hides its departure time.
            // With a single stop, i is 0 and size - 1 is 0, so both times are hidden. INVISIBLE
            // keeps the space, so the columns stay aligned.
            if (i == 0) {
                arrtime.visibility = View.INVISIBLE
            }
            if (i == voyageStops.size - 1) {
                deptime.visibility = View.INVISIBLE
            }

            linearLayoutVoyageStops.addView(v)
        }
    }
}
