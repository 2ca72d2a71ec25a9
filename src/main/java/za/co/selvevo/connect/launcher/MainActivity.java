package za.co.selvevo.connect.launcher;

import android.os.Bundle;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import databinding.ActivityMainBinding;

import g3.r_2;

import h.c_2;

import i1.f0_2;

import java.util.Set;

import n1.d_2;
import n1.e_2;

import navigation.NavigateUpListenerAdapter;

import x2.l0_2;

public final class MainActivity extends c_2 {

    public ActivityMainBinding binding;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The binding is inflated before setContentView because the content view is the binding's
        // root.
        super.onCreate(savedInstanceState);
        ActivityMainBinding inflated = ActivityMainBinding.inflate(this.getLayoutInflater());
        r_2.d(inflated, "inflate(...)");
        this.binding = inflated;
        ActivityMainBinding current = this.binding;
        if (current == null) {
            r_2.n("binding");
            current = null;
        }

        this.setContentView(current.getRoot());
        current = this.binding;
        if (current == null) {
            r_2.n("binding");
            current = null;
        }

        BottomNavigationView navView = current.navView;
        r_2.d(navView, "navView");
        // This runs after setContentView, so the nav host fragment with this id is already part of
        // the inflated layout.
        f0_2 navController = i1.a_2.a(this, R.id.nav_host_fragment_activity_main);
        // Both bottom navigation destinations are top-level, so no up button is shown for them
        Set topLevelDestinations = l0_2.d(new Integer[]{R.id.navigation_gomez, R.id.navigation_fester});
        // AlwaysFalse returns FALSE on every call, so this fallback never reports up navigation as
        // handled.
        d_2 appBarConfiguration = new d_2.a_2(topLevelDestinations).c(null).b(new NavigateUpListenerAdapter(AlwaysFalse.INSTANCE)).a();
        n1.c_2.a(this, navController, appBarConfiguration);
        e_2.a(navView, navController);
    }
}
