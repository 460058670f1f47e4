/*
 * Holds a wagon's identifier, name and free-seat count, defaulting to zero and null.
 */
package mn.ubtz.eticket.models

class Wagon {
    var FREEMEST: Int = 0
    var VWAGON_ID: Int = 0
    var WAGON_NAME: String? = null
}
