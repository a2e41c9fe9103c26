package live.xproject.xplaywin.ui

/** Default content type (returns null) for channel lists. */
object LivePaneItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all channel rows share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
