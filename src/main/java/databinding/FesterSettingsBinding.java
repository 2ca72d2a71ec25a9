/*
 * Inflates fester_settings and resolves its controls once, in the constructor, so the screen reads
 * them as final fields. getRoot returns the inflated root for the caller to display.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import za.co.selvevo.connect.launcher.R;

/** View binding of layout fester_settings, as Android's view binding would generate it. */
public final class FesterSettingsBinding {
    private final View rootView;
    public final Spinner spinnerSkinFester;
    public final Spinner spinnerEnvironment;
    public final CheckBox checkboxResponseTime;
    public final Button addButton;
    public final Button removeButton;
    public final Button launchButton;

    private FesterSettingsBinding(View rootView) {
        this.rootView = rootView;
        // findViewById returns null when the layout has no such id, and the field then stays null
        // for the life of the binding.
        this.spinnerSkinFester = rootView.findViewById(R.id.spinner_skin_fester);
        this.spinnerEnvironment = rootView.findViewById(R.id.spinner_environment);
        this.checkboxResponseTime = rootView.findViewById(R.id.checkbox_response_time);
        this.addButton = rootView.findViewById(R.id.add_button);
        this.removeButton = rootView.findViewById(R.id.remove_button);
        this.launchButton = rootView.findViewById(R.id.launch_button);
    }

    public static FesterSettingsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The inflater always gets attach false, so parent only supplies layout params. Attaching
        // happens below, so the same root is returned either way.
        View root = inflater.inflate(R.layout.fester_settings, parent, false);
        if (attachToParent) {
            // parent must be non-null whenever attachToParent is true, because addView is called
            // on it.
            parent.addView(root);
        }
        return new FesterSettingsBinding(root);
    }

    public View getRoot() {
        return rootView;
    }
}
