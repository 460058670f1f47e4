/*
 * Shows the launch screen: a looping loading text and an animated logo while the list of departure
 * stations is fetched. A Timer drives the text on the UI thread and is cancelled in onDestroy.
 * After a successful fetch that parses, the raw JSON is handed to ActivityFindTrain; if the fetch
 * or the parse fails, an alert is shown whose action starts the download again.
 */
package mn.ubtz.eticket

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.google.gson.Gson

import java.util.Timer
import java.util.TimerTask

import mn.ubtz.eticket.models.Station
import mn.ubtz.eticket.utils.NetworkError
import mn.ubtz.eticket.utils.NetworkHandler
import mn.ubtz.eticket.utils.showNetworkErrorAlertWithoutCancel

class ActivityLaunch : AppCompatActivity() {
    /**
     * Index of the next text frame; it is read and changed only inside runOnUiThread, so every
     * access happens on the main thread.
     */
    internal var index = 0
    // Runs the loading text animation; onDestroy cancels it.
    private val timer = Timer()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)
        // A launch with the "Exit" extra set to true finishes at once, before the animation or any
        // network call starts.
        if (intent.getBooleanExtra("Exit", false)) {
            finish()
            return
        }
        startTextAnimation()
        val imageViewLaunchAnimation = findViewById<ImageView>(R.id.imageViewLaunchAnimation)
        // Glide plays the animated logo drawable in the image view.
        Glide.with(this).load(R.drawable.animating_ubtz_logo).into(imageViewLaunchAnimation)
        downloadStations()
    }

    private fun startTextAnimation() {
        // 16 frames in all: the text grows one character per frame, and the last frame is listed
        // three times so the full text holds before the loop restarts.
        val printArray = ArrayList<String>()
        printArray.add("А")
        printArray.add("Ач")
        printArray.add("Ача")
        printArray.add("Ачаа")
        printArray.add("Ачаал")
        printArray.add("Ачаалж")
        printArray.add("Ачаалж б")
        printArray.add("Ачаалж ба")
        printArray.add("Ачаалж бай")
        printArray.add("Ачаалж байн")
        printArray.add("Ачаалж байна")
        printArray.add("Ачаалж байна.")
        printArray.add("Ачаалж байна..")
        printArray.add("Ачаалж байна...")
        printArray.add("Ачаалж байна...")
        printArray.add("Ачаалж байна...")

        // No initial delay and a 60 ms period, so one full cycle of 16 frames takes about 960 ms.
        timer.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    val textView = findViewById<TextView>(R.id.textView)
                    textView.text = printArray[index]
                    // index wraps back to 0 after the last frame, so the animation loops until the
                    // screen is destroyed.
                    index++
                    if (index >= printArray.size) {
                        index = 0
                    }
                }
            }
        }, 0, 60)
    }

    override fun onDestroy() {
        super.onDestroy()
        timer.cancel()
    }

    private fun downloadStations() {
        // A GET to "getfromstations"; the callbacks below either move on or offer a retry.
        NetworkHandler(this, "getfromstations", "GET", null, object : NetworkHandler.NetworkHandlerCallBack {
            override fun onSuccess(result: String) {
                Log.d("ActivityLaunch", "result: $result")
                try {
                    // The response is parsed only to check it; the raw string, not the parsed
                    // list, is forwarded.
                    val stations = Gson().fromJson(result, Array<Station>::class.java).toList()
                    // An empty array makes stations[0] throw, which lands in the catch and shows
                    // the retry alert, the same as malformed JSON.
                    Log.d("ActivityLaunch", stations[0].ST_NAME_MON)
                    val intent = Intent(this@ActivityLaunch, ActivityFindTrain::class.java)
                    intent.putExtra("fromStations", result)
                    startActivity(intent)
                } catch (e: Exception) {
                    // The alert's action calls downloadStations again, and there is no limit on
                    // how many times it can retry.
                    showNetworkErrorAlertWithoutCancel(this@ActivityLaunch, NetworkError.ExecuteFail, { dialog, which -> downloadStations() })
                }

            }

            override fun onError(networkError: NetworkError) {
                showNetworkErrorAlertWithoutCancel(this@ActivityLaunch, networkError, { dialog, which -> downloadStations() })
            }
        })
    }
}
