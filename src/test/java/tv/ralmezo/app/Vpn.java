/*
 * Clears VpnManager's static instance by reflection, so the next VpnManager.get builds a fresh
 * manager.
 */
package tv.ralmezo.app;

import java.lang.reflect.Field;

import tv.ralmezo.app.vpn.VpnManager;

/** Test help for the VPN. */
final class Vpn {
    private Vpn() {}

    /** VpnManager is one per process; Robolectric keeps it between tests, so each test starts a new one. */
    static void reset() throws ReflectiveOperationException {
        Field instance = VpnManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
