/*
 * Lists the stations passed in as JSON and returns the one the user taps. onCreate decodes the
 * stations extra into an array and inflates one row per station, with a flag chosen by
 * RAILWAY_CODE. It highlights the row whose ST_ID equals the selectedSt extra. Each row's click
 * passes its index to stationSelected, which sends that station's ST_ID and ST_NAME_MON back as a
 * RESULT_OK result and closes the screen.
 */
package mn.ubtz.eticket

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.gson.Gson

import mn.ubtz.eticket.models.Station

class ActivityStationPicker : AppCompatActivity() {

    private var stations: List<Station>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_station_picker)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        //элементууд
        val container = findViewById<LinearLayout>(R.id.linearLayoutStations)

        // With no extras at all, stations stays null and the screen shows no rows.
        if (intent.extras != null) {
            // When selectedSt is absent the default is 0, so no row is highlighted unless some
            // station has ST_ID 0.
            val stid = intent.getIntExtra("selectedSt", 0)
            val stationsString: String? = intent.getStringExtra("stations")
            stations = Gson().fromJson(stationsString, Array<Station>::class.java).toList()

            for (i: Int in stations!!.indices) {
                val cell = LayoutInflater.from(this).inflate(R.layout.cell_station, container, false)
                val imageViewCellFlag = cell.findViewById<ImageView>(R.id.imageViewCellFlag)
                val textViewCellStation = cell.findViewById<TextView>(R.id.textViewCellStation)

                // RAILWAY_CODE 3 shows the China flag and 2 the Russia flag; any other code falls
                // back to the Mongolia flag.
                when(stations!![i].RAILWAY_CODE) {
                    3 -> imageViewCellFlag.setImageResource(R.drawable.flag_china)
                    2 -> imageViewCellFlag.setImageResource(R.drawable.flag_russia)
                    else -> imageViewCellFlag.setImageResource(R.drawable.flag_mongolia)
                }

                if (stid == stations!![i].ST_ID) { //өмнөх станц  байна
                    cell.setBackgroundColor(ContextCompat.getColor(this@ActivityStationPicker, R.color.colorPrimary))
                }

                textViewCellStation.text = stations!![i].ST_NAME_MON
                cell.setOnClickListener {
                    stationSelected(i) //тусгай индекстэй үйл явдал болгоё
                }

                container.addView(cell)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    private fun stationSelected(index: Int) {
        val returnIntent = Intent()
        val selectedStation = stations?.get(index)
        // The index always comes from a row built from this same list, so get(index) is in range;
        // the caller reads the choice back under the keys stid and stname.
        returnIntent.putExtra("stid", selectedStation?.ST_ID)
        returnIntent.putExtra("stname", selectedStation?.ST_NAME_MON)
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }
}
