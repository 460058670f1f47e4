/*
 * User returned inside GsonAuth, with an id, an activation flag and a name.
 */
package mn.ubtz.eticket.models

data class User(val id: Int, val is_activated: Int, val name: String)
