package live.xproject.xplaywin.ui

/** Default content type (returns null) for the left/categories column. */
object CategoryColumnItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Every item gets the same null type, so all rows share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
