/*
 * Holds one train voyage: the departure and arrival stops, dates and times, distance and train
 * identity. It also holds a list of wagon groups, each carrying two costs, a free-seat count and
 * wagon and class type codes.
 */
package mn.ubtz.eticket.models

class Voyage {
    var FST_NAME: String? = null
    var ARR_DATE: String? = null
    var ARR_TIME: String? = null
    var FVSTOP_ID: Int = 0
    var DEP_DATE: String? = null
    var DEP_TIME: String? = null
    var KM: Int = 0
    var RAILWAY: String? = null
    var TRAINTYPE_NAME: String? = null
    var TRAIN_NAME_MN: String? = null
    var TRAIN_NO: Int = 0
    var TST_NAME: String? = null
    var TVSTOP_ID: Int = 0
    var VOYAGE_ID: Int = 0
    var WAGONS: List<WagonGroup>? = null


    /**
     * Per-class wagon summary nested in a voyage; WAGONS stays null until a list is assigned.
     */
    class WagonGroup {
        var APPENDIX: String? = null
        var CLASS_DESCRIPTION: String? = null
        var COST1: Int = 0
        var COST2: Int = 0
        var FREEMEST: Int = 0
        var MEST_CLASSTYPE_CODE: Int = 0
        var RAILWAY_CODE: Int = 0
        var WAGONTYPE_CODE: Int = 0
        var WAGONTYPE_NAME: String? = null
    }
}
