/*
 * Closed set of app screens; Play carries URL, title and live flag.
 */
package live.xproject.xplaywin.ui

sealed interface Screen {
    data object Splash : Screen
    data object Login : Screen
    data object Browse : Screen
    data class Play(val url: String, val title: String, val live: Boolean) : Screen
}
