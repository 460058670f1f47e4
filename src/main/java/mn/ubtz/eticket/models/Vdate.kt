/*
 * Holds a day name string and an ordering key, both empty by default.
 */
package mn.ubtz.eticket.models

class Vdate {
    var DAY_NAME: String = ""
    var ORDERBY: String = ""
}
