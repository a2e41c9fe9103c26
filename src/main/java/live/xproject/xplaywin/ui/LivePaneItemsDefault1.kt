package live.xproject.xplaywin.ui

/** Default content type (returns null) for channel lists. */
object LivePaneItemsDefault1 : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all channel rows share one content type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
