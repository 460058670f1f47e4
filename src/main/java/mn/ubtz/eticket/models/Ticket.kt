/*
 * Ticket record from JSON holding the stations, train, wagon type, times, order id and state, plus
 * the bank payment attempts in orderbanks. ticketname is typed Any?, so Gson accepts whatever JSON
 * value type arrives there.
 */
package mn.ubtz.eticket.models

class Ticket {
    var arrtime: String? = null
    var fstname: String? = null
    var state_name: String? = null
    var ticketname: Any? = null
    var tstname: String? = null
    var train: String? = null
    var vid: Int = 0
    var wtname: String? = null
    var deptime: String? = null
    var orderid: Int = 0
    var recdate: String? = null
    var state: Int = 0
    var orderbanks: List<OrderBanks> = ArrayList()

    class OrderBanks {
        var bank_name: String? = null
        var triedtime: String? = null
        var state_name: String? = null
        var starttime: String? = null
    }
}
