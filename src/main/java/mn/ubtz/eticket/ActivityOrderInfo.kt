/*
 * Shows a pending ticket order with a countdown of its remaining time, then lets the user pay
 * through a chosen bank. onCreate starts the timer and reads the voyage, wagon group, wagon and
 * persons from JSON extras, along with the order id and sale value. It fills the header texts and
 * calls requestOrder, whose reply fills banks, fees, passengers and sum before drawViews lists
 * them. The bank button builds its dialog from banks, and a pick calls requestBank, which opens
 * the bank page and sets isBankOpenned. The onStop and onResume flags send the user back to
 * ActivityLaunch after the bank page, or show a timeout dialog that was held back while stopped.
 */
package mn.ubtz.eticket

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

import com.google.gson.Gson

import mn.ubtz.eticket.models.Order
import mn.ubtz.eticket.models.OrderBank
import mn.ubtz.eticket.models.Person
import mn.ubtz.eticket.models.Voyage
import mn.ubtz.eticket.models.Wagon
import mn.ubtz.eticket.utils.NetworkError
import mn.ubtz.eticket.utils.NetworkHandler
import mn.ubtz.eticket.utils.showNetworkErrorAlert
import mn.ubtz.eticket.utils.showSimpleAlertDialog

class ActivityOrderInfo : AppCompatActivity() {

