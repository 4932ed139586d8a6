package app.belnevex.vault

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import stubs.keystore.AndroidKeyStoreStandIn

/** The App that Robolectric made from the manifest, with the device keystore stand-in installed. */
fun testApp(): App {
    AndroidKeyStoreStandIn.install()
    return ApplicationProvider.getApplicationContext()
}

/** A second App over the same files, as after the process was killed and started again. */
fun newApp(old: App): App {
    val fresh = App()
    ReflectionHelpers.callInstanceMethod<Unit>(fresh, "attach", ClassParameter.from(Context::class.java, old.baseContext))
    fresh.onCreate()
    return fresh
}
