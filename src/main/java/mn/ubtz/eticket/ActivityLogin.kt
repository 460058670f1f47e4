/*
 * Runs the login screen. Login validates the email and password, posts them form-encoded to the
 * "applogin" endpoint through NetworkHandler, and on a "success" reply stores the user's id and
 * name in default shared preferences, then finishes with RESULT_OK. The register button opens
 * ActivityRegister with request code 1, and the returned "mail" and "password" extras are copied
 * into the login fields. The forgot-password dialog saves an email in forgotEmail and posts it to
 * "appforgotpassword". A network error or an unparseable reply shows an error alert whose callback
 * sends the same request again from the stored fields.
 */
package mn.ubtz.eticket

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.Patterns
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import mn.ubtz.eticket.models.GsonAuth
import mn.ubtz.eticket.models.GsonOnlyMessage
import mn.ubtz.eticket.utils.NetworkError
import mn.ubtz.eticket.utils.NetworkHandler
import mn.ubtz.eticket.utils.showNetworkErrorAlert
import mn.ubtz.eticket.utils.showSimpleAlertDialog
import java.net.URLEncoder

class ActivityLogin : AppCompatActivity() {

    /**
     * mail and pass hold the input from the last login click that started a request; requestLogin
     * reads these fields, not the edit texts, so a retry sends the same credentials even if the
     * user has edited the form since.
     */
    private var mail = ""
    private var pass = ""
    /**
     * Set by the forgot-password dialog and read by requestForgotPassword, its retry and its
     * success message.
     */
    private var forgotEmail = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        initViews()
    }

    private fun initViews() {
        val buttonLogin: Button = findViewById(R.id.buttonLogin)
        // Checks run in order (empty email, email pattern, empty password), and the first failure
        // focuses that field, shows a toast and returns without a request. The password is not
        // trimmed, so a single space counts as non-empty and is sent.
        buttonLogin.setOnClickListener {
            val editTextEmail: EditText = findViewById(R.id.editTextLoginEmail)
            mail = editTextEmail.text.toString()
            if (mail.isEmpty()) {
                editTextEmail.requestFocus()
                Toast.makeText(this, "И-мэйл оруулна уу...", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            } else if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
                editTextEmail.requestFocus()
                Toast.makeText(this, "И-мэйл хаяг буруу байна...", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val editTextPassword: EditText = findViewById(R.id.editTextLoginPassword)
            pass = editTextPassword.text.toString()
            if (pass.isEmpty()) {
                editTextPassword.requestFocus()
                Toast.makeText(this, "Нууц үг оруулна уу...", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            requestLogin()
        }

        val buttonRegister: Button = findViewById(R.id.buttonRegister)
        buttonRegister.setOnClickListener {
            // Request code 1 is the value onActivityResult checks for to recognise the
            // registration result.
            startActivityForResult(Intent(this, ActivityRegister::class.java), 1)
        }

        val buttonForgotPassword: Button = findViewById(R.id.buttonForgotPassword)
        buttonForgotPassword.setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Нууц үг мартсан")
            builder.setMessage("И-мэйл хаягаа оруулна уу...")
            // A new input view is built on each click, so the dialog never shows the previous
            // entry.
            val input = EditText(this)
            input.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            builder.setView(input)
            // The positive button dismisses the dialog before the checks run, so an empty or
            // malformed email only shows a toast and the user must open the dialog again.
            builder.setPositiveButton("Сэргээх") { _, _ ->
                forgotEmail = input.text.toString()
                if (forgotEmail.isEmpty()) {
                    Toast.makeText(this, "И-мэйл оруулна уу...", Toast.LENGTH_SHORT).show()
                } else if (!Patterns.EMAIL_ADDRESS.matcher(forgotEmail).matches()) {
                    Toast.makeText(this, "И-мэйл хаяг буруу байна...", Toast.LENGTH_SHORT).show()
                } else {
                    requestForgotPassword()
                }
            }
            builder.setNegativeButton("Болих", null)
            builder.show()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Fields are filled only when registration returns RESULT_OK; a missing extra yields null,
        // and setText with null leaves the field empty.
        if (resultCode == RESULT_OK && requestCode == 1) {
            val email = data?.getStringExtra("mail")
            val password = data?.getStringExtra("password")
            val editTextEmail: EditText = findViewById(R.id.editTextLoginEmail)
            editTextEmail.setText(email, TextView.BufferType.EDITABLE)
            val editTextPassword: EditText = findViewById(R.id.editTextLoginPassword)
            editTextPassword.setText(password, TextView.BufferType.EDITABLE)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar Up arrow acts like Back; every other menu item goes to the default handling.
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    private fun requestLogin() {
        // Values are URL-encoded into a form body, e.g. an email with '+' is sent as %2B and a
        // space in the password as '+', so '&' or '=' inside a value cannot split the parameters.
        NetworkHandler(
            this,
            "applogin",
            "POST",
            "mail=" + URLEncoder.encode(mail, "UTF-8") + "&pass=" + URLEncoder.encode(pass, "UTF-8"),
            object : NetworkHandler.NetworkHandlerCallBack {
                override fun onSuccess(result: String) {
                    // An empty body, an error page or malformed JSON counts as a failed request.
                    val gsonAuth = try { Gson().fromJson(result, GsonAuth::class.java)!! } catch (e: Exception) { return onError(NetworkError.ExecuteFail) }
                    // runOnUiThread runs the block at once on the main thread, or posts it there
                    // from any other thread, so the view and dialog calls below are safe wherever
                    // onSuccess is called.
                    runOnUiThread {
                        Log.d("ActivityLogin", gsonAuth.toString())
                        // A message other than the three handled values matches no branch and
                        // leaves the screen unchanged with no feedback.
                        when (gsonAuth.message) {
                            "success" -> {
                                val user = gsonAuth.user
                                val prefs = PreferenceManager.getDefaultSharedPreferences(this@ActivityLogin)
                                prefs?.let {
                                    val prefsEditor = it.edit()
                                    prefsEditor.putInt("userid", user.id)
                                    prefsEditor.putString("username", user.name)
                                    // apply writes to disk in the background, but the new values
                                    // are visible at once to readers of the same preferences, e.g.
                                    // the caller reading userid after this activity finishes.
                                    prefsEditor.apply()
                                    Toast.makeText(this@ActivityLogin, "Амжилттай", Toast.LENGTH_SHORT).show()
                                    val intent = Intent()
                                    // The result intent carries no extras; the caller learns who
                                    // logged in from the stored preferences.
                                    setResult(RESULT_OK, intent)
                                    finish()
                                }
                            }
                            "nopost" -> {
                                showSimpleAlertDialog(
                                    this@ActivityLogin,
                                    null,
                                    "И-мэйл хаяг, нууц үгээ оруулна уу.",
                                    "Хаах",
                                    null,
                                    null
                                )
                            }
                            "nouser" -> {
                                showSimpleAlertDialog(
                                    this@ActivityLogin,
                                    null,
                                    "Хэрэглэгчийн нэр эсвэл нууц үг буруу байна.",
                                    "Хаах",
                                    null,
                                    null
                                )
                            }

                        }
                    }
                }

                override fun onError(networkError: NetworkError) {
                    // The retry calls requestLogin again, which re-sends the stored mail and pass.
                    showNetworkErrorAlert(this@ActivityLogin, networkError) { _, _ ->
                        requestLogin()
                    }
                }
            }
        )
    }

    private fun requestForgotPassword() {
        NetworkHandler(
            this,
            "appforgotpassword",
            "POST",
            "email=" + URLEncoder.encode(forgotEmail, "UTF-8"),
            object : NetworkHandler.NetworkHandlerCallBack {
                override fun onSuccess(result: String) {
                    // As with login, a null, empty or malformed body is handled as ExecuteFail and
                    // goes to the same error alert.
                    val gsonOnlyMessage = try { Gson().fromJson(result, GsonOnlyMessage::class.java)!! } catch (e: Exception) { return onError(NetworkError.ExecuteFail) }
                    runOnUiThread {
                        Log.d("ActivityLogin", gsonOnlyMessage.toString())
                        when (gsonOnlyMessage.message) {
                            "success" -> {
                                showSimpleAlertDialog(
                                    this@ActivityLogin,
                                    null,
                                    "Нууц үг сэргээх холбоос таны $forgotEmail хаягаар илгээгдсэн.",
                                    "Хаах",
                                    null,
                                    null
                                )
                                // Puts the recovered address into the login email field so the
                                // user only has to type the new password.
                                val emailText: EditText = findViewById(R.id.editTextLoginEmail)
                                emailText.setText(forgotEmail, TextView.BufferType.EDITABLE)
                            }
                            "no" -> {
                                showSimpleAlertDialog(
                                    this@ActivityLogin,
                                    null,
                                    "Хэрэглэгч олдсонгүй.",
                                    "Хаах",
                                    null,
                                    null
                                )
                            }
                        }
                    }
                }

                override fun onError(networkError: NetworkError) {
                    // The retry re-sends forgotEmail, the last address that passed validation in
                    // the dialog.
                    showNetworkErrorAlert(this@ActivityLogin, networkError) { _, _ ->
                        requestForgotPassword()
                    }
                }
            }
        )
    }
}
