/*
 * Immutable value holding an optional enable flag, compared by value.
 */
package unnamed

data class ToggleMessage(val enable: Boolean?)
