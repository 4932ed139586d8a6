/*
 * Holds the feedback contact constants and builds a support email subject and body that embed the
 * app version, the build and the Android release.
 */
package app.belnevex.vault.ui

/** Контакты для обратной связи и юридические ссылки. */
object SupportContact {
    const val EMAIL = "support@vault.example"
    const val PRIVACY_URL = "https://vault.example/privacy"
    const val TERMS_URL = "https://vault.example/terms"

    fun subject(version: String): String = "Povi — обращение (версия $version)"

    /**
     * The body leaves room for the user's description above a separator, then adds diagnostic
     * lines. The last line uses append, so the text ends without a trailing newline.
     */
    fun body(version: String, build: String, androidRelease: String): String = buildString {
        appendLine("Здравствуйте!")
        appendLine()
        appendLine("Опишите вопрос или проблему:")
        appendLine()
        appendLine("---")
        appendLine()
        appendLine("Povi: $version")
        appendLine("Сборка: $build")
        append("Android: $androidRelease")
    }
}
