/*
 * Account state with every field defaulted, so Account() means blank status, no expiry and zero
 * connections.
 */
package live.xproject.xplaywin.net

data class Account(
    val status: String = "",
    val expDate: Long? = null,
    val activeCons: String = "0",
    val maxCons: String = "0",
    val trial: Boolean = false,
)
