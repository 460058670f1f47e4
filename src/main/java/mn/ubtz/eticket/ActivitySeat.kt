/*
 * Shows the seat map of one wagon, lets the user reserve one seat per passenger through the
 * server, and passes the order on to ActivityOrderInfo. onCreate decodes the voyage, wagon group,
 * wagon, passengers and seat states from Gson JSON extras. It then picks a layout by wagon type
 * and builds one button per seat. Each tap goes through seatSelected and requestSeat to the
 * server, and the reply updates the button, selectedSeats and the sale token that every later
 * request carries. A countdown in the action bar runs alongside, and lifecycle flags hold back its
 * timeout dialog until the screen is visible again.
 */
package mn.ubtz.eticket

import android.content.DialogInterface
import android.content.Intent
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
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import com.google.gson.Gson

import mn.ubtz.eticket.models.Person
import mn.ubtz.eticket.models.Seat
import mn.ubtz.eticket.models.SeatResult
import mn.ubtz.eticket.models.Voyage
import mn.ubtz.eticket.models.Wagon
import mn.ubtz.eticket.utils.NetworkError
import mn.ubtz.eticket.utils.NetworkHandler
import mn.ubtz.eticket.utils.showNetworkErrorAlert
import mn.ubtz.eticket.utils.showSimpleAlertDialog

class ActivitySeat : AppCompatActivity() {

    /**
     * Seconds left in the countdown, starting at 480 (8 minutes). Each tick rewrites it, and the
     * value is handed to ActivityOrderInfo when the user moves on.
     */
    private var remainSeconds = 8 * 60
    /**
     * True from onStop until the next onResume; onFinish reads it to decide whether the timeout
     * dialog can be shown now.
     */
    private var isStopped = false
    // Set when time runs out while the screen is stopped, so that onResume tells it.
    private var isTimeOutPending = false
    /**
     * Created and started in onCreate, cancelled in onDestroy; onResume may also call its onFinish
     * directly.
     */
    private lateinit var timer: CountDownTimer

