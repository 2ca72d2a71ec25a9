/*
 * Provides a settings screen that picks an installed skin app and a server environment, then
 * launches that app pointed at the chosen environment. State lives in two SharedPreferences files:
 * "gomez_spinners" holds the two spinner positions and the checkbox, and "gomez_environments"
 * holds the environment list as a count plus one string per index. onCreateView wires the
 * listeners, builds the environment list (seeding defaults when none are stored) and then restores
 * the saved positions against the freshly built adapters. Adding or removing an environment
 * rewrites the stored list and rebuilds the spinner. Launching reads the current selections,
 * starts the target component and then ends this process.
 */
package za.co.selvevo.connect.launcher

import android.app.ActivityManager
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast

import androidx.fragment.app.Fragment

import launch.LaunchComponents

import databinding.GomezSettingsBinding

/**
 * No environment list is cached; each handler reloads it from preferences and uses the spinner
 * position directly as an index into loadEnvironments().
 */
class GomezSettingsEdit :
    Fragment() {
    companion object {
        // Tag for Logging.
        private val TAG: String = GomezSettingsEdit::class.java.getSimpleName()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        viewGroup: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Create the View
        val binding: GomezSettingsBinding =
            GomezSettingsBinding.inflate(
                inflater,
                viewGroup,
                false
            )
        // setupListeners
        setupListeners(binding)

        // populate env list using SharedPrefs
        refreshEnvironmentList(binding)
        // Must run after both adapters exist, because the saved indices are bounded against the
        // counts of the lists built just above.
        restoreSpinnerPositions(binding)
        return binding.root
    }

    fun setupListeners(binding: GomezSettingsBinding) {
        // Stores the position within the filtered list of installed skins, not an index into
        // spinner_skin_values, so the same number names a different skin if the set of installed
        // skins changes.
        binding.spinnerSkinGomez.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    v: View?,
                    i: Int,
                    l: Long
                ) {
                    // With no attached activity the ?. chain does nothing and the position is
                    // simply not stored.
                    activity.apply {
                        this?.getSharedPreferences(
                            "gomez_spinners",
                            Context.MODE_PRIVATE
                        )
                            ?.edit()
                            ?.apply {
                                putInt("spinner_skin", i)
                                // apply() writes to disk in the background, but the new value is
                                // visible to later reads in this process at once.
                                apply()
                            }
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        // Stores the environment position under the same key that saveSpinnerPositions and
        // restoreSpinnerPositions use.
        binding.spinnerEnvironment.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    v: View?,
                    i: Int,
                    l: Long
                ) {
                    activity.apply {
                        this?.getSharedPreferences(
                            "gomez_spinners",
                            Context.MODE_PRIVATE
                        )
                            ?.edit()
                            ?.apply {
                                putInt("spinner_environment", i)
                                apply()
                            }
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        // The selected position indexes the freshly loaded array, which lines up with the spinner
        // because refreshEnvironmentList emits one label per stored entry, in order.
        binding.removeButton.setOnClickListener { v: View? ->
            var i = binding.spinnerEnvironment.selectedItemPosition

            // retrieve the selected serverAddress based on selected position
            val serverAddress = loadEnvironments()[i]
            // A null entry (a stored empty string) or a default environment is kept; defaults are
            // recognised by descriptor and hostname only.
            if (serverAddress != null &&
                !isDefaultEnvironment(
                    serverAddress
                )
            ) {
                Log.d(TAG, "removing environment")

                // remove it
                removeEnvironment(serverAddress)

                // refresh the list
                refreshEnvironmentList(binding)

                // select 'i--' environment
                binding.spinnerEnvironment.setSelection(--i)
                // Persists the moved selection together with the skin and checkbox; e.g. with
                // entries A, B, C and C selected at 2, removal leaves A, B and stores position 1.
                saveSpinnerPositions(binding)
            } else {
                Log.d(TAG, "is default environment, don't remove")
            }
        }
        // The dialog's OK handler appends the entry and selects it; cancelling stores nothing.
        binding.addButton.setOnClickListener { v: View? -> showAddDialog(binding) }
        // The skin is resolved by its displayed name through LaunchComponents, while the
        // environment is resolved by spinner position.
        binding.launchButton.setOnClickListener { v: View? ->
            val skinLaunchComponent = LaunchComponents.launchComponentFor(
                binding.spinnerSkinGomez.getSelectedItem().toString()
            )
            val serverAddress = loadEnvironments()[binding.spinnerEnvironment.selectedItemPosition]

            // generate environment host
            val environmentHost = "" + serverAddress?.hostname + ':' + serverAddress?.port

            // For hostname "qa.host" and port "36400" the host string is "qa.host:36400", which is
            // sent as EXTRA_TEXT.
            Log.d(TAG, "Gomez environmentHost: $environmentHost")

            // Kill previous app
            Log.d(TAG, "Gomez launchComponent: $skinLaunchComponent")
            // Runs before the intent is built, so a running process of the target package is
            // stopped before the new launch.
            killPreviousApp(skinLaunchComponent)

            // Start app via intent
            try {
                // launch Gomez
                val intent = Intent().apply {
                    setComponent(
                        skinLaunchComponent
                    )
                    setAction(Intent.ACTION_MAIN)
                    // The environment travels as the plain-text extra and the checkbox state as a
                    // separate boolean extra.
                    putExtra(Intent.EXTRA_TEXT, environmentHost)
                    putExtra(
                        "android.intent.extra.y6aHfsM2HyrED",
                        binding.checkboxResponseTime.isChecked
                    )

                    // Start the app in a new task, clearing any task
                    // of it that is already running.
                    setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TASK
                    )
                }
                // killAndFinish is reached only if startActivity returns normally; on an exception
                // this process stays alive and a toast is shown instead.
                startActivity(intent)

                // Kill self.
                killAndFinish()
            } catch (e: Exception) {
                Log.e(TAG, "Could not launch application.", e)
                Toast.makeText(
                    activity,
                    "Could not launch application.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        // setChecked in restoreSpinnerPositions does not fire an OnClickListener, so only a user
        // tap rewrites this value.
        binding.checkboxResponseTime.setOnClickListener { v: View? ->
            activity.apply {
                this?.getSharedPreferences(
                    "gomez_spinners",
                    Context.MODE_PRIVATE
                )
                    ?.edit()
                    ?.apply {
                        putBoolean(
                            "checkbox_response_time",
                            binding.checkboxResponseTime.isChecked
                        )
                        apply()
                    }
            }
        }
    }

    /**
     * Reads the three stored values and applies them, turning any index at or beyond the current
     * list size into 0.
     */
    fun restoreSpinnerPositions(binding: GomezSettingsBinding) {
        val spinnerPreferences = activity?.getSharedPreferences(
            "gomez_spinners",
            Context.MODE_PRIVATE
        )
        // populateSkinSpinner sets the adapter and returns how many skins are installed, which
        // bounds the saved skin index.
        val skinCount = populateSkinSpinner(binding.spinnerSkinGomez)

        // fall back to the first skin if the saved one is no longer listed
        val savedSkin = spinnerPreferences?.getInt("spinner_skin", 0) ?: 0
        // For example, a saved skin index 3 with only 2 installed skins selects 0, while a saved 1
        // is kept.
        binding.spinnerSkinGomez.setSelection(
            if (savedSkin >= skinCount) 0 else savedSkin
        )
        // The saved environment index also falls back to 0 once entries were dropped or removed.
        val savedEnvironment = spinnerPreferences?.getInt("spinner_environment", 0) ?: 0
        // Bounded by the adapter count set in refreshEnvironmentList: with 4 entries a saved 4
        // becomes 0 and a saved 3 is kept.
        binding.spinnerEnvironment.setSelection(
            if (savedEnvironment >= binding.spinnerEnvironment.count) 0 else savedEnvironment
        )
        // A missing key, or no attached activity, leaves the checkbox unchecked.
        binding.checkboxResponseTime.setChecked(
            spinnerPreferences?.getBoolean("checkbox_response_time", false) ?: false
        )
        Log.d(
            TAG,
            "Skin selected " + binding.spinnerSkinGomez.selectedItemPosition +
                    ", Env selected " + binding.spinnerEnvironment.selectedItemPosition +
                    ", Checkbox selected " + binding.checkboxResponseTime.isChecked
        )
    }

    /**
     * Writes all three values in one edit; add and remove call it after changing the environment
     * selection in code.
     */
    fun saveSpinnerPositions(binding: GomezSettingsBinding) {
        Log.d(TAG, "saveSpinnerPositions()")
        activity.apply {
            this?.getSharedPreferences(
                "gomez_spinners",
                Context.MODE_PRIVATE
            )
                ?.edit()
                ?.apply {
                    putInt(
                        "spinner_skin",
                        binding.spinnerSkinGomez.selectedItemPosition
                    )
                    putInt(
                        "spinner_environment",
                        binding.spinnerEnvironment.selectedItemPosition
                    )
                    putBoolean(
                        "checkbox_response_time",
                        binding.checkboxResponseTime.isChecked
                    )
                    apply()
                }
        }
    }

    /**
     * Turns the stored entries into spinner labels, dropping the two staging pairs and writing the
     * pruned list back.
     */
    fun refreshEnvironmentList(binding: GomezSettingsBinding) {
        val serverAddresses = loadEnvironments()

        // nothing saved yet: store the default environments and start over
        if (serverAddresses.isEmpty()) {
            saveEnvironments(LaunchComponents.defaultEnvironments())
            // The recursion stops after one extra pass as long as defaultEnvironments() returns at
            // least one entry, since the stored list is then non-empty.
            refreshEnvironmentList(binding)
            return
        }

        // we need to generate a list of strings for our spinners
        val keptServerAddresses = ArrayList<ServerAddress>()
        val environmentList = ArrayList<String>()
        var stagingRemoved = false
        // A null entry still gets a label, " (:)", so spinner positions keep matching
        // loadEnvironments() indices, but it is left out of keptServerAddresses.
        for (serverAddress in serverAddresses) {
            val descriptor = serverAddress?.descriptor ?: ""
            val hostname = serverAddress?.hostname ?: ""
            val port = serverAddress?.port ?: ""

            // the staging environments are dropped from the saved list
            if (descriptor.equals("STAGING public", ignoreCase = true) &&
                hostname.equals("public-stage.example", ignoreCase = true) ||
                descriptor.equals("STAGING internal", ignoreCase = true) &&
                hostname.equals("internal-stage.example", ignoreCase = true)
            ) {
                // && binds tighter than ||, so an entry is dropped when either descriptor and
                // hostname pair matches, ignoring case; a matching descriptor with another
                // hostname is kept.
                stagingRemoved = true
            } else {
                // An entry "QA", "qa.host", "36400" is shown as "QA (qa.host:36400)".
                environmentList.add("$descriptor ($hostname:$port)")
                if (serverAddress != null) {
                    keptServerAddresses.add(serverAddress)
                }
            }
        }
        if (stagingRemoved) {
            // Rewrites only when something was dropped; the rewrite also discards null entries and
            // compacts the stored indices, so spinner positions and stored keys stay aligned.
            saveEnvironments(keptServerAddresses)
        }

        // Load environments for inclusion into spinner
        binding.spinnerEnvironment.adapter = ArrayAdapter(
            requireActivity().applicationContext,
            android.R.layout.simple_spinner_dropdown_item,
            environmentList
        )
    }

    /**
     * Returns the number of skin names placed in the spinner, counting only skins whose package is
     * installed.
     */
    private fun populateSkinSpinner(spinnerSkin: Spinner): Int {
        // With no attached activity this is null, the ?. call below does not run, nothing throws,
        // and every skin name is added.
        val packageManager =
            activity
                ?.packageManager
        val skinNames =
            ArrayList<String>()

        // for each skin, the launch component is derived.
        // if the skin is installed, then
        // 1. get the skin string displayed to the user
        // 2. add it to the skinNames
        var skinPosition = 0
        val spinnerSkinValues: Array<String> =
            resources.getStringArray(R.array.spinner_skin_values)
        while (skinPosition < spinnerSkinValues.size) {
            // spinner_skin_values and launchComponentAt are walked with the same index, so entry k
            // of the array is paired with component k; getPackageInfo throws for a package that is
            // not installed, which skips that name.
            val launchComponent =
                LaunchComponents.launchComponentAt(skinPosition)

            // if the skin is installed,
            // add to the lists
            try {
                // Throws if the skin is not installed
                packageManager
                    ?.getPackageInfo(launchComponent.packageName, 0)
                // Installed
                skinNames.add(spinnerSkinValues[skinPosition])
            } catch (e: java.lang.Exception) {
                // Not installed
            }
            skinPosition += 1
        }

        // Load skins for inclusion into spinner
        spinnerSkin.adapter = ArrayAdapter(
            requireActivity().applicationContext,
            android.R.layout.simple_spinner_dropdown_item,
            skinNames.toTypedArray<String>()
        )
        // This count is what restoreSpinnerPositions compares the saved skin index against.
        return skinNames.size
    }

    /**
     * Shows a dialog that prompts for the details of an environment.
     * See [addEnvironmentFromDialog] for more information.
     */
    private fun showAddDialog(binding: GomezSettingsBinding) {
        // Create the dialog
        val layoutInflater =
            requireActivity().getLayoutInflater()
        // Inflated with a null parent because the dialog supplies its own container for the view.
        val view = layoutInflater.inflate(
            R.layout.gomez_add,
            null
        )
        val mBuilder =
            AlertDialog.Builder(context)
        mBuilder.setView(view)

        // Populate the dialogs from.
        val descriptorEditView =
            view.findViewById<EditText>(R.id.edittext_descriptor)
        val hostnameEditView =
            view.findViewById<EditText>(R.id.edittext_hostname)
        val portEditView =
            view.findViewById<EditText>(R.id.edittext_port)

        // Add the button onto the dialog.
        mBuilder.setPositiveButton(
            "OK"
        ) { dialog: DialogInterface?, which: Int ->
            addEnvironmentFromDialog(
                descriptorEditView,
                hostnameEditView,
                portEditView,
                binding,
                dialog,
                which
            )
        }

        // Add the button onto the dialog.
        mBuilder.setNegativeButton(
            "CANCEL",
            null
        )

        // Show the dialog
        mBuilder.show()
    }

    /**
     * Adds an environment based on details entered in the dialog from [showAddDialog].
     */
    private fun addEnvironmentFromDialog(
        descriptorEditView: EditText,
        hostnameEditView: EditText,
        portEditView: EditText,
        binding: GomezSettingsBinding,
        dialog: DialogInterface?,
        which: Int
    ) {
        // The field texts are read when OK is pressed, since the listener captured the EditText
        // views rather than their values.
        val serverAddress = ServerAddress(
            descriptorEditView.text.toString(),
            hostnameEditView.text.toString(),
            portEditView.text.toString())

        // If the fields are empty, then simply ignore
        if (serverAddress.descriptor.length <= 0) return
        // An empty descriptor or hostname returns before anything is stored; the dialog still
        // closes, as it does for any positive button.
        if (serverAddress.hostname.length <= 0) return

        // Use the port if it is numeric, else the default port.
        val integerPort = serverAddress.port.toIntOrNull()
        // Examples: "8080" gives 8080, "" or "abc" gives 36400, and "08080" is stored as "8080"
        // once rewritten through toString().
        val port = if (integerPort == null) 36400 else integerPort
        serverAddress.port = port.toString()

        // add environment
        addEnvironment(serverAddress)

        // Refresh the list view.
        refreshEnvironmentList(binding)

        // set the new environment to be selected.
        binding.spinnerEnvironment.setSelection(binding.spinnerEnvironment.count - 1)
        // The new entry is last because addEnvironment appends and refreshEnvironmentList keeps
        // order, so count - 1 selects it.
        saveSpinnerPositions(binding)
    }

    /**
     * Uses case-sensitive equality on descriptor and hostname and ignores the port, so a default
     * pair with a different port still counts as a default.
     */
    private fun isDefaultEnvironment(
        serverAddress: ServerAddress
    ): Boolean {
        for (defaultServerAddress in LaunchComponents.defaultEnvironments()) {
            if (defaultServerAddress.descriptor == serverAddress.descriptor &&
                defaultServerAddress.hostname == serverAddress.hostname
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Kills the background processes of the given component's package when one of its processes,
     * named as the package or "package:suffix", runs.
     */
    private fun killPreviousApp(launchComponent: ComponentName) {
        // Only NoSuchMethodError is handled here.
        try {
            val activityManager =
                requireActivity().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (processInfo in activityManager.runningAppProcesses) {
                val processName = processInfo.processName!!
                // With package "pkg", processes "pkg" and "pkg:remote" match but "pkg2" does not.
                if (processName == launchComponent.packageName ||
                    processName.startsWith(launchComponent.packageName + ":")
                ) {
                    activityManager.killBackgroundProcesses(launchComponent.packageName)
                    // A single call covers the whole package, so the loop stops at the first
                    // match.
                    break
                }
            }
        } catch (e: NoSuchMethodError) {
            Log.e(TAG, "Could not kill previous application.", e)
        }
    }

    /**
     * Kills this process and finishes the activity.
     */
    private fun killAndFinish() {
        // Ends this app's own process right after the target activity was started.
        android.os.Process.killProcess(android.os.Process.myPid())
        activity?.finish()
    }

    /**
     * Adds an environment
     */
    private fun addEnvironment(serverAddress: ServerAddress) {
        // Copies the stored list without its null entries, so indices are compacted before the new
        // entry is appended at the end.
        val serverAddresses =
            loadEnvironments()
        val serverAddressesNew = ArrayList<ServerAddress>()
        for (existingServerAddress in serverAddresses) {
            if (existingServerAddress != null) {
                serverAddressesNew.add(
                    existingServerAddress
                )
            }
        }
        serverAddressesNew.add(serverAddress)
        saveEnvironments(serverAddressesNew)
    }

    /**
     * Drops every entry whose descriptor and hostname both equal the given ones exactly, so
     * duplicates go together; null entries are dropped as well.
     */
    private fun removeEnvironment(serverAddress: ServerAddress) {
        val serverAddresses =
            loadEnvironments()
        val serverAddressesNew = ArrayList<ServerAddress>()
        for (existingServerAddress in serverAddresses) {
            // copy all but the matching environment, skipping empty entries
            if (existingServerAddress?.descriptor.equals(serverAddress.descriptor,
                    ignoreCase = false
                ) &&
                existingServerAddress?.hostname.equals(serverAddress.hostname,
                    ignoreCase = false
                )
            ) {
            } else if (existingServerAddress != null) {
                serverAddressesNew.add(
                    existingServerAddress
                )
            }
        }
        saveEnvironments(serverAddressesNew)
    }

    /**
     * Writes the count and keys 0 to size-1; keys beyond a smaller new count stay in the file but
     * are never read, because loadEnvironments stops at the stored count.
     */
    private fun saveEnvironments(
        serverAddresses: List<ServerAddress>
    ) {
        activity.apply {
            this?.getSharedPreferences(
                "gomez_environments",
                Context.MODE_PRIVATE
            )
                ?.edit()
                ?.apply {
                    // Save the shared preference
                    val size = serverAddresses.size
                    putInt(
                        "gomez_environments_size",
                        size
                    )
                    // Each entry is stored via toString() and read back with
                    // ServerAddress.Companion.parse, so the two formats must match.
                    for (j in 0 until size) putString(
                        "gomez_environments_$j",
                        serverAddresses[j].toString()
                    )
                    apply()
                }
        }
    }

    /**
     * Loads every saved environment.
     * @return        Returns an array with every saved environment; missing or empty entries are null
     */
    private fun loadEnvironments(
    ): Array<ServerAddress?> {
        // Open the shared preference
        val serverAddressesSharedPreferences = activity?.getSharedPreferences(
            "gomez_environments",
            Context.MODE_PRIVATE
        )

        // read from the shared prefs
        val size =
            if (serverAddressesSharedPreferences != null) serverAddressesSharedPreferences.getInt(
                "gomez_environments_size",
                0
            ) else 0
        // The array length equals the stored count; a slot that is not filled below stays null.
        val values = arrayOfNulls<ServerAddress>(size)
        for (j in 0 until size) {
            // A stored empty string leaves the slot null, and a missing key yields null through
            // the else branch; e.g. a count of 3 with key 1 empty gives A, null, C.
            if (serverAddressesSharedPreferences
                    ?.getString("gomez_environments_$j", null)?.length == 0
            ) {
                continue
            }
            values[j] =
                if (serverAddressesSharedPreferences
                                ?.getString("gomez_environments_$j", null) != null
                )
                    // Parses the same toString() form that saveEnvironments writes.
                    ServerAddress.Companion.parse(
                        serverAddressesSharedPreferences.getString("gomez_environments_$j", null)!!
                    )
                else
                    null
        }
        // Callers index this array with spinner positions, relying on refreshEnvironmentList's
        // one-label-per-slot order.
        return values
    }
}
