/*
 * Collects a name, an email and a password entered twice, checks them on the device, then posts
 * them to the appregister endpoint through NetworkHandler. The click handler in initViews checks
 * the fields in screen order and stops at the first failure, focusing that field and showing a
 * toast. Only when every check passes does it keep the values in the fields and call
 * requestRegister. The server reply is decoded into GsonOnlyMessage, and its message picks the
 * dialog to show. On success the email and password go back to the calling activity as a RESULT_OK
 * result before this screen finishes.
 */
package mn.ubtz.eticket

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.Patterns
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson

import java.net.URLEncoder

import mn.ubtz.eticket.models.GsonOnlyMessage
import mn.ubtz.eticket.utils.NetworkError
import mn.ubtz.eticket.utils.NetworkHandler
import mn.ubtz.eticket.utils.showNetworkErrorAlert
import mn.ubtz.eticket.utils.showSimpleAlertDialog

class ActivityRegister : AppCompatActivity() {

    //оролтын утгууд
    private var name: String = ""
    /**
     * Set by the click handler just before requestRegister reads them; a retry after a network
     * error resends these stored values, not the current text in the boxes.
     */
    private var mail: String = ""
    private var pass: String = ""
    private var passConfirm: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        initViews()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    private fun initViews() {
        val btnRegister = findViewById<Button>(R.id.buttonRegister)
        btnRegister.setOnClickListener {

            //нэр шалгана
            var etName = findViewById<EditText>(R.id.editTextRegisterName)
            name = etName.text.toString()
            if (name.isEmpty()) {
                etName.requestFocus()
                Toast.makeText(this@ActivityRegister, "Нэрээ оруулна уу...", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            //имэйл шалгана
            var etMail = findViewById<EditText>(R.id.editTextRegisterEmail)
            mail = etMail.text.toString()
            if (mail.isEmpty()) {
                etMail.requestFocus()
                Toast.makeText(this@ActivityRegister, "И-мэйл оруулна уу...", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
                etMail.requestFocus()
                Toast.makeText(this@ActivityRegister, "И-мэйл хаяг буруу байна...", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            //нууц үг шалгана
            var etPass = findViewById<EditText>(R.id.editTextRegisterPassword)
            pass = etPass.text.toString()
            if (pass.isEmpty()) {
                etPass.requestFocus()
                Toast.makeText(this@ActivityRegister, "Нууц үг оруулна уу...", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            //баталгаажуулах нууц үг шалгана
            var etPassConfirm = findViewById<EditText>(R.id.editTextRegisterPasswordConfirm)
            passConfirm = etPassConfirm.text.toString()
            if (passConfirm.isEmpty()) {
                etPassConfirm.requestFocus()
                Toast.makeText(this@ActivityRegister, "Баталгаажуулах нууц үг оруулна уу...", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Compared only after both boxes are non-empty; on a mismatch focus goes to the first
            // password box, not the confirmation box.
            if (pass != passConfirm) {
                etPass.requestFocus()
                Toast.makeText(this@ActivityRegister, "Баталгаажуулах нууц үг таарахгүй байна...", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            //сервэрт хандана...
            requestRegister()
        }
    }

    private fun requestRegister() {
        // Each value is URL-encoded as UTF-8 into a form body, so a password such as "a&b" is sent
        // as "a%26b" and cannot split into an extra field.
        NetworkHandler(this, "appregister", "POST", "name="+URLEncoder.encode(name, "UTF-8")+"&email="+URLEncoder.encode(mail, "UTF-8")+"&password="+URLEncoder.encode(pass, "UTF-8")+"&password_confirmation="+URLEncoder.encode(passConfirm, "UTF-8"),
                object : NetworkHandler.NetworkHandlerCallBack {
                    override fun onSuccess(result: String) {
                        val resGson = Gson().fromJson(result, GsonOnlyMessage::class.java)
                        // Dialogs must be shown on the main thread, so the UI work is posted here,
                        // while the JSON decode above runs on the thread that calls onSuccess.
                        this@ActivityRegister.runOnUiThread {
                            Log.d("ActivityRegister", resGson.toString())
                            //алдаа байгаа эсэхийг шалгасны дараа мэдээлэл гаргана...
                            when (resGson.message) {
                                "success" -> {
                                    // Only "success" and "nopost" are handled and any other
                                    // message shows nothing; on success the result is set from the
                                    // dialog button's listener, not right away.
                                    showSimpleAlertDialog(this@ActivityRegister, "Амжилттай", "Та өөрийн " + mail +" хаягаар нэвтэрч орно уу.", "Хаах", DialogInterface.OnClickListener { _, _ ->
                                        //хэрэглэгч login хийе
                                        val returnIntent = Intent()
                                        returnIntent.putExtra("mail", mail)
                                        returnIntent.putExtra("password", pass)
                                        // The activity that started this one for a result reads
                                        // the mail and password extras to log the user in.
                                        setResult(Activity.RESULT_OK, returnIntent)
                                        finish()
                                    }, null)
                                }
                                "nopost" -> {
                                    showSimpleAlertDialog(this@ActivityRegister, null, "И-мэйл хаяг бүртгэлтэй байна. Та нууц үг мартсан хэсгээр орж нууц үгээ сэргээнэ үү.", "Хаах", null, null)
                                }
                            }
                        }
                    }

                    override fun onError(networkError: NetworkError) {
                        // The retry listener calls requestRegister again with the same stored
                        // fields, so the user does not retype anything.
                        showNetworkErrorAlert(this@ActivityRegister, networkError, DialogInterface.OnClickListener { _, _ ->
                            requestRegister()
                        })
                    }
                })
    }
}
