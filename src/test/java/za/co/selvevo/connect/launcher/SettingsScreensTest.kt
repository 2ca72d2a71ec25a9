/*
 * Runs the same checks on both settings screens, each reached by building MainActivity and
 * selecting its menu item. Tests seed and read the screen's two preference files directly: one
 * holds the environment list, the other holds saved spinner positions. Helpers press the real
 * buttons and fill in the add dialog. After every action they idle the main looper so the posted
 * work finishes.
 */
package za.co.selvevo.connect.launcher

import android.app.ActivityManager
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast

/** Jobs 3 to 8 of each settings screen, started from MainActivity and picked with the bottom navigation. */
@RunWith(ParameterizedRobolectricTestRunner::class)
class SettingsScreensTest(
    private val screen: String,
    private val menuItem: Int,
    private val skinSpinner: Int,
    private val stagingHostname: String
) {
    /**
     * Each row gives the prefix for preference file and key names, the menu item, the skin spinner
     * id, and the hostname the screen's staging entries used.
     */
    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun screens() = listOf(
            arrayOf<Any>("gomez", R.id.navigation_gomez, R.id.spinner_skin_gomez, "public-stage.example"),
            arrayOf<Any>("fester", R.id.navigation_fester, R.id.spinner_skin_fester, "public-env.example")
        )

        const val BLUE = "za.co.selvevo.connect.blue"
        const val GREEN = "za.co.selvevo.connect.green"
        /**
         * The spinner shows descriptor (host:port), while the store keeps descriptor,host:port.
         */
        const val DEFAULTS = "PRODUCTION public (public.example:36400)|PRODUCTION internal (internal.example:36400)"
    }

    private val application = RuntimeEnvironment.getApplication()
    /**
     * These files belong to the application, so they outlive each activity, and a second open()
     * sees the saved state.
     */
    private val environments = application.getSharedPreferences("${screen}_environments", Context.MODE_PRIVATE)
    private val spinners = application.getSharedPreferences("${screen}_spinners", Context.MODE_PRIVATE)
    private lateinit var activity: MainActivity

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.binding.navView.selectedItemId = menuItem
        idle()
    }

    private fun install(packageName: String) =
        shadowOf(application.packageManager).installPackage(PackageInfo().also { it.packageName = packageName })

    /**
     * Writes the layout the screen reads: the count under the size key, then one entry per index
     * from 0. commit finishes before the activity is built.
     */
    private fun store(vararg entries: String) {
        val editor = environments.edit().putInt("${screen}_environments_size", entries.size)
        entries.forEachIndexed { i, entry -> editor.putString("${screen}_environments_$i", entry) }
        editor.commit()
    }

    /**
     * Reads the store back in index order, joined with |. A missing size counts as 0 and gives an
     * empty string.
     */
    private fun stored() = (0 until environments.getInt("${screen}_environments_size", 0))
        .joinToString("|") { environments.getString("${screen}_environments_$it", null)!! }

    private fun spinner(id: Int) = activity.findViewById<Spinner>(id)

    private fun listed(id: Int) = spinner(id).adapter.let { a -> (0 until a.count).joinToString("|") { "${a.getItem(it)}" } }

    private fun click(id: Int) {
        activity.findViewById<android.view.View>(id).performClick()
        idle()
    }

    private fun add(descriptor: String, hostname: String, port: String) {
        click(R.id.add_button)
        // Robolectric records the last shown AlertDialog, so this relies on the add button having
        // opened one.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<EditText>(R.id.edittext_descriptor).setText(descriptor)
        dialog.findViewById<EditText>(R.id.edittext_hostname).setText(hostname)
        dialog.findViewById<EditText>(R.id.edittext_port).setText(port)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun skinSpinnerListsOnlyInstalledSkins() {
        // Only Green is installed, so Blue is left out of the skin spinner.
        install(GREEN)
        open()
        assertEquals("Green", listed(skinSpinner))
    }

    @Test
    fun firstOpenStoresAndListsTheDefaults() {
        open()
        assertEquals("PRODUCTION public,public.example:36400|PRODUCTION internal,internal.example:36400", stored())
        assertEquals(DEFAULTS, listed(R.id.spinner_environment))
    }

    @Test
    fun legacyStagingEntriesAreDroppedFromTheStore() {
        // The middle entry uses the staging hostname and is dropped. The entries on either side
        // keep their order.
        store("PRODUCTION public,public.example:36400", "STAGING public,$stagingHostname:36400", "Dev,dev.example:1")
        open()
        assertEquals("PRODUCTION public,public.example:36400|Dev,dev.example:1", stored())
        assertEquals("PRODUCTION public (public.example:36400)|Dev (dev.example:1)", listed(R.id.spinner_environment))
    }

    @Test
    fun addAppendsAndSelectsTheEntryWithANumericPort() {
        open()
        // The non-numeric port becomes 36400. Placed after the two defaults, the entry takes index
        // 2, which is both selected and saved.
        add("Dev", "dev.example", "abc")
        assertEquals("$DEFAULTS|Dev (dev.example:36400)", listed(R.id.spinner_environment))
        assertEquals(2, spinner(R.id.spinner_environment).selectedItemPosition)
        assertEquals(2, spinners.getInt("spinner_environment", -1))
    }

    @Test
    fun addWithoutDescriptorOrHostnameAddsNothing() {
        open()
        add("", "dev.example", "1")
        add("Dev", "", "1")
        assertEquals(DEFAULTS, listed(R.id.spinner_environment))
        assertEquals(2, environments.getInt("${screen}_environments_size", 0))
    }

    @Test
    fun removeDeletesTheSelectedEntryButNeverADefault() {
        open()
        add("Dev", "dev.example", "1")
        // Removing the selected entry at index 2 moves the selection to index 1. That entry is a
        // default, so the second remove changes nothing.
        click(R.id.remove_button)
        assertEquals(DEFAULTS, listed(R.id.spinner_environment))
        assertEquals(1, spinner(R.id.spinner_environment).selectedItemPosition)
        click(R.id.remove_button)
        assertEquals(DEFAULTS, listed(R.id.spinner_environment))
    }

    @Test
    fun launchStartsTheSkinAtTheHostAndEndsTheLauncher() {
        install(BLUE)
        val activityManager = application.getSystemService(ActivityManager::class.java)
        // Gives Blue a running process; backgroundPackage then records that the launch killed
        // Blue's background processes.
        shadowOf(activityManager).setProcesses(listOf(ActivityManager.RunningAppProcessInfo(BLUE, 2, null)))
        open()
        // Position 1 is the internal default, which gives the text internal.example:36400. Blue is
        // the only installed skin, so it becomes the target.
        spinner(R.id.spinner_environment).setSelection(1)
        click(R.id.checkbox_response_time)
        click(R.id.launch_button)

        assertEquals(BLUE, shadowOf(activityManager).backgroundPackage)
        val started = shadowOf(application).nextStartedActivity
        assertEquals(ComponentName(BLUE, "$BLUE.MainActivity"), started.component)
        assertEquals(Intent.ACTION_MAIN, started.action)
        assertEquals("internal.example:36400", started.getStringExtra(Intent.EXTRA_TEXT))
        // The extra is true because the response-time checkbox was clicked before the launch.
        assertTrue(started.getBooleanExtra("android.intent.extra.y6aHfsM2HyrED", false))
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, started.flags)
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun launchThatThrowsShowsAToastAndKeepsTheLauncher() {
        install(BLUE)
        // With activity checking on, starting an activity that no package declares throws. The
        // installed PackageInfo declares none.
        shadowOf(application).checkActivities(true)
        open()
        click(R.id.launch_button)
        assertEquals("Could not launch application.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(application).nextStartedActivity)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun choicesAreRestoredWhenTheScreenOpensAgain() {
        install(BLUE)
        install(GREEN)
        open()
        // Position 1 is the second of the two installed skins. The second open() builds a new
        // activity, which must restore these choices from preferences.
        spinner(skinSpinner).setSelection(1)
        spinner(R.id.spinner_environment).setSelection(1)
        click(R.id.checkbox_response_time)
        open()
        assertEquals(1, spinner(skinSpinner).selectedItemPosition)
        assertEquals(1, spinner(R.id.spinner_environment).selectedItemPosition)
        assertTrue(activity.findViewById<CheckBox>(R.id.checkbox_response_time).isChecked)
    }

    @Test
    fun savedPositionsPastTheListedCountFallBackToTheFirst() {
        install(BLUE)
        install(GREEN)
        // The staging entry is dropped on open, leaving two environments and two skins. Saved
        // position 2 is past the end of both lists, so each spinner falls back to 0.
        store("PRODUCTION public,public.example:36400", "Dev,dev.example:1", "STAGING public,$stagingHostname:36400")
        spinners.edit().putInt("spinner_skin", 2).putInt("spinner_environment", 2).commit()
        open()
        assertEquals(0, spinner(skinSpinner).selectedItemPosition)
        assertEquals(0, spinner(R.id.spinner_environment).selectedItemPosition)
    }
}
