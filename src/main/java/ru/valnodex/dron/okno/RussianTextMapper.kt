package ru.valnodex.dron.okno

/**
 * Adapts russkoe to a one-argument function, binding the session once.
 */
internal class RussianTextMapper(private val session: Seans) : (String) -> String {
    override fun invoke(text: String): String = russkoe(session, text)
}

/** The parameter's localized title ([Session.ru]); the text itself when there is none. */
private fun russkoe(session: Seans, text: String): String = session.ru(text) ?: text
