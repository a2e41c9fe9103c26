/*
 * Function object that maps any item, including null, to null.
 */
package live.xproject.xplaywin.ui

internal object DefaultContentType : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
