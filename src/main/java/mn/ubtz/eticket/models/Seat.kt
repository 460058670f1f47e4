/*
 * Seat state holder in which MEST_STATE falls back to "2" when the JSON omits it.
 */
package mn.ubtz.eticket.models

class Seat {
    var MEST_STATE: String = "2"
}
