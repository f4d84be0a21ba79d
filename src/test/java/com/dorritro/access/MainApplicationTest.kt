package com.dorritro.access

import com.dorritro.access.host.HostReactContext
import com.dorritro.access.host.createModules
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app starts, and its ReactNativeHost's packages create every module, as React Native does. */
@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
    @Test
    fun theAppStartsAndEveryPackageCreatesItsModules() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        // signed out, the start leaves the GraphQL client for the first call after sign-in
        assertNull(MainApplication::class.java.getDeclaredField("apolloClient").apply { isAccessible = true }.get(app))

        val modules = createModules(app, HostReactContext(app))
        for (name in listOf("WidgetModule", "TalleVo", "BeaconPlusSdk", "Spaceship", "ChirpReaderSdk")) {
            assertTrue("$name in ${modules.keys}", name in modules)
        }
    }
}
