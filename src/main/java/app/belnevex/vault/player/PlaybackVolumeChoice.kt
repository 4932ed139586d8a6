package app.belnevex.vault.player

/**
 * SILENT mutes the players, REDUCED lowers the music stream, CURRENT keeps its volume.
 */
internal enum class PlaybackVolumeChoice { SILENT, REDUCED, CURRENT }
