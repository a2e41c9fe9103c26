/*
 * A content-type function that returns null for every item and ignores its argument.
 */
package live.xproject.xplaywin.ui

val SeriesPaneDefaultContentType = { _: Any? ->
    null
}
