/*
 * Seat request result holding a nested seat state, a sale string and an optional result.
 */
package mn.ubtz.eticket.models

class SeatResult {
    var state: Seat = Seat()
    var sale: String = ""
    var result: String? = null

}
