/*
 * Lets the user choose an installed launch skin and a server environment, keeps the environment
 * list and the choices in SharedPreferences, and starts the chosen package's activity pointed at
 * that host. The view is built in a fixed order: listeners are wired, the environment spinner is
 * filled from storage (seeding defaults when nothing is stored), then the skin spinner is filled
 * and the saved selections are restored. Two preference files hold the shared state:
 * "fester_environments" stores the list as a size key plus indexed strings, and "fester_spinners"
 * stores both spinner positions and the checkbox. Adding or removing an environment rewrites the
 * list, rebuilds the spinner, moves the selection and saves the positions, while launching stops
 * the target package, starts it and then ends this process.
 */
package za.co.selvevo.connect.launcher

import android.app.ActivityManager
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Process
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast

import androidx.fragment.app.Fragment

import launch.LaunchComponents

import databinding.FesterSettingsBinding

class FesterSettingsEdit : Fragment() {

    companion object {
        val TAG: String = FesterSettingsEdit::class.java.simpleName
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val binding: FesterSettingsBinding = FesterSettingsBinding.inflate(inflater, container, false)
        val view = binding.root
        setupListeners(binding)
        refreshEnvironments(binding)
        // Must follow refreshEnvironments, because the saved environment index is checked against
        // the item count of the adapter that call sets.
        restoreSpinnerPositions(binding)
        return view
    }

