/*
 * Shows the train search results passed in as a JSON array under the "voyages" extra, one header
 * row per voyage followed by a row per wagon group. Each header opens the stop list for its voyage
 * through a route icon. Each wagon group row with free seats can be tapped, which stores that
 * voyage and wagon group in fields. If the saved user id is not positive, a login screen runs
 * first, and onActivityResult resumes the flow after it. startNextActivity then passes the stored
 * pair to the passenger screen as JSON.
 */
package mn.ubtz.eticket

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import com.google.gson.Gson

import mn.ubtz.eticket.models.Voyage

class ActivityFoundVoyages : AppCompatActivity() {
    /**
     * Keeps the parsed list so that wagon click handlers, which capture only indices, can look up
     * the voyage later in voyageWagonSelected.
     */
    private var voyages: List<Voyage> = ArrayList()
    /**
     * Holds the voyage and wagon group the user chose, from the tap until startNextActivity,
     * including across the round trip to the login screen.
     */
    private var voyage: Voyage = Voyage()
    private var wagongroup: Voyage.WagonGroup = Voyage.WagonGroup()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_found_voyages)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val linearLayoutFoundVoyagesContainer = findViewById<LinearLayout>(R.id.linearLayoutFoundVoyagesContainer)
        // Without extras or without the "voyages" key, nothing is added and the container stays
        // empty.
        if (intent.extras != null) {
            if (intent.extras!!.containsKey("voyages")) {
                val voyages = intent.getStringExtra("voyages")
                // Gson reads a JSON array into Array<Voyage>, which is then turned into a List;
                // the local string shadows the field only inside this block.
                this.voyages = Gson().fromJson(voyages, Array<Voyage>::class.java).toList()
                // withIndex is used so the voyage and wagon indices can be captured in the click
                // lambdas below.
                for (voyageI in this.voyages.withIndex()) {
                    val voyage = voyageI.value
                    // The parent is given so the row gets layout params from it, but attachToRoot
                    // is false because the row is added by addView after it is filled in.
                    val voyageHead = LayoutInflater.from(this).inflate(R.layout.cell_found_voyage_head, linearLayoutFoundVoyagesContainer, false)
                    val textViewFoundVoyageName: TextView = voyageHead.findViewById(R.id.textViewFoundVoyageName)
                    val imageViewFoundVoyageRail: ImageView = voyageHead.findViewById(R.id.imageViewFoundVoyageRail)
                    val textViewFoundVoyageDesc: TextView = voyageHead.findViewById(R.id.textViewFoundVoyageDesc)
                    val imageViewFoundVoyageRoute: ImageView = voyageHead.findViewById(R.id.imageViewFoundVoyageRoute)
                    val textViewFoundVoyageFromSt: TextView = voyageHead.findViewById(R.id.textViewFoundVoyageFromSt)
                    val textViewFoundVoyageToSt: TextView = voyageHead.findViewById(R.id.textViewFoundVoyageToSt)
                    val textViewFoundVoyageDepTime: TextView = voyageHead.findViewById(R.id.textViewFoundVoyageDepTime)
                    val textViewFoundVoyageDuration: TextView = voyageHead.findViewById(R.id.textViewFoundVoyageDuration)
                    val textViewFoundVoyageArrTime: TextView = voyageHead.findViewById(R.id.textViewFoundVoyageArrTime)
                    val textViewFoundVoyageDepDate: TextView = voyageHead.findViewById(R.id.textViewFoundVoyageDepDate)
                    val textViewFoundVoyageArrDate: TextView = voyageHead.findViewById(R.id.textViewFoundVoyageArrDate)
                    textViewFoundVoyageName.text = getString(R.string.voyage_name, voyage.TRAIN_NO, voyage.TRAIN_NAME_MN)
                    textViewFoundVoyageDesc.text = voyage.TRAINTYPE_NAME
                    // Tapping the route icon opens the stop list for this voyage's VOYAGE_ID.
                    imageViewFoundVoyageRoute.setOnClickListener { voyageRouteSelected(voyageI.value.VOYAGE_ID) }
                    // "ru" and "cn" pick their flags; any other RAILWAY value, null included,
                    // shows the Mongolian flag.
                    when (voyage.RAILWAY) {
                        "ru" -> imageViewFoundVoyageRail.setImageResource(R.drawable.flag_russia)
                        "cn" -> imageViewFoundVoyageRail.setImageResource(R.drawable.flag_china)
                        else -> imageViewFoundVoyageRail.setImageResource(R.drawable.flag_mongolia)
                    }
                    textViewFoundVoyageFromSt.text = voyage.FST_NAME
                    textViewFoundVoyageToSt.text = voyage.TST_NAME
                    textViewFoundVoyageDepTime.text = voyage.DEP_TIME
                    // The duration slot shows the distance, formatted from KM by the
                    // voyage_distance string.
                    textViewFoundVoyageDuration.text = getString(R.string.voyage_distance, voyage.KM)
                    textViewFoundVoyageArrTime.text = voyage.ARR_TIME
                    textViewFoundVoyageDepDate.text = voyage.DEP_DATE
                    textViewFoundVoyageArrDate.text = voyage.ARR_DATE
                    linearLayoutFoundVoyagesContainer.addView(voyageHead)
                    // A voyage with null WAGONS shows only its header and the spacer.
                    if(voyage.WAGONS != null) {
                        for (wagonI in voyage.WAGONS!!.withIndex()) {
                            val wagongroup = wagonI.value
                            val wagonRow = LayoutInflater.from(this).inflate(R.layout.cell_found_voyage_wagon, linearLayoutFoundVoyagesContainer, false)
                            val textViewFoundVoyageWagType: TextView = wagonRow.findViewById(R.id.textViewFoundVoyageWagType)
                            val textViewFoundVoyageFreeMest: TextView = wagonRow.findViewById(R.id.textViewFoundVoyageFreeMest)
                            val textViewFoundVoyageAdultPrice: TextView = wagonRow.findViewById(R.id.textViewFoundVoyageAdultPrice)
                            val textViewFoundVoyageChildPrice: TextView = wagonRow.findViewById(R.id.textViewFoundVoyageChildPrice)
                            textViewFoundVoyageWagType.text = wagongroup.WAGONTYPE_NAME
                            textViewFoundVoyageFreeMest.text = getString(R.string.voyage_free_mest, wagongroup.CLASS_DESCRIPTION, wagongroup.FREEMEST)
                            textViewFoundVoyageAdultPrice.text = getString(R.string.price, wagongroup.COST1)
                            textViewFoundVoyageChildPrice.text = getString(R.string.price, wagongroup.COST2)
                            // A group with exactly 0 free seats is grayed and gets no click
                            // listener, so it cannot be chosen; any other count, even a negative
                            // one, stays tappable.
                            if (wagongroup.FREEMEST == 0) {
                                textViewFoundVoyageWagType.setTextColor(ContextCompat.getColor(this, R.color.colorGray))
                                textViewFoundVoyageFreeMest.setTextColor(ContextCompat.getColor(this, R.color.colorGray))
                                textViewFoundVoyageAdultPrice.setTextColor(ContextCompat.getColor(this, R.color.colorGray))
                                textViewFoundVoyageChildPrice.setTextColor(ContextCompat.getColor(this, R.color.colorGray))

                            } else {
                                // Passes indices rather than objects; for example, tapping the
                                // second wagon of the first voyage calls voyageWagonSelected(0,
                                // 1).
                                wagonRow.setOnClickListener { voyageWagonSelected(voyageI.index, wagonI.index) }
                            }
                            linearLayoutFoundVoyagesContainer.addView(wagonRow)
                        }
                    }
                    // Blank spacer between voyages
                    val divider = LinearLayout(this)
                    // The height is 150 raw pixels, so the gap looks different on screens with
                    // different densities.
                    divider.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 150)
                    divider.setBackgroundColor(ContextCompat.getColor(this, R.color.colorWhite))
                    linearLayoutFoundVoyagesContainer.addView(divider)
                }
            }
        }
    }

    /**
     * The action bar's up arrow acts like the back button; other items go to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home-> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
    /**
     * The voyage id is sent as a string under the "vid" extra.
     */
    private fun voyageRouteSelected(vid: Int) {
        val intent = Intent(this, ActivityVoyageStops::class.java)
        intent.putExtra("vid", vid.toString())
        startActivity(intent)
    }
    /**
     * A stored "userid" above 0 counts as logged in and goes straight on; otherwise the login
     * screen starts with request code 1, and onActivityResult continues from there.
     */
    private fun voyageWagonSelected(vindex: Int, windex: Int) {
        voyage = voyages[vindex]
        // The non-null assertion holds because wagon click listeners are only attached when WAGONS
        // was non-null while the rows were built.
        wagongroup = voyage.WAGONS?.get(windex)!!
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        if(sharedPreferences.getInt("userid", 0)>0){
            startNextActivity()
        }else{
            val intent = Intent(this, ActivityLogin::class.java)
            startActivityForResult(intent, 1)
        }
    }
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a result of RESULT_OK for request 1 continues. A cancelled login leaves the user on
        // this list, and the chosen pair stays stored.
        if(requestCode==1 && resultCode== RESULT_OK){
            startNextActivity()
        }
    }
    /**
     * Sends the stored pair as JSON strings under "voyage" and "wagongroup", so it must run only
     * after voyageWagonSelected has set them.
     */
    private fun startNextActivity(){
        val intent = Intent(this, ActivityPassenger::class.java)
        intent.putExtra("voyage", Gson().toJson(voyage))
        intent.putExtra("wagongroup", Gson().toJson(wagongroup))
        startActivity(intent)
    }
}
