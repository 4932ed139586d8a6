package app.belnevex.vault.ui

@Suppress("UNCHECKED_CAST")
object LibStageNullType : (Any?) -> Nothing? {
    override fun invoke(v: Any?): Nothing? = null
}
