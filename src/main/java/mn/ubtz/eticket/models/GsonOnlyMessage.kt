package mn.ubtz.eticket.models

/**
 * The server's answer that carries only a message, such as "success".
 */
data class GsonOnlyMessage(val message: String)
