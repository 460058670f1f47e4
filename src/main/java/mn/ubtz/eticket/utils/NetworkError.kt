/*
 * Lists the kinds of network failure that select an error dialog's title and message.
 */
package mn.ubtz.eticket.utils

enum class NetworkError {
    NoInternet,
    ExecuteFail,
    TimeOut
}
