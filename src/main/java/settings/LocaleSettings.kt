package settings

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.Locale

/**
 * The language the app shows, as MyApplication applies it; screens format numbers with it.
 */
object LocaleSettings {
    private val state = MutableStateFlow<Locale>(Locale.getDefault())

    @JvmStatic
    fun apply(locale: Locale) {
        state.value = locale
    }

    @JvmStatic
    fun localeState(): StateFlow<Locale> = state
}
