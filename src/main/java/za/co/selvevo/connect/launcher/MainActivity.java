/*
 * Builds the main screen by inflating its view binding, showing the root view, and then connecting
 * the action bar and the bottom navigation bar to the navigation controller of the nav host
 * fragment in that layout. All setup happens in onCreate, and each step relies on the one before
 * it.
 */
package za.co.selvevo.connect.launcher;

import android.os.Bundle;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import databinding.ActivityMainBinding;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import java.util.Set;

import navigation.NavigateUpListenerAdapter;

import kotlin.collections.SetsKt;

public final class MainActivity extends AppCompatActivity {

    public ActivityMainBinding binding;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding is stored in a field so that its views, such as navView, stay reachable
        // after onCreate returns.
        this.binding = ActivityMainBinding.inflate(this.getLayoutInflater());
        this.setContentView(this.binding.getRoot());
        BottomNavigationView navView = this.binding.navView;
        // This lookup searches the activity's content view, so it only works after setContentView
        // has been called with a layout containing the nav host fragment.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment_activity_main);
        // Both bottom navigation destinations are top-level, so no up button is shown for them
        Set topLevelDestinations = SetsKt.setOf(new Integer[]{R.id.navigation_gomez, R.id.navigation_fester});
        // No drawer layout is attached. When the controller cannot navigate up, the fallback
        // listener returns false, so the up event is reported as unhandled.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(topLevelDestinations).setOpenableLayout(null).setFallbackOnNavigateUpListener(new NavigateUpListenerAdapter(AlwaysFalse.INSTANCE)).build();
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        // Selecting a bottom bar item navigates to the destination with the matching id, and the
        // selected item follows the current destination.
        NavigationUI.setupWithNavController(navView, navController);
    }
}
