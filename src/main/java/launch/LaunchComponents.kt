/*
 * Maps each skin label to the activity that launches that skin, looked up by label or by spinner
 * position. It also supplies the two environments used when none are stored.
 */
package launch

import android.content.ComponentName

import za.co.selvevo.connect.launcher.ServerAddress

/**
 * The skin apps that the settings screens launch, in the order of R.array.spinner_skin_values, and
 * the environments stored when a screen has none.
 */
object LaunchComponents {
    /**
     * linkedMapOf keeps insertion order, so position 0 is Blue and position 1 is Green.
     */
    private val launchComponents = linkedMapOf(
        "Blue" to ComponentName("za.co.selvevo.connect.blue", "za.co.selvevo.connect.blue.MainActivity"),
        "Green" to ComponentName("za.co.selvevo.connect.green", "za.co.selvevo.connect.green.MainActivity")
    )

    /**
     * getValue throws NoSuchElementException for an unknown label, and elementAt throws for an
     * out-of-range position.
     */
    fun launchComponentFor(label: String): ComponentName = launchComponents.getValue(label)

    fun launchComponentAt(position: Int): ComponentName = launchComponents.values.elementAt(position)

    fun defaultEnvironments(): List<ServerAddress> = listOf(
        ServerAddress("PRODUCTION public", "public.example", "36400"),
        ServerAddress("PRODUCTION internal", "internal.example", "36400")
    )
}
