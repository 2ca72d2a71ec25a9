/*
 * Adapts a lambda to AppBarConfiguration's navigate-up fallback, returning the lambda's result as
 * the handled flag.
 */
package navigation

import androidx.navigation.ui.AppBarConfiguration

/** Answers AppBarConfiguration's fallback navigate-up with the function it is given. */
class NavigateUpListenerAdapter(private val fallback: () -> Boolean) : AppBarConfiguration.OnNavigateUpListener {
    override fun onNavigateUp(): Boolean = fallback()
}
