/*
 * Enumerates the seven player controls, declared in order from previous to close.
 */
package app.belnevex.vault.ui

enum class ReceiverPlayerControl { PREVIOUS, REWIND, PLAY, FORWARD, NEXT, FAVORITE, CLOSE }
