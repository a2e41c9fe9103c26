package live.xproject.xplaywin.net

/** El servidor no responde. */
class ServerUnreachable(message: String) : RuntimeException(message)
