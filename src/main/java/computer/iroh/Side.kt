/*
 * Two-value enum, CLIENT or SERVER, with an empty companion for extensions.
 */
package computer.iroh

enum class Side {
    CLIENT,
    SERVER;

    companion object
}
