/*
 * Runs one HTTPS request off the main thread and hands the response body or an error to a
 * callback. The secondary constructor keeps the activity weakly, along with path, method, body and
 * callback. It then either starts the task or reports NoInternet at once. onPreExecute shows a
 * loader and arms a 15-second timer. doInBackground sends the request, reads the whole body and
 * posts the outcome to the UI thread. The isCancelled checks keep the worker silent once the timer
 * has reported a timeout, and onPostExecute closes the loader after a normal finish.
 */
package mn.ubtz.eticket.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.widget.ImageView
import com.bumptech.glide.Glide
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.lang.ref.WeakReference
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import mn.ubtz.eticket.ActivityLaunch
import mn.ubtz.eticket.R

class NetworkHandler() :
    AsyncTask<Void, Void, String?>() {

    /**
     * Held weakly so a pending request does not keep a closed activity alive; every use goes
     * through get(), which yields null once it is collected.
     */
    private var weakActivity: WeakReference<Activity>? = null
    // The system property eticket.url, where set, points the app at another server.
    private var mainUrl: String = System.getProperty("eticket.url") ?: "https://eticket.ubtz.mn/"
    private var dialogBuilder: AlertDialog.Builder? = null
    /**
     * Set only when the loader was shown, so for ActivityLaunch it stays null and every dismiss
     * call does nothing.
     */
    private var alertDialog: AlertDialog? = null
    private var method: String? = null
    private var path: String? = null
    private var data: String? = null
    private var networkHandlerCallBack: NetworkHandlerCallBack? = null

    constructor(
        activity: Activity,
        path: String,
        method: String,
        data: String?,
        networkHandlerCallBack: NetworkHandlerCallBack
    ) : this() {
        this.weakActivity = WeakReference(activity)
        this.path = path
        this.method = method
        this.data = data
        this.networkHandlerCallBack = networkHandlerCallBack
        // Creating the object is the request: an AsyncTask may be executed only once, so each
        // request needs a new NetworkHandler.
        if (isInternetAvailable()) execute()
        else this.networkHandlerCallBack?.onError(NetworkError.NoInternet)
    }

    private fun isInternetAvailable(): Boolean {
        val cm = weakActivity?.get()?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val activeNetwork = cm!!.activeNetworkInfo
        // A null activeNetworkInfo means there is no default network, which counts as no internet.
        return activeNetwork != null && activeNetwork.isConnected
    }

    @Deprecated("Deprecated in Java")
    override fun onPreExecute() {
        super.onPreExecute()
        // ActivityLaunch gets no loader dialog, but the timeout below still applies to it.
        if (weakActivity?.get() !is ActivityLaunch) {
            val inflater = LayoutInflater.from(weakActivity?.get()!!)
            val layout = inflater.inflate(R.layout.progress_loader, null, false)
            val imageViewLoader = layout.findViewById<ImageView>(R.id.imageViewProgressLoader)
            Glide.with(weakActivity?.get()!!).load(R.drawable.animating_ubtz_logo).into(imageViewLoader)
            dialogBuilder = AlertDialog.Builder(weakActivity?.get()!!)
            if (layout != null) {
                dialogBuilder!!.setView(layout)
                dialogBuilder?.setCancelable(false)
                alertDialog = dialogBuilder?.create()
                alertDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                alertDialog?.show()
            }
        }
        // Cancel the request and report a timeout if it is still running after 15 seconds
        Handler().postDelayed({
            // RUNNING means doInBackground has not finished; once onPostExecute has run the status
            // is FINISHED and the timer does nothing.
            if (status == Status.RUNNING) {
                cancel(true)
                // A cancelled task skips onPostExecute, so the loader is dismissed here.
                alertDialog?.dismiss()
                weakActivity?.get()?.runOnUiThread { networkHandlerCallBack?.onError(NetworkError.TimeOut) }
            }
        }, 15000)
    }

    @Deprecated("Deprecated in Java")
    override fun doInBackground(vararg params: Void?): String? {
        val requestURL = mainUrl + path

        try {
            Log.d("NetworkHandler", "URL: " + requestURL + " method: " + method + " data: " + data)
            val url = URL(requestURL)

            val conn = url.openConnection() as HttpsURLConnection
            // Each limit is 10 seconds, but a slow connect followed by a slow read can pass the
            // 15-second timer, which then reports TimeOut first.
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            conn.requestMethod = method
            conn.doInput = true
            // Only POST writes a body; for any other method the data is just logged.
            if (method == "POST") {
                conn.doOutput = true
                BufferedWriter(OutputStreamWriter(conn.outputStream)).use { bWriter ->
                    bWriter.write(data)
                    bWriter.flush()
                    bWriter.close()
                }
            }

            // Reading responseCode sends the request if it has not gone yet and waits for the
            // status line.
            Log.d("NetworkHandler", "ResponseCode: " + conn.responseCode + " ResponseMessage: " + conn.responseMessage)
            BufferedReader(InputStreamReader(conn.inputStream)).use { reader ->
                var line: String?
                val sb = StringBuffer()
                // readLine drops line terminators, so a multi-line body reaches the callback
                // joined with no newlines.
                while (reader.readLine().also { line = it } != null) {
                    sb.append(line)
                }
                Log.d("NetworkHandler", sb.toString())
                // The result goes through the callback on the UI thread, not through the return
                // value. If the activity is gone, or the timeout has already cancelled the request
                // and reported it, the result is dropped.
                weakActivity?.get()?.runOnUiThread { if (!isCancelled) networkHandlerCallBack?.onSuccess(sb.toString()) }
            }

        } catch (e: Exception) {
            Log.d("NetworkHandler", "Error: $e")
            // Any failure, including an HTTP error status that makes inputStream throw, is
            // reported only as ExecuteFail, unless the timeout has already been reported.
            weakActivity?.get()?.runOnUiThread { if (!isCancelled) networkHandlerCallBack?.onError(NetworkError.ExecuteFail) }
        }

        // The return value carries nothing; results travel only through the callback.
        return null
    }

    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
        alertDialog?.dismiss()

    }

    /**
     * onError with NoInternet runs on the thread that built the handler; every other call is
     * posted to the UI thread.
     */
    interface NetworkHandlerCallBack {
        fun onSuccess(result: String)
        fun onError(networkError: NetworkError)
    }
}
