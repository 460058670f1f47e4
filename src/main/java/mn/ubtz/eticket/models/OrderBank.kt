/*
 * Bank payment response with a result and a hash, both empty by default.
 */
package mn.ubtz.eticket.models

class OrderBank {
    var result: String = ""
    var hash: String = ""
}
