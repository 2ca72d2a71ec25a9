/*
 * Inflates activity_main without a parent and looks up its bottom navigation view once, in the
 * constructor. Callers then read navView as a field and show getRoot() wherever the layout
 * belongs.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import za.co.selvevo.connect.launcher.R;

/** View binding of layout activity_main, as Android's view binding would generate it. */
public final class ActivityMainBinding {
    private final View rootView;
    public final BottomNavigationView navView;

    private ActivityMainBinding(View rootView) {
        this.rootView = rootView;
        this.navView = rootView.findViewById(R.id.nav_view);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // A null parent means the root comes back unattached, and no parent's layout params are
        // applied to it.
        return new ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false));
    }

    public View getRoot() {
        return rootView;
    }
}
