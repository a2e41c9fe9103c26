package live.xproject.xplaywin.ui

/** Default content type (returns null) for the left/categories column. */
object CategoryColumnItemsDefault1 : (Any?) -> Nothing? {
    /**
     * Every item gets the same null type, so all rows share one content type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