    fun setupListeners(binding: FesterSettingsBinding) {
        // The stored position indexes the filtered list of installed skins, not the full resource
        // array.
        binding.spinnerSkinFester.setOnItemSelectedListener(object : OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Every selection change is saved at once; nothing is saved when activity is null.
                val sharedPref = activity?.getSharedPreferences("fester_spinners", Context.MODE_PRIVATE)
                if (sharedPref != null) {
                    with (sharedPref.edit()) {
                        putInt("spinner_skin", position)
                        apply()
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        })
        binding.spinnerEnvironment.setOnItemSelectedListener(object : OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val sharedPref = activity?.getSharedPreferences("fester_spinners", Context.MODE_PRIVATE)
                if (sharedPref != null) {
                    with (sharedPref.edit()) {
                        putInt("spinner_environment", position)
                        apply()
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        })
        // A checkbox click stores only the checkbox value, leaving the spinner positions as they
        // are.
        binding.checkboxResponseTime.setOnClickListener { onSaveResponseTimeClick(this, binding, it) }
        binding.addButton.setOnClickListener { showAddEnvironmentDialog(this, binding, it) }
        binding.removeButton.setOnClickListener { onRemoveEnvironmentClick(binding, this, it) }
        binding.launchButton.setOnClickListener { onLaunchClick(binding, this, it) }
    }

    private fun onSaveResponseTimeClick(instance: FesterSettingsEdit, binding: FesterSettingsBinding, view: View) {
        val sharedPref = activity?.getSharedPreferences("fester_spinners", Context.MODE_PRIVATE)
        if (sharedPref != null) {
            with (sharedPref.edit()) {
                putBoolean("checkbox_response_time", binding.checkboxResponseTime.isChecked)
                apply()
            }
        }
    }

    private fun showAddEnvironmentDialog(instance: FesterSettingsEdit, binding: FesterSettingsBinding, view: View) {
        val inflater = requireActivity().layoutInflater
        // Inflated without a parent because the dialog supplies its own container once setView is
        // applied.
        val layoutDialogView = inflater.inflate(R.layout.fester_add, null)
        val dialogBuilder = AlertDialog.Builder(context)
        dialogBuilder.setView(layoutDialogView)
        val hostnameEditView = layoutDialogView.findViewById<EditText>(R.id.edittext_hostname)
        val portEditView = layoutDialogView.findViewById<EditText>(R.id.edittext_port)
        val descriptorEditView = layoutDialogView.findViewById<EditText>(R.id.edittext_descriptor)
        // The edit views are read only when OK is pressed, so the values are the ones typed at
        // that moment.
        dialogBuilder.setPositiveButton("OK") { dialog, which ->
            onAddEnvironmentConfirmed(descriptorEditView, hostnameEditView, portEditView, instance, binding, dialog, which)
        }
        dialogBuilder.setNegativeButton("CANCEL", null)
        dialogBuilder.show()
    }

    private fun onAddEnvironmentConfirmed(
            descriptorEditView: EditText, hostnameEditView: EditText, portEditView: EditText, instance: FesterSettingsEdit,
            binding: FesterSettingsBinding, dialog: DialogInterface, which: Int
    ) {
        // Input without a descriptor or hostname is ignored without any message, and the dialog
        // still closes.
        val serverAddress = ServerAddress(descriptorEditView.text.toString(), hostnameEditView.text.toString(), portEditView.text.toString())
        if (serverAddress.descriptor.isNotEmpty() && serverAddress.hostname.isNotEmpty()) {
            // An unparsable port falls back to 36400
            val port = serverAddress.port.toIntOrNull() ?: 36400
            serverAddress.port = port.toString()
            instance.addEnvironment(serverAddress)
            instance.refreshEnvironments(binding)
            // The new entry was appended last, so the last item of the adapter rebuilt by
            // refreshEnvironments is selected.
            binding.spinnerEnvironment.setSelection(binding.spinnerEnvironment.count - 1)
            instance.saveSpinnerPositions(binding)
        }
    }

    private fun onRemoveEnvironmentClick(binding: FesterSettingsBinding, instance: FesterSettingsEdit, view: View) {
        val selectedIndex = binding.spinnerEnvironment.selectedItemPosition
        // Entries that match a default by descriptor and hostname are never removed, and null
        // slots are skipped too.
        val serverAddress = instance.loadEnvironments()[selectedIndex]
        if (serverAddress != null && !instance.isDefaultEnvironment(serverAddress)) {
            Log.d(TAG, "removing environment")
            instance.removeEnvironment(serverAddress)
            instance.refreshEnvironments(binding)
            // The selection moves to the item before the removed one, e.g. removing position 3
            // selects position 2.
            binding.spinnerEnvironment.setSelection(selectedIndex - 1)
            instance.saveSpinnerPositions(binding)
        } else {
            Log.d(TAG, "is default environment, don't remove")
        }
    }

    private fun onLaunchClick(binding: FesterSettingsBinding, instance: FesterSettingsEdit, view: View) {
        // The skin is looked up by the text shown in the spinner.
        val launchComponent = LaunchComponents.launchComponentFor(binding.spinnerSkinFester.selectedItem.toString())
        val serverAddress = instance.loadEnvironments()[binding.spinnerEnvironment.selectedItemPosition]
        val environmentHost = "${serverAddress?.hostname}:${serverAddress?.port}"
        Log.d(TAG, "Fester environmentHost: $environmentHost")
        Log.d(TAG, "Fester launchComponent: $launchComponent")
        // Any running process of the target package is asked to stop before the new start is
        // requested.
        instance.killPreviousApplication(launchComponent)

        // re-launch with selected skin and environment
        try {
            val intent = Intent()
            intent.component = launchComponent
            intent.action = Intent.ACTION_MAIN
            intent.putExtra(Intent.EXTRA_TEXT, environmentHost)
            // Passes the checkbox state along with the host.
            intent.putExtra("android.intent.extra.y6aHfsM2HyrED", binding.checkboxResponseTime.isChecked)
            // FLAG_ACTIVITY_CLEAR_TASK takes effect only together with FLAG_ACTIVITY_NEW_TASK and
            // clears the target's existing task before starting it.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            // Reached only when startActivity did not throw; on failure this process keeps running
            // and a toast is shown instead.
            instance.killAppAndFinish()
        } catch (e: Exception) {
            Log.e(TAG, "Could not launch application.", e)
            Toast.makeText(activity, "Could not launch application.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Null slots from storage are dropped and the new entry is appended at the end, even when an
     * identical entry already exists.
     */
    fun addEnvironment(serverAddress: ServerAddress) {
        val environments = loadEnvironments()
        val environmentsList = ArrayList<ServerAddress>()
        for (environment in environments)
            environment?.let { environmentsList.add(it) }
        environmentsList.add(serverAddress)
        saveEnvironments(environmentsList)
    }

    /**
     * Matches on descriptor and hostname only, so a default host stored with a different port
     * still counts as a default.
     */
    fun isDefaultEnvironment(serverAddress: ServerAddress): Boolean {
        for (defaultEnvironment in LaunchComponents.defaultEnvironments())
            if (defaultEnvironment.descriptor == serverAddress.descriptor && defaultEnvironment.hostname == serverAddress.hostname)
                return true
        return false
    }

    /**
     * Ends this app's own process, then asks the hosting activity to finish.
     */
    fun killAppAndFinish() {
        Process.killProcess(Process.myPid())
        activity?.finish()
    }

    /**
     * One process named exactly after the package or with a ":" suffix (e.g. "pkg" or "pkg:sync")
     * is enough to kill the whole package's background processes. Only NoSuchMethodError is caught
     * and logged, and any other exception reaches the caller.
     */
    fun killPreviousApplication(launchComponent: ComponentName): Unit {
        try {
            val activityManager = requireActivity().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (runningAppProcess in activityManager.runningAppProcesses) {
                val processName = runningAppProcess.processName
                if (processName == launchComponent.packageName || processName.startsWith(launchComponent.packageName + ":")) {
                    activityManager.killBackgroundProcesses(launchComponent.packageName)
                    break
                }
            }
        } catch (e: NoSuchMethodError) {
            Log.e(TAG, "Could not kill previous application.", e)
        }
    }

    fun restoreSpinnerPositions(binding: FesterSettingsBinding) {
        val sharedPref = activity?.getSharedPreferences("fester_spinners", Context.MODE_PRIVATE)
        // The skin adapter is built here, and its count bounds the stored skin index.
        val skinCount = populateSkinSpinner(binding.spinnerSkinFester)
        var skinToSelect = 0
        if (sharedPref != null) { skinToSelect = sharedPref.getInt("spinner_skin", 0) }
        // A stored index beyond the installed skins falls back to the first one, e.g. saved 3 with
        // two skins installed selects 0.
        if (skinToSelect >= skinCount) { skinToSelect = 0 }
        binding.spinnerSkinFester.setSelection(skinToSelect)
        // Without an activity, both positions default to 0 and the checkbox to unchecked.
        var environmentToSelect = if (sharedPref != null) sharedPref.getInt("spinner_environment", 0) else 0
        // The same holds for a saved environment index once entries are dropped or removed.
        if (environmentToSelect >= binding.spinnerEnvironment.count) { environmentToSelect = 0 }
        binding.spinnerEnvironment.setSelection(environmentToSelect)
        binding.checkboxResponseTime.setChecked(if (sharedPref != null) sharedPref.getBoolean("checkbox_response_time", false) else false)
        Log.d(TAG, "Skin selected ${binding.spinnerSkinFester.selectedItemPosition}, Env selected ${binding.spinnerEnvironment.selectedItemPosition}, Checkbox selected ${binding.checkboxResponseTime.isChecked}")
    }

    /**
     * The array is sized by the stored count; slots whose string is missing or empty stay null, so
     * every caller must handle null entries. Without an activity the result is an empty array.
     */
    fun loadEnvironments(): Array<ServerAddress?> {
        val sharedPref = activity?.getSharedPreferences("fester_environments", Context.MODE_PRIVATE)
        val numEnvironments = if (sharedPref != null) sharedPref.getInt("fester_environments_size", 0) else 0
        val serverAddresses = arrayOfNulls<ServerAddress>(numEnvironments)
        for (i in 0 until numEnvironments) {
            val servers = sharedPref?.getString("fester_environments_" + i, null)
            if (servers == null || servers.isEmpty()) continue
            val server = sharedPref?.getString("fester_environments_" + i, null)
            serverAddresses[i] = if (server != null) ServerAddress.Companion.parse(server) else null
        }
        return serverAddresses
    }

    fun refreshEnvironments(binding: FesterSettingsBinding) {
        val environments = loadEnvironments()
        // An empty store is seeded with the default environments, and the method calls itself
        // again to load and show them.
        if (environments.size == 0) {
            saveEnvironments(LaunchComponents.defaultEnvironments())
            refreshEnvironments(binding)
        } else {
            val environmentItems = ArrayList<String>()
            val validEnvironments = ArrayList<ServerAddress>()
            // Set when any filtered staging entry is found, so storage is rewritten only when
            // something was dropped.
            var requiresSave = false
            for (environment in environments) {
                val descriptor = environment?.descriptor ?: ""
                val hostname = environment?.hostname.orEmpty()
                val port = environment?.port ?: ""
                // The built-in staging entries are dropped and the stored list is rewritten without them
                when {
                    (descriptor.equals("STAGING public", ignoreCase = true) && hostname.equals("public-env.example", ignoreCase = true))
                            || (descriptor.equals("STAGING internal", ignoreCase = true) && hostname.equals("internal-env.example", ignoreCase = true)) -> {
                        requiresSave = true
                    }
                    else -> {
                        environmentItems.add("$descriptor ($hostname:$port)")
                        environment?.let { validEnvironments.add(it) }
                    }
                }
            }
            // Only non-null entries reach validEnvironments, so the rewrite also drops null slots.
            if (requiresSave) saveEnvironments(validEnvironments)
            binding.spinnerEnvironment.adapter = ArrayAdapter(requireActivity().applicationContext, android.R.layout.simple_spinner_dropdown_item, environmentItems)
        }
    }

    /**
     * Each name in the skin resource array is paired by index with
     * LaunchComponents.launchComponentAt, and getPackageInfo throws when that package is not
     * installed, so only installed skins are listed, in array order. When the activity is gone,
     * packageManager is null, no check runs and every name is added. Returns the number of names
     * listed.
     */
    fun populateSkinSpinner(spinnerSkin: Spinner): Int {
        val packageManager = activity?.packageManager
        val components = resources.getStringArray(R.array.spinner_skin_values)
        val names = ArrayList<String>()
        for ((i, name) in components.withIndex()) {
            val component = LaunchComponents.launchComponentAt(i)
            try {
                packageManager?.getPackageInfo(component.packageName, 0)
                names.add(name)
            } catch (ex: Exception) {
                // not found
            }
        }
        spinnerSkin.adapter = ArrayAdapter(requireActivity().applicationContext, android.R.layout.simple_spinner_dropdown_item, names.toTypedArray())
        return names.size
    }

    fun removeEnvironment(serverAddress: ServerAddress) {
        val environments = loadEnvironments()
        var environmentsList = ArrayList<ServerAddress>()
        for (environment in environments)
            // An entry is kept when its descriptor or hostname differs, so every entry matching
            // both is removed, along with null slots.
            if (environment?.descriptor != serverAddress.descriptor
                    || environment?.hostname != serverAddress.hostname) environment?.let { environmentsList.add(it) }
        saveEnvironments(environmentsList)
    }

    /**
     * Writes the size and keys 0 to size-1 using each entry's toString. Keys left over from a
     * longer earlier list stay stored but are never read, because loadEnvironments stops at the
     * stored size. apply updates the in-memory preferences at once, so a following
     * loadEnvironments already sees the new list.
     */
    fun saveEnvironments(serverAddresses: List<ServerAddress>) {
        val sharedPref = activity?.getSharedPreferences("fester_environments", Context.MODE_PRIVATE)
        if (sharedPref != null) {
            with (sharedPref.edit()) {
                putInt("fester_environments_size", serverAddresses.size)
                for (i in serverAddresses.indices)
                    putString("fester_environments_" + i, serverAddresses[i].toString())
                apply()
            }
        }
    }

    /**
     * Writes all three values in one edit.
     */
    fun saveSpinnerPositions(binding: FesterSettingsBinding) {
        Log.d(TAG, "saveSpinnerPositions()")
        val sharedPref = activity?.getSharedPreferences("fester_spinners", Context.MODE_PRIVATE)
        if (sharedPref != null) {
            with (sharedPref.edit()) {
                putInt("spinner_skin", binding.spinnerSkinFester.selectedItemPosition)
                putInt("spinner_environment", binding.spinnerEnvironment.selectedItemPosition)
                putBoolean("checkbox_response_time", binding.checkboxResponseTime.isChecked)
                apply()
            }
        }
    }
}
