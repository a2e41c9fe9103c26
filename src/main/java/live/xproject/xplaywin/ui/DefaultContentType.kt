package live.xproject.xplaywin.ui

/**
 * Every item maps to null, so all items share one content type.
 */
internal object DefaultContentType : (Any?) -> Void? { override fun invoke(p1: Any?): Void? = null }
