/*
 * An IOException subtype; generic IOException catch blocks also receive it.
 */
package lt.telbenex.axtools.update

import java.io.IOException

class RelayRejected(message: String) : IOException(message)
