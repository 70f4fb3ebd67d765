/*
 * Immutable value holding an optional enabled flag, compared by value.
 */
package unnamed

data class IsEnabledMessage(val enabled: Boolean?)
