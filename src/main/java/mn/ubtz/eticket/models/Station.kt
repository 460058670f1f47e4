/*
 * Station record with a name, a numeric id and a railway code, filled from JSON.
 */
package mn.ubtz.eticket.models

class Station {
    var ST_NAME_MON: String = ""
    var ST_ID: Int = 0
    var RAILWAY_CODE: Int = 0
}
