/*
 * Authentication response pairing a server message with the logged-in User.
 */
package mn.ubtz.eticket.models

data class GsonAuth(val message: String, val user: User)
