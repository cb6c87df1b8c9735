package lt.telbenex.axtools.update

import java.io.IOException

/** The RC server failed (fetch or download), as opposed to a bad or refused build. */
class RcServerException(cause: IOException) : Exception(cause)
