/*
 * IOException with a fixed message, thrown when the relay's space check fails.
 */
package lt.telbenex.axtools.update

import java.io.IOException

class UpdateSpaceException : IOException("Insufficient private storage")
