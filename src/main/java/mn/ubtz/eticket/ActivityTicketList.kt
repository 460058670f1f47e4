/*
 * Fetches the stored user's orders from the server and lists them as inflated rows, adding bank
 * rows or a download row depending on each order's state. onCreate calls requestTickets. On
 * success, requestTickets parses the JSON array into the tickets field and posts drawViews to the
 * UI thread. On failure it shows an alert whose action repeats the request. A row's route image
 * opens ActivityVoyageStops with that ticket's voyage id, and a download row passes its list index
 * to ticketSelected, which looks the ticket up again in tickets.
 */
package mn.ubtz.eticket

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import mn.ubtz.eticket.models.Ticket
import mn.ubtz.eticket.utils.NetworkError
import mn.ubtz.eticket.utils.NetworkHandler
import mn.ubtz.eticket.utils.showNetworkErrorAlert
import mn.ubtz.eticket.utils.showSimpleAlertDialog
import java.util.ArrayList

class ActivityTicketList : AppCompatActivity() {

    /**
     * Holds the last parsed response; drawViews walks it, and the indexes captured for download
     * rows are resolved against this list only when tapped.
     */
    private var tickets: List<Ticket> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ticket_list)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The request is made once per activity instance, so the screen stays empty until the
        // callback returns.
        requestTickets()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_logout, menu)
        // Change Logout color
        val item = menu.findItem(R.id.menu_item_logout)
        // The span runs from 0 to the full length of the label, so the whole logout title is drawn
        // red.
        val title = SpannableString(getString(R.string.logout))
        title.setSpan(ForegroundColorSpan(Color.RED), 0, title.length, 0)
        item.title = title
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            R.id.menu_item_logout -> {
                // Clearing the preferences and finishing happen only in the positive-button
                // callback; this branch does not wait for the user and falls straight through to
                // the super call.
                showSimpleAlertDialog(this, null, "Гарах уу", "Тийм",  { _, _ ->
                    val prefs = PreferenceManager.getDefaultSharedPreferences(this)
                    // With userid removed, a later requestTickets reads the default 0; apply saves
                    // the change asynchronously.
                    with(prefs.edit()) {
                        remove("userid")
                        remove("username")
                        apply()
                    }
                    this.finish()
                }, "Үгүй")
                super.onOptionsItemSelected(item)
            }
            // Up navigation is handled as a back press and reported as consumed.
            android.R.id.home -> { onBackPressed(); true }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun requestTickets() {

        // Reads the userid from preference manager
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // A missing userid yields 0, so the request goes to getorderinfo/0 instead of being
        // stopped here.
        val userid = prefs.getInt("userid", 0)

        // Makes a network handler
        NetworkHandler(this, "getorderinfo/${userid}", "GET", null, object : NetworkHandler.NetworkHandlerCallBack {
            override fun onSuccess(result: String) {
                // Gson parses into an array, which is then copied to a List; a response that is
                // not a JSON array makes fromJson throw inside this callback.
                tickets = Gson().fromJson(result, Array<Ticket>::class.java).toList()
                // Drawing is posted with runOnUiThread so that views are changed on the UI thread,
                // whatever thread delivers the callback.
                runOnUiThread { drawViews() }
            }

            override fun onError(networkError: NetworkError) {
                // The dialog's button re-runs the whole request, which sets tickets and draws
                // again on success.
                showNetworkErrorAlert(this@ActivityTicketList, networkError) { _, _ ->
                    requestTickets()
                }
            }
        })
    }

    private fun drawViews() {

        // Rows are only appended here; the container is not cleared before drawing.
        val layoutTickets = findViewById<LinearLayout>(R.id.linearLayoutTickets)
        // Creates item views
        for ((i, ticket) in tickets.withIndex()) {
            val inflater = LayoutInflater.from(this)
            // Passing the parent with attachToRoot false applies its layout params, and the row is
            // added explicitly with addView further down.
            val v = inflater.inflate(R.layout.cell_ticket_item, layoutTickets, false)
            val order = v.findViewById<TextView>(R.id.textViewTicketOrder)
            val train = v.findViewById<TextView>(R.id.textViewTicketTrain)
            val wagon = v.findViewById<TextView>(R.id.textViewTicketWagon)
            val route = v.findViewById<ImageView>(R.id.imageViewTicketRoute)
            val from = v.findViewById<TextView>(R.id.textViewTicketFrom)
            val to = v.findViewById<TextView>(R.id.textViewTicketTo)
            val dep = v.findViewById<TextView>(R.id.textViewTicketDep)
            val arr = v.findViewById<TextView>(R.id.textViewTicketArr)

            order.text = getString(R.string.order_info, ticket.orderid, ticket.state_name)
            train.text = ticket.train
            // The second format argument is always an empty string.
            wagon.text = getString(R.string.order_voyage_wagon, ticket.wtname, "")
            // Each listener captures its own ticket's vid, so every row opens the stops of its own
            // voyage.
            route.setOnClickListener { voyageRouteSelected(ticket.vid) }
            from.text = getString(R.string.order_voyage_from, ticket.fstname)
            to.text = getString(R.string.order_voyage_to, ticket.tstname)
            dep.text = ticket.deptime
            arr.text = ticket.arrtime

            // Change font color to gray for tickets in state 5.
            if (ticket.state == 5) {
                // Only the text views turn gray for state 5; the route image keeps its normal
                // look.
                order.setTextColor(ContextCompat.getColor(this, R.color.colorGray))
                train.setTextColor(ContextCompat.getColor(this, R.color.colorGray))
                wagon.setTextColor(ContextCompat.getColor(this, R.color.colorGray))
                from.setTextColor(ContextCompat.getColor(this, R.color.colorGray))
                to.setTextColor(ContextCompat.getColor(this, R.color.colorGray))
                dep.setTextColor(ContextCompat.getColor(this, R.color.colorGray))
                arr.setTextColor(ContextCompat.getColor(this, R.color.colorGray))
            }

            // The ticket row goes in before its extras, so bank and download rows sit directly
            // beneath it; for example, a state-3 ticket with two orderbanks adds three consecutive
            // children.
            layoutTickets.addView(v)

            // Adds bank rows
            if (ticket.state == 3) {
                for (bank in ticket.orderbanks) {
                    val bankRow = LayoutInflater.from(this).inflate(R.layout.cell_ticket_bank, layoutTickets, false)
                    val bankname = bankRow.findViewById<TextView>(R.id.textViewTicketBank)
                    val starttime = bankRow.findViewById<TextView>(R.id.textViewTicketStart)
                    val triedtime = bankRow.findViewById<TextView>(R.id.textViewTicketTried)
                    bankname.text = getString(R.string.order_bank_info, bank.bank_name, bank.state_name)
                    starttime.text = bank.starttime
                    triedtime.text = bank.triedtime
                    layoutTickets.addView(bankRow)
                }
            }

            // Adds download button
            if (ticket.state == 4) {
                val downloadButton = LayoutInflater.from(this)
                    .inflate(R.layout.cell_ticket_download, layoutTickets, false)
                // The index i is captured rather than the ticket, and ticketSelected reads
                // tickets[i] when the row is tapped.
                downloadButton.setOnClickListener { ticketSelected(i) }
                layoutTickets.addView(downloadButton)
            }
        }
    }

    private fun voyageRouteSelected(vid: Int) {
        Log.d("voyageRouteSelected", "$vid")
        startActivity(Intent(this, ActivityVoyageStops::class.java).apply {
            // The vid is sent as a String; ActivityVoyageStops reads it with getStringExtra and
            // treats "0" as no voyage.
            putExtra("vid", "$vid")
        })
    }

    private fun ticketSelected(index: Int) {
        // Indexing throws if tickets has become shorter than the captured index.
        val ticket = tickets[index]
        // Confirming builds a PDF URI from ticketname and hands it to whichever app handles
        // ACTION_VIEW.
        showSimpleAlertDialog(this, "Баталгаажуулах", "Та ${ticket.deptime} хөдлөх ${ticket.train} галт тэрэгний тасалбарыг татаж авах уу?",
            "Тийм",
            { _, _ ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://eticket.example/pdf/${ticket.ticketname}")))
            },
            "Үгүй"
        )
    }

}