    private var voyage = Voyage()
    private var wagongroup = Voyage.WagonGroup()
    private var persons = listOf<Person>()
    private var wagon = Wagon()
    private var orderid = 0
    private var sale = "0"
    /**
     * Seconds left on the order, first from the extra and then updated on every tick; requestBank
     * sends it to the server minus five.
     */
    private var remainSeconds = 0
    private var uid = 0
    /**
     * True from onStop until the next onResume; onFinish reads it to decide whether to show its
     * dialog now or later.
     */
    private var isStopped = false
    // Set when time runs out while the screen is stopped, so that onResume tells it.
    private var isTimeOutPending = false
    /**
     * Created in onCreate before anything else uses it; onResume and onDestroy both rely on it
     * being set.
     */
    private lateinit var timer: CountDownTimer
    /**
     * Set only when requestBank succeeds; from then on every onResume leaves this screen for the
     * launch screen.
     */
    private var isBankOpenned = false
    /**
     * Empty until requestOrder succeeds, so before that the bank dialog shows only its negative
     * button.
     */
    private var banks = listOf<Order.Bank>()
    private var fees = listOf<Order.Fee>()
    private var passengers = listOf<Order.Passenger>()
    /**
     * Order total from the server, shown by drawViews and sent unchanged in the orderbank path.
     */
    private var sum = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_info)
        supportActionBar?.subtitle = supportActionBar?.title
        remainSeconds = intent.getIntExtra("remainSeconds", 0)
        // count down the remaining order time in the title
        timer = object : CountDownTimer((remainSeconds * 1000).toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division drops the partial second, e.g. 754999 ms left gives 754.
                remainSeconds = (millisUntilFinished / 1000).toInt()
                val min = remainSeconds / 60
                val sec = remainSeconds % 60
                // Seconds are zero-padded, e.g. 754 seconds shows as "12:34" and 65 as "1:05".
                supportActionBar?.title = String.format("%d:%02d", min, sec)
            }

            override fun onFinish() {
                // onStop sets this flag, so the timeout dialog appears only while the screen is
                // visible, or else in onResume. The timer itself keeps running while stopped.
                isTimeOutPending = isStopped
                if (!isStopped) {
                    // Closing the dialog runs cancel, which returns to the launch screen.
                    showSimpleAlertDialog(this@ActivityOrderInfo,
                        null, "Таны захиалга хийх хугацаа дууслаа", "Хаах",
                        { _, _ ->
                            this@ActivityOrderInfo.cancel()
                        }, null
                    )
                }
            }
        }.start()
        // load initial information
        val gson = Gson()
        var json = intent.getStringExtra("voyage")
        voyage = gson.fromJson(json, Voyage::class.java)
        json = intent.getStringExtra("wagongroup")
        wagongroup = gson.fromJson(json, Voyage.WagonGroup::class.java)
        json = intent.getStringExtra("wagon")
        wagon = gson.fromJson(json, Wagon::class.java)
        json = intent.getStringExtra("persons")
        // The persons array keeps its JSON order, which is the order of PERIDs in the request
        // path.
        persons = gson.fromJson(json, Array<Person>::class.java).toList()
        orderid = intent.getIntExtra("orderid", 0)
        // The sale extra is required; if it is missing, the !! throws here.
        sale = intent.getStringExtra("sale")!!
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Falls back to 0 when no user id is stored; both request paths include this value.
        uid = preferences.getInt("userid", 0)
        // draw general view elements
        findViewById<TextView>(R.id.textViewInfoDate).text =
            getString(R.string.order_voyage_date, voyage.DEP_DATE)
        findViewById<TextView>(R.id.textViewInfoTrain).text =
            getString(R.string.order_voyage_name, voyage.TRAIN_NO, voyage.TRAIN_NAME_MN)
        findViewById<TextView>(R.id.textViewInfoWagon).text =
            getString(R.string.order_voyage_wagon, wagon.WAGON_NAME, wagongroup.WAGONTYPE_NAME)
        requestOrder()
        // payment button handler
        findViewById<Button>(R.id.buttonInfoBank).setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Банк сонгох")
            val layout = LinearLayout(this)
            layout.orientation = LinearLayout.VERTICAL
            for (bank in banks) {
                val button = Button(this)
                button.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                button.text = bank.bank_name
                button.setOnClickListener {
                    requestBank(bank.ba_id)
                }
                layout.addView(button)
            }
            builder.setView(layout)
            builder.setNegativeButton("Болих", null)
            val dialog = builder.create()
            dialog.show()
        }
    }

    override fun onResume() {
        super.onResume()
        isStopped = false
        // With CLEAR_TOP, activities above an existing ActivityLaunch in the task are finished,
        // which takes this screen off the stack.
        if (isBankOpenned) {
            val intent = Intent(this, ActivityLaunch::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        } else if (isTimeOutPending) {
            // Replays onFinish now that isStopped is false, so the dialog shows; onFinish also
            // resets isTimeOutPending to false.
            timer.onFinish()
        }
    }

    override fun onStop() {
        super.onStop()
        isStopped = true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops further ticks and the onFinish call once the activity is gone.
        timer.cancel()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_item_cancel -> {
                // Only asks for confirmation here; the item is still passed on to super for its
                // result.
                cancelConfirm()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        Toast.makeText(this,
            "Та захиалгаа цуцлахыг хүсвэл захиалга цуцлах товч дээр дарна уу...",
            Toast.LENGTH_SHORT).show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_cancel, menu)
        return super.onCreateOptionsMenu(menu)
    }

    private fun cancelConfirm() {
        showSimpleAlertDialog(this,
            "Баталгаажуулах",
            "Та захиалгаа цуцлах уу?",
            "Тийм",
            { _, _ ->
                cancel()
            },
            "Үгүй")
    }

    /**
     * Only navigates back; nothing is sent to the server from here.
     */
    private fun cancel() {
        val intent = Intent(this, ActivityLaunch::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    private fun requestOrder() {
        // Each PERID is quoted and joined with the default ", " separator, e.g. 12 and 34 give
        // '12', '34'; the same string fills both path slots.
        val perids = persons.joinToString { "'" + it.PERID + "'" }
        NetworkHandler(this,
            "createpassenger/$uid/$sale/$perids/$perids", "GET", null,
            object : NetworkHandler.NetworkHandlerCallBack {
                override fun onSuccess(result: String) {
                    // Copies the reply into the fields that drawViews and the bank dialog read.
                    val order = Gson().fromJson(result, Order::class.java)
                    banks = order.banks
                    fees = order.fees
                    passengers = order.passengers
                    sum = order.sum
                    drawViews()
                }

                override fun onError(networkError: NetworkError) {
                    // The alert's button repeats the same request with the same path.
                    showNetworkErrorAlert(this@ActivityOrderInfo, networkError,
                        { _, _ ->
                            requestOrder()
                        }
                    )
                }
            })
    }

    /**
     * Each call appends rows to the existing layouts, one per passenger and one per fee, then sets
     * the total.
     */
    private fun drawViews() {
        val passengersLayout: LinearLayout = findViewById(R.id.linearLayoutInfoPassengers)
        for (passenger in passengers) {
            val cell = LayoutInflater.from(this)
                .inflate(R.layout.cell_order_passenger, passengersLayout, false)
            val nameView = cell.findViewById<TextView>(R.id.textViewOrderName)
            val regView = cell.findViewById<TextView>(R.id.textViewOrderRegNo)
            val mestView = cell.findViewById<TextView>(R.id.textViewOrderMest)
            nameView.text = passenger.PASSENGER_NAME
            regView.text = passenger.PASSENGER_DOCNO
            mestView.text = passenger.MEST_NO.toString()
            passengersLayout.addView(cell)
        }
        val feesLayout: LinearLayout = findViewById(R.id.linearLayoutInfoPayments)
        for (fee in fees) {
            val cell = LayoutInflater.from(this)
                .inflate(R.layout.cell_order_payment, feesLayout, false)
            val nameView = cell.findViewById<TextView>(R.id.textViewOrderFeeName)
            val countView = cell.findViewById<TextView>(R.id.textViewOrderFeeCount)
            val costView = cell.findViewById<TextView>(R.id.textViewOrderFeeCost)
            nameView.text = fee.GROUP_NAME
            // Quantity and cost go through the count and price string resources; the total below
            // uses the same price format.
            countView.text = getString(R.string.count, fee.QUANTITY)
            costView.text = getString(R.string.price, fee.FEECOSTTUG)
            feesLayout.addView(cell)
        }
        findViewById<TextView>(R.id.textViewInfoTotal).text = getString(R.string.price, sum)
    }

    private fun requestBank(baId: Int) {
        // For example, with 300 seconds left the last path segment is 295.
        NetworkHandler(this,
            "orderbank/$uid/$orderid/$sale/$baId/$sum/${remainSeconds - 5}",
            "GET",
            null, object : NetworkHandler.NetworkHandlerCallBack {
                override fun onSuccess(result: String) {
                    val orderBank = Gson().fromJson(result, OrderBank::class.java)
                    // Any result other than success does nothing, and no message is shown.
                    if (orderBank.result == "success") {
                        runOnUiThread {
                            val intent = Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://tickets.example/showbank/" + Uri.encode(orderBank.hash))
                            )
                            // Set before startActivity so that the onResume after returning from
                            // the bank page sees it.
                            isBankOpenned = true
                            startActivity(intent)
                        }
                    }
                }

                override fun onError(networkError: NetworkError) {
                    // Retries with the same bank id, but the path is rebuilt, so it carries the
                    // current remainSeconds.
                    showNetworkErrorAlert(this@ActivityOrderInfo, networkError,
                        { _, _ ->
                            requestBank(baId)
                        }
                    )
                }
            })
    }
}
