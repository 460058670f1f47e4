/*
 * Fetches an image over HTTPS on an AsyncTask background thread and passes the decoded Bitmap, or
 * a failure, to a caller-supplied callback. The two-argument constructor stores the relative path
 * and callback and starts the task at once, so callers only construct the object. doInBackground
 * joins the base address and path, opens a GET connection with ten-second timeouts, decodes the
 * response stream and reports back.
 */
package mn.ubtz.eticket.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.util.Log

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL

import javax.net.ssl.HttpsURLConnection

class DownloadImage : AsyncTask<Void?, Void?, String?> {
    /**
     * Uses the eticket.url system property when it is set. The path is appended with no separator,
     * so paths are relative to a base ending in a slash.
     */
    private var mainUrl = System.getProperty("eticket.url") ?: "https://tickets.railway.example/"
    private var path: String? = null
    private var downloadImageCallBack: DownloadImageCallBack? = null

    constructor() : super()
    constructor(path: String, downloadImageCallBack: DownloadImageCallBack) : this() {
        this.path = path
        this.downloadImageCallBack = downloadImageCallBack
        // An AsyncTask instance can be executed only once, so each download needs a new object.
        this.execute()
    }

    override fun doInBackground(vararg voids: Void?): String? {
        val urlString = mainUrl + path
        try {
            Log.d("DownloadImage", "URL: $urlString")
            val obj = URL(urlString)

            // A URL that does not yield an HTTPS connection fails this cast and ends in onError.
            val con = obj.openConnection() as HttpsURLConnection
            con.connectTimeout = 10000
            con.readTimeout = 10000
            con.requestMethod = "GET"
            con.doInput = true

            Log.d("DownloadImage", "ResponseCode: ${con.responseCode} ResponseMessage: ${con.responseMessage}")

            BufferedReader(InputStreamReader(con.inputStream)).use { reader ->
                val bitmap = BitmapFactory.decodeStream(con.inputStream)
                // Both callbacks run on the background thread, not the UI thread.
                downloadImageCallBack?.onSuccess(bitmap)
            }
        } catch (e: Exception) {
            Log.d("DownloadImage", "Error: $e")
            downloadImageCallBack?.onError()
        }
        return null
    }

    interface DownloadImageCallBack {
        fun onSuccess(bitmap: Bitmap)
        fun onError()
    }
}
