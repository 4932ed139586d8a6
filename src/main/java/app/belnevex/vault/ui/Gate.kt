/*
 * Internal three-value enum with no fields or methods.
 */
package app.belnevex.vault.ui

internal enum class Gate { EXTERNAL, VOLUME, NONE }
