/*
 * Person record parsed from JSON; every field except PERID is a nullable string.
 */
package mn.ubtz.eticket.models

class Person {
    var BIRTH_DATE: String? = null
    var LNAME: String? = null
    var FNAME: String? = null
    var REGISTER_NUM: String? = null
    var PERID: Int = 0
    var REGISTER_SERI: String? = null
    var PASSPORTNO: String? = null
}
