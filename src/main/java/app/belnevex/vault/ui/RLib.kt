package app.belnevex.vault.ui

/** Список видео и папок вместе с флагами настроек. */
internal data class RLib(
    val videos: List<RVideo>,
    val folders: List<Pair<Long, String>>,
    val thumbs: Boolean,
    val blurControl: Boolean,
    val blur: Boolean,
    val numbers: Boolean,
    // Настройки «Умной нарезки».
    val smartSec: Int = 15,
    val smartCount: Int = 2,
    val smartSource: Int = 0,
    val smartAuto: Boolean = true,
    val bestAuto: Boolean = true,
)
