/*
 * Route stop with a name and arrival and departure times, all nullable strings.
 */
package mn.ubtz.eticket.models

class Stop {
    var STOP_NAME: String? = null
    var ARR_TIME: String? = null
    var DEP_TIME: String? = null
}
