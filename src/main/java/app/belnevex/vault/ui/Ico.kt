/*
 * Public enum naming twelve icons, with no data attached to them.
 */
package app.belnevex.vault.ui

enum class Ico { BACK, HEART, SPEAKER, POWER, ROTATE, PLAY, PAUSE, PREV, NEXT, TRASH, FILTER, SEARCH }
