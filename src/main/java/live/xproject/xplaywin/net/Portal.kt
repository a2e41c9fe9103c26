package live.xproject.xplaywin.net

/** A server entry: display name and URL. */
data class Portal(val name: String, val url: String)
