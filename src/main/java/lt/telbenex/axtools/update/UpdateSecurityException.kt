/*
 * Exception that carries only a message and no cause.
 */
package lt.telbenex.axtools.update

class UpdateSecurityException(message: String) : Exception(message)
