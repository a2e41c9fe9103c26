/*
 * Holds one release's version name, integer code, url and notes, all required.
 */
package live.xproject.xplaywin.net

data class AppUpdate(val version: String, val code: Int, val url: String, val notes: String)