    private var orderid = 0
    private var uid = 0
    /**
     * Token placed in every seat request path and replaced by the sale value of each reply, so the
     * next request always echoes the latest one; starts as "0" and is passed on with the order.
     */
    private var sale = "0"
    private var voyage = Voyage()
    private var wagongroup = Voyage.WagonGroup()
    private var persons: List<Person> = ArrayList()
    private var wagon = Wagon()
    private var seats: List<Seat> = ArrayList()
    /**
     * 1-based seat numbers the server has confirmed with state "1", in the order they were
     * confirmed; Next compares its size with persons.size.
     */
    private var selectedSeats = ArrayList<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_seat)


        showSimpleAlertDialog(
            this,
            "Анхааруулга",
            "Та 15 минутын дотор захиалгаа хийнэ үү.",
            "Хаах",
            null,
            null)

        // Keeps the original screen title as the subtitle, because the title itself is overwritten
        // every second by the countdown.
        supportActionBar?.subtitle = supportActionBar?.title

        // Total length comes from remainSeconds (480 × 1000 = 480000 ms), ticking once per second.
        timer = object : CountDownTimer(remainSeconds*1000L, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Example: millisUntilFinished 299500 gives 299 seconds, so 4 minutes and 59
                // seconds, shown as "4:59".
                remainSeconds = (millisUntilFinished/1000).toInt()

                val minutes = remainSeconds/60
                val seconds = remainSeconds % 60
                supportActionBar?.title = String.format("%d:%02d", minutes, seconds)
            }

            override fun onFinish() {
                // isStopped is false only between onResume and onStop. If time runs out while the
                // screen is in the background, the dialog waits for onResume.
                isTimeOutPending = isStopped
                if (!isStopped) {
                    // Closing the dialog calls cancel, which returns to ActivityLaunch and
                    // abandons the order.
                    showSimpleAlertDialog(
                        this@ActivitySeat,
                        null,
                        "Таны захиалга хийх хугацаа дууслаа",
                        "Хаах",
                        DialogInterface.OnClickListener { dialogInterface, i ->  this@ActivitySeat.cancel()},
                        null)
                }
            }
        }
        timer.start()

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // User id from the default preferences, 0 when none is stored; it is the first path
        // segment of every seat request.
        uid = prefs.getInt("userid",0)


        // Each extra is a JSON string decoded with Gson; all of them except seats are re-encoded
        // into the intent for ActivityOrderInfo.
        voyage = Gson().fromJson(intent.getStringExtra("voyage"), Voyage::class.java)

        wagongroup = Gson().fromJson(intent.getStringExtra("wagongroup"), Voyage.WagonGroup::class.java)

        wagon = Gson().fromJson(intent.getStringExtra("wagon"), Wagon::class.java)

        persons = Gson().fromJson(intent.getStringExtra("persons"), Array<Person>::class.java).toList()

        // Seat states indexed by 0-based seat position. setButton reads seats[index], so the list
        // must cover the highest index the chosen layout uses: 81 entries for type 1, 54 for type
        // 2 and 36 for types 3 and 5.
        seats = Gson().fromJson(intent.getStringExtra("seats"), Array<Seat>::class.java).toList()
        orderid = intent.getIntExtra("orderid", 0)

        val textViewSeatSelected = findViewById<TextView>(R.id.textViewSeatSelected)
        textViewSeatSelected.text = ""

        val buttonSeatNext = findViewById<Button>(R.id.buttonSeatNext)
        buttonSeatNext.setOnClickListener {
            // Moving on needs exactly one confirmed seat per passenger; otherwise a dialog asks
            // for persons.size seats.
            if (selectedSeats.size == persons.size) {
                showSimpleAlertDialog(
                    this@ActivitySeat,
                    "Та Санамжтай сайтар танилцана уу.",
                    "1.Та галт тэрэгний аялах өдөр болон суудлын дугаар, мөнгөн дүнг сайтар шалгана уу.\n" +
                            "2.Таны кредит карт онлайн гүйлгээ хийх эрх бүхий И-Пин дугаартай байх ёстойг анхаарна уу.\n" +
                            "3.Хэрэв галт тэрэг, суудлын дугаарыг өөрчлөх, буруу сонгосон бол ЦУЦЛАХ сонголтыг төлбөр төлөхөөс өмнө хийх шаардлагатайг анхаарна уу.\n" +
                            "4.Банкны хуудас руу орсон бол хамгийн ихдээ 10 минутын дотор банкны мэдээллүүдийг бөглөнө үү.\n" +
                            "5.Хэрэв 10 минутын дотор банкнаас хариу ирээгүй бол таны захиалга цуцлагдах болохыг анхаарна уу.\n" +
                            "6.Хэрэв банкны хуудас руу орсон бол хуудсыг хааж болохгүй.\n" +
                            "7.Та аюулгүй байдлын үүднээс картны дугаар, и-пин кодоо интернэт хөтөч дээр хадгалахгүй байх хэрэгтэй.\n" +
                            "8.Та банкны хуудас дээрх мэдээллүүдийг заавал гараар бөглөж оруулна уу. /Карт эзэмшигчийн нэр, Картын дугаар, И-Пин гэх мэт/\n" +
                            "9.Хэрэв банкны хуудаснаас интернет хөтчийн БУЦАХ товчоор буцсан тохиолдолд Таны захиалгыг хүчингүйд тооцож суудлуудыг суллах болохыг АНХААРНА УУ.\n" +
                            "1О.OХУ-ын чиглэлд аялдаг олон улсын галт тэрэгний тасалбар дээрх ирэх, очих цагийн хуваарийг 2023 оны 08 сарын 01-ний өдрөөс эхлэн тухайн орны орон нутгийн цагаар тасалбар дээр бичигдэх байгаа болохыг анхаарна уу.\n" +
                            "11.Галт тэрэг хөдлөхөөс 30 минутын өмнө суух байраа эзэлнэ үү.\n" +
                            "12.Хэрвээ та хилийн өртөөнөөс суух бол галт тэрэг хилийн өртөөнд орж ирснээс хойш 10 минутын дотор суудлаа эзэлж, хил гаалийн үзлэгт бэлдэнэ үү.13. Тусгай байр эзлэхгүй бол 0-5 насны 3 хүүхдийг зорчигч үнэ хөлсгүй авч явахыг зөвшөөрнө. 5-12 насны хүүхэд хүүхдийн тасалбар худалдан авна.\n" +
                            "14. Олон улсын галт тэргэнд 4-12 насны хүүхэд хүүхдийн тасалбар худалдан авч зорчино.\n" +
                            "15. Зорчигч нэг бүр нь 36 кг-аас илүүгүй жинтэй, 5-12 хүртлэх насны хүүхдийн тасалбараар 15 кг хүртэл жинт эй 40*60*80 см-ээс хэтрэхгүй хэмжээтэй гар тээшийг үнэ төлбөргүй авч явах эрхтэй.\n" +
                            "16. Зорчигч та аялалын явцад аялалын журам зөрчиж вагонд зорчигчдын амгалан тайван байдлыг алдагдуулсан, согтууруулах, мансууруулах бодис хэрэглэсэн бол тээвэрлэхээс татгалзаж галт тэрэгнээс буулгана\n" +
                            "17. Вагоны үйлчлэгч нь зорчигчдыг вагонд суулгахдаа зорчих тасалбартай эсэх, тасалбар нь хүчинтэй эсэх, биеийн байцаалттайгаа тохирч байгаа болохыг тогтоогдсон хэмжээний гар тээштэй, согтууруулах болон мансууруулах зүйл хэрэглэсэн зэргийг шалгаж хэрэв зөрчилтэй тохиолдолд тээвэрлэхээс татгалзана.\n" +
                            "18. Зорчигч цахим тасалбараа тасалбар борлуулах цэггүй өртөөдөөс тасалбараа буцаах тохиолдолд тухайн галт тэрэгээ явахаас өмнө 70000000- утсанд хандаж тэмдэглэгээ хийлгэнэ.",
                    "Би зөвшөөрч байна",
                    DialogInterface.OnClickListener { _, _ ->
                        val intent = Intent(this@ActivitySeat, ActivityOrderInfo::class.java)
                        // The remaining time and the latest sale token travel with the order, so
                        // the next screen receives the current countdown value rather than the
                        // starting 480.
                        intent.putExtra("remainSeconds", remainSeconds)
                        intent.putExtra("voyage", Gson().toJson(voyage))
                        intent.putExtra("wagongroup", Gson().toJson(wagongroup))
                        intent.putExtra("persons", Gson().toJson(persons))
                        intent.putExtra("wagon", Gson().toJson(wagon))
                        intent.putExtra("orderid", orderid)
                        intent.putExtra("sale", sale)
                        startActivity(intent)
                    }, "Үгүй")

            } else {
                showSimpleAlertDialog(this, null, "Та ${persons.size} суудал сонгоно уу...", "Хаах", null, null)
            }
        }

        // Wagon type selects the seat layout: 1 uses drawComm, 2 drawPlat, and 3 and 5 share
        // drawKupe. Any other code leaves the seat area empty, so no seat can be picked.
        when (wagongroup.WAGONTYPE_CODE) {
            1 -> {
                drawComm()
            }
            2 -> {
                drawPlat()
            }
            3 -> {
                drawKupe()
            }
            5 -> {
                drawKupe()
            }
        }

    }

    override fun onResume() {
        super.onResume()
        isStopped = false
        // Replays a timeout that arrived while the screen was stopped. Because isStopped is
        // already false, onFinish clears the pending flag and shows the dialog now.
        if (isTimeOutPending) timer.onFinish()
    }

    override fun onStop() {
        super.onStop()
        isStopped = true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown so no tick or finish callback runs against a destroyed activity.
        timer.cancel()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_cancel, menu)
        return super.onCreateOptionsMenu(menu)
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The cancel item only asks for confirmation; the super result is still returned for every
        // item.
        if (item.itemId == R.id.menu_item_cancel) cancelConfirm()
        return super.onOptionsItemSelected(item)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // super is not called, so the back key never leaves this screen; the only way out is the
        // cancel menu item, the timeout dialog or moving on.
        Toast.makeText(this, "Та захиалгаа цуцлахыг хүсвэл захиалга цуцлах товч дээр дарна уу...", Toast.LENGTH_SHORT).show()
    }

    private fun cancelConfirm() {
        showSimpleAlertDialog(
            this@ActivitySeat,
            "Баталгаажуулах",
            "Та захиалгаа цуцлах уу?",
            "Тийм",
            DialogInterface.OnClickListener { dialogInterface, i ->  cancel()},
            "Үгүй")
    }

    private fun cancel() {
        val intent = Intent(this, ActivityLaunch::class.java)
        // With CLEAR_TOP, an existing ActivityLaunch in the task is brought forward and the
        // activities above it, including this one, are removed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    private fun drawComm() {
        val linearLayoutSeats = findViewById<LinearLayout>(R.id.linearLayoutSeats)

        //head
        linearLayoutSeats.addView(LayoutInflater.from(this).inflate(R.layout.cell_seat_plat_head, linearLayoutSeats, false))

        // Nine rows with nine buttons each, 81 seats. Six buttons count up from i*6 (indices 0–53)
        // and three count down from the end (row 0 gets 78, 79, 80; row 8 gets 54, 55, 56).
        // Example: row 2 shows indices 12–17 and 72–74.
        for (i in 0 until 9) {
            val view = LayoutInflater.from(this).inflate(R.layout.cell_seat_comm_item, linearLayoutSeats, false)
            val btn1 = view.findViewById<Button>(R.id.button1)
            val btn2 = view.findViewById<Button>(R.id.button2)
            val btn3 = view.findViewById<Button>(R.id.button3)
            val btn4 = view.findViewById<Button>(R.id.button4)
            val btn5 = view.findViewById<Button>(R.id.button5)
            val btn6 = view.findViewById<Button>(R.id.button6)
            val btn7 = view.findViewById<Button>(R.id.button7)
            val btn8 = view.findViewById<Button>(R.id.button8)
            val btn9 = view.findViewById<Button>(R.id.button9)
            setButton(btn1, i*6+0)
            setButton(btn2, i*6+1)
            setButton(btn3, i*6+2)
            setButton(btn4, i*6+3)
            setButton(btn5, i*6+4)
            setButton(btn6, i*6+5)
            setButton(btn7, 81-i*3-3)
            setButton(btn8, 81-i*3-2)
            setButton(btn9, 81-i*3-1)
            linearLayoutSeats.addView(view)
        }

        //foot
        linearLayoutSeats.addView(LayoutInflater.from(this).inflate(R.layout.cell_seat_plat_foot, linearLayoutSeats, false))
    }

    // ** ** Плацкарт **
    private fun drawPlat() {
        val linearLayoutSeats = findViewById<LinearLayout>(R.id.linearLayoutSeats)

        //head
        linearLayoutSeats.addView(LayoutInflater.from(this).inflate(R.layout.cell_seat_plat_head, linearLayoutSeats, false))

        // Nine rows with six buttons each, 54 seats. Four buttons count up from i*4 (indices 0–35)
        // and two count down from the end (row 0 gets 52, 53; row 8 gets 36, 37).
        for (i in 0 until 9) {
            val view = LayoutInflater.from(this).inflate(R.layout.cell_seat_plat_item, linearLayoutSeats, false)
            val btn1 = view.findViewById<Button>(R.id.button1)
            val btn2 = view.findViewById<Button>(R.id.button2)
            val btn3 = view.findViewById<Button>(R.id.button3)
            val btn4 = view.findViewById<Button>(R.id.button4)
            val btn5 = view.findViewById<Button>(R.id.button5)
            val btn6 = view.findViewById<Button>(R.id.button6)
            setButton(btn1, i*4+0)
            setButton(btn2, i*4+1)
            setButton(btn3, i*4+2)
            setButton(btn4, i*4+3)
            setButton(btn5, 54-i*2-2)
            setButton(btn6, 54-i*2-1)
            linearLayoutSeats.addView(view)
        }

        //foot
        linearLayoutSeats.addView(LayoutInflater.from(this).inflate(R.layout.cell_seat_plat_foot, linearLayoutSeats, false))
    }

    // ** ** Купе **
    private fun drawKupe() {
        val linearLayoutSeats = findViewById<LinearLayout>(R.id.linearLayoutSeats)

        //head
        linearLayoutSeats.addView(LayoutInflater.from(this).inflate(R.layout.cell_seat_kupe_head, linearLayoutSeats, false))

        // Nine rows of four consecutive indices, i*4 to i*4+3, covering 36 seats (0–35).
        for (i in 0 until 9) {
            val view = LayoutInflater.from(this).inflate(R.layout.cell_seat_kupe_item, linearLayoutSeats, false)
            val btn1 = view.findViewById<Button>(R.id.button1)
            val btn2 = view.findViewById<Button>(R.id.button2)
            val btn3 = view.findViewById<Button>(R.id.button3)
            val btn4 = view.findViewById<Button>(R.id.button4)
            setButton(btn1, i*4+0)
            setButton(btn2, i*4+1)
            setButton(btn3, i*4+2)
            setButton(btn4, i*4+3)
            linearLayoutSeats.addView(view)
        }

        //foot
        linearLayoutSeats.addView(LayoutInflater.from(this).inflate(R.layout.cell_seat_kupe_foot, linearLayoutSeats, false))
    }

    /**
     * Turns a 0-based index into seat number index+1, used for both the label and the tag;
     * requestSeat later finds the button through that tag. Only a state of "0" makes the button
     * tappable, so index 12 with state "0" shows a clickable "13".
     */
    private fun setButton(button: Button, index: Int){
        val isEnabled = seats[index].MEST_STATE == "0"
        button.text = (index+1).toString()
        button.tag = index+1
        button.isEnabled = isEnabled
        if (isEnabled) {
            button.setTextColor(ContextCompat.getColor(this,R.color.colorRed))
            button.setOnClickListener {
                seatSelected(index+1)
            }
        } else {
            button.setTextColor(ContextCompat.getColor(this,R.color.colorWhite))
        }
    }

    private fun seatSelected(seatNo: Int) {
        // isNew stays true when seatNo is not selected yet. Tapping a new seat requests state 1,
        // and tapping a selected seat requests state 0 to release it.
        var isNew = true
        // Checks whether this seat number is already among the confirmed selections.
        for (j in selectedSeats) if (j == seatNo) isNew = false
        if (isNew) {
            // The passenger limit applies only to new seats; releasing a selected seat is always
            // allowed.
            if (persons.size <= selectedSeats.size) {
                showSimpleAlertDialog(
                    this,
                    null,
                    "Та ${persons.size} суудал сонгосон байна",
                    "Хаах",
                    null,
                    null)
                return
            }
        }
        requestSeat(seatNo, if (isNew) 1 else 0)
    }

    private fun requestSeat(seatNo: Int, state: Int) {
        NetworkHandler(
            this,
            "ordermest2/${uid}/${orderid}/${wagon.VWAGON_ID}/${seatNo}/${voyage.FVSTOP_ID}/${voyage.TVSTOP_ID}/${state}/${sale}",
            "GET",
            null,
            object : NetworkHandler.NetworkHandlerCallBack {
                override fun onSuccess(result: String) {
                    val seatResult = Gson().fromJson(result, SeatResult::class.java)
                    // The token is stored before the button is updated, so the next request
                    // carries this reply's value.
                    sale = seatResult.sale

                    val linearLayoutSeats = findViewById<LinearLayout>(R.id.linearLayoutSeats)
                    val buttonFound = linearLayoutSeats.findViewWithTag<Button>(seatNo)
                    // The server's returned state decides the outcome, not the state that was
                    // requested. "1" marks the seat as selected, "0" frees it, and any other value
                    // disables the button as taken while leaving selectedSeats as it is.
                    when (seatResult.state.MEST_STATE) {
                        "1" -> { //Сонгосон
                            buttonFound.isActivated = true
                            buttonFound.setTextColor(ContextCompat.getColor(this@ActivitySeat, R.color.colorWhite))
                            selectedSeats.add(seatNo)
                        }
                        "0" -> { //Сонгогдоогүй, сул суудал
                            buttonFound.isActivated = false
                            buttonFound.setTextColor(ContextCompat.getColor(this@ActivitySeat, R.color.colorRed))
                            // Removes every entry equal to seatNo, using the iterator so the list
                            // can be changed while it is walked.
                            val iterator = selectedSeats.iterator()
                            while (iterator.hasNext()) {
                                val j = iterator.next()
                                if (j == seatNo) iterator.remove()
                            }
                        }
                        else -> { //Захиалагдсан суудал
                            buttonFound.isEnabled = false
                            buttonFound.setTextColor(ContextCompat.getColor(this@ActivitySeat, R.color.colorWhite))
                        }
                    }

                    updateTextView()
                }

                override fun onError(networkError: NetworkError) {
                    // The alert's button resends the same seat and state; the path is rebuilt, so
                    // it uses the sale value current at that moment.
                    showNetworkErrorAlert(this@ActivitySeat, networkError) { dialog, id ->
                        requestSeat(seatNo, state)
                    }
                }
            })
    }

    /**
     * Joins the selected seat numbers with ", " in confirmation order, for example [5, 12] becomes
     * "5, 12"; an empty list gives an empty string.
     */
    private fun updateTextView() {
        var s = ""
        var i = 0
        for (j in selectedSeats) {
            if (i==0) s = j.toString()
            else s += ", $j"
            i++
        }
        val textViewSeatSelected = findViewById<TextView>(R.id.textViewSeatSelected)
        textViewSeatSelected.text = s
    }
}
