package live.xproject.xplaywin.net

/** Thrown when a line is refused. */
class LineRefused(message: String) : RuntimeException(message)
