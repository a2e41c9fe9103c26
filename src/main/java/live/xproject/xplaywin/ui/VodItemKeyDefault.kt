package live.xproject.xplaywin.ui

// Default per-item value for the grid: null for every item.
object VodItemKeyDefault : (Any?) -> Any? {
    /**
     * Return type Nothing? still satisfies Any?; the argument is ignored.
     */
    override fun invoke(it: Any?): Nothing? = null
}
