/*
 * Computes a person's age from a date-of-birth string and shows AlertDialogs. Two of the dialogs
 * report network errors chosen by NetworkError, and a third is built from an optional title and
 * optional buttons. Each dialog helper configures an AlertDialog.Builder on the given Activity and
 * shows it right away. Any retry action is left to the caller's click listener.
 */
package mn.ubtz.eticket.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Returns whole years elapsed since a yyyy-MM-dd date, or 0 for null input. It subtracts calendar
 * years, then takes one off if this year's birthday is still ahead. For example, with a year
 * difference of 24, the same month, a birth day of 20 and today's day of 10, the result is 23.
 */
fun getAge(dobString: String?): Int {
    var age = 0
    if (dobString == null)
        return age
    var date: Date? = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(dobString)

    val now: Calendar = Calendar.getInstance()
    val dob: Calendar = Calendar.getInstance()
    dob.setTime(date!!)
    val year1: Int = now.get(Calendar.YEAR)
    val year2: Int = dob.get(Calendar.YEAR)
    age = year1 - year2
    val month1: Int = now.get(Calendar.MONTH)
    val month2: Int = dob.get(Calendar.MONTH)
    if (month2 > month1) {
        age--
    } else if (month1 == month2) {
        val day1: Int = now.get(Calendar.DAY_OF_MONTH)
        val day2: Int = dob.get(Calendar.DAY_OF_MONTH)
        if (day2 > day1) {
            age--
        }
    }
    return age
}

fun showNetworkErrorAlert(activity: Activity, networkError: NetworkError, listener: DialogInterface.OnClickListener?) {
        val dlgAlert = AlertDialog.Builder(activity)
        // ExecuteFail, and any other value, falls to the else branch with a generic message about
        // an error during data transfer.
        when (networkError) {
            NetworkError.NoInternet -> {
                dlgAlert.setTitle("Интернет холболт байхгүй байна")
                dlgAlert.setMessage("Та интернет холболтоо шалгаад дахин оролдно уу.")
            }
            NetworkError.TimeOut -> {
                dlgAlert.setTitle("Холбогдож чадсангүй")
                dlgAlert.setMessage("Та интернет холболтоо шалгаад дахин оролдно уу.")
            }
            else -> {
                dlgAlert.setTitle("Алдаа гарлаа")
                dlgAlert.setMessage("Мэдээлэл дамжих явцад алдаа гарлаа. Дахин оролдно уу.")
            }
        }
        // The retry button runs the caller's listener, and the cancel button has no listener, so
        // it only dismisses the dialog.
        dlgAlert.setPositiveButton("Дахин оролдох", listener)
        dlgAlert.setNegativeButton("Болих", null)
        dlgAlert.show()
}

/**
 * Shows the same messages as showNetworkErrorAlert but offers only the retry button. The back key
 * and outside touches do not dismiss it, so the user must press retry.
 */
fun showNetworkErrorAlertWithoutCancel(activity: Activity, networkError: NetworkError, listener: DialogInterface.OnClickListener?) {
        val dlgAlert = AlertDialog.Builder(activity)
        when (networkError) {
            NetworkError.NoInternet -> {
                dlgAlert.setTitle("Интернет холболт байхгүй байна")
                dlgAlert.setMessage("Та интернет холболтоо шалгаад дахин оролдно уу.")
            }
            NetworkError.TimeOut -> {
                dlgAlert.setTitle("Холбогдож чадсангүй")
                dlgAlert.setMessage("Та интернет холболтоо шалгаад дахин оролдно уу.")
            }
            else -> {
                dlgAlert.setTitle("Алдаа гарлаа")
                dlgAlert.setMessage("Мэдээлэл дамжих явцад алдаа гарлаа. Дахин оролдно уу.")
            }
        }
        dlgAlert.setPositiveButton("Дахин оролдох", listener)
        dlgAlert.setCancelable(false)
        dlgAlert.show()
}

/**
 * Returns without showing anything when activity is null. A null title, positiveText or
 * negativeText leaves that part out, and the negative button only dismisses. The dialog cannot be
 * cancelled by the back key or outside touches.
 */
fun showSimpleAlertDialog(activity: Activity?, title: String?, message: String, positiveText: String?, listener: DialogInterface.OnClickListener?, negativeText: String?) {
        val dlgAlert = AlertDialog.Builder(activity ?: return)
        if (title != null) {
            dlgAlert.setTitle(title)
        }
        dlgAlert.setMessage(message)
        if (positiveText != null) {
            dlgAlert.setPositiveButton(positiveText, listener)
        }
        if (negativeText != null) {
            dlgAlert.setNegativeButton(negativeText, null)
        }
        dlgAlert.setCancelable(false)
        if (activity != null) {
            dlgAlert.show()
        }
}
