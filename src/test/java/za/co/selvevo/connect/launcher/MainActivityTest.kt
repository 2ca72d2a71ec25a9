/*
 * Builds MainActivity through its full lifecycle under Robolectric. The tests check that the nav
 * controller, the action bar and the nav host's fragment all agree on the current screen. The app
 * starts on Gomez, and selecting a bottom-navigation item moves all three to that screen, with no
 * Up arrow.
 */
package za.co.selvevo.connect.launcher

import android.os.Looper
import androidx.appcompat.app.ActionBar
import androidx.navigation.Navigation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with a fresh activity and
     * controller.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val navController = Navigation.findNavController(activity, R.id.nav_host_fragment_activity_main)

    private fun assertShows(destination: Int, title: String, screen: Class<*>) {
        assertEquals(destination, navController.currentDestination!!.id)
        assertEquals(title, activity.supportActionBar!!.title.toString())
        // ANDing displayOptions with DISPLAY_HOME_AS_UP gives 0 only when the Up arrow bit is
        // clear.
        assertEquals(0, activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP)
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_activity_main)!!
        // The nav host holds the shown screen as its child manager's primary navigation fragment.
        assertTrue(screen.isInstance(host.childFragmentManager.primaryNavigationFragment))
    }

    @Test
    fun startsOnGomezWithItsTitleAndNoUpButton() {
        assertShows(R.id.navigation_gomez, "Gomez", GomezSettingsEdit::class.java)
    }

    @Test
    fun bottomNavigationSwitchesToFesterAndBack() {
        activity.binding.navView.selectedItemId = R.id.navigation_fester
        // Selecting the item posts work to the paused main looper, so the looper is idled before
        // asserting.
        shadowOf(Looper.getMainLooper()).idle()
        assertShows(R.id.navigation_fester, "Fester", FesterSettingsEdit::class.java)
        activity.binding.navView.selectedItemId = R.id.navigation_gomez
        shadowOf(Looper.getMainLooper()).idle()
        assertShows(R.id.navigation_gomez, "Gomez", GomezSettingsEdit::class.java)
    }
}
