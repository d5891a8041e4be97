package id.my.man5banjar.cbt

import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Talks to the exam server: the folder of URL_LOGIN, or the base URL in the system property "exam.server". */
class NetworkHelper {

    private val baseUrl = System.getProperty("exam.server") ?: MainActivity.URL_LOGIN.substringBeforeLast('/') + "/"

    /** Hands the exit password, or null, to onResult on the main thread. */
    fun fetchServerConfig(onResult: (String?) -> Unit) {
        Thread {
            val password = try {
                JSONObject(open("api/config.php").inputStream.bufferedReader().readText())
                    .optString("exit_password").ifEmpty { null }
            } catch (e: Exception) { null }
            Handler(Looper.getMainLooper()).post { onResult(password) }
        }.start()
    }

    fun reportCheating(deviceId: String, token: String) {
        Thread {
            try {
                val conn = open("api/report.php")
                conn.doOutput = true
                conn.outputStream.use {
                    it.write("device_id=${URLEncoder.encode(deviceId, "UTF-8")}&token=${URLEncoder.encode(token, "UTF-8")}".toByteArray())
                }
                conn.responseCode
            } catch (e: Exception) {}
        }.start()
    }

    private fun open(path: String) = (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
        connectTimeout = 5000
        readTimeout = 5000
    }
}
