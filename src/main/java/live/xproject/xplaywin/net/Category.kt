package live.xproject.xplaywin.net

/** A provider category: its id and display name. */
data class Category(val id: String, val name: String)
