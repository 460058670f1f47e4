/*
 * Order summary parsed from JSON: the total sum, the passengers with seat number and document, the
 * fee groups with quantities, and the banks offered for payment. Field names must equal the JSON
 * keys for Gson to fill them.
 */
package mn.ubtz.eticket.models

class Order {
    var sum: Int = 0
    var passengers: List<Passenger> = ArrayList()
    var fees: List<Fee> = ArrayList()
    var banks: List<Bank> = ArrayList()

    class Passenger {
        var MEST_NO: Int = 0
        var PASSENGER_DOCNO: String? = null
        var PASSENGER_NAME: String? = null
    }

    class Fee {
        var FEECOSTTUG: Int = 0
        var GROUP_NAME: String? = null
        var QUANTITY: Int = 0
    }

    class Bank {
        var ba_id: Int = 0
        var bank_name: String? = null
    }
}
