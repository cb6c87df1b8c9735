/*
 * Enumerates four update actions; no constant carries any extra data.
 */
package lt.telbenex.axtools.update

enum class UpdateAction {
    CHECK,
    UPDATE,
    INSTALL,
    BUSY,
}
