package live.xproject.xplaywin.ui

// Default per-item value for the grid: null for every item.
object VodItemDefaultContentType : (Any?) -> Any? {
    /**
     * Return type Nothing? still satisfies Any?; the argument is ignored.
     */
    override fun invoke(item: Any?): Nothing? = null
}
