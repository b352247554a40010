/*
 * Tests a connectivity broadcast receiver under Robolectric by setting the shadow
 * ConnectivityManager's active network and then checking what the receiver reports. The broadcast
 * test sends CONNECTIVITY_ACTION and drains the main looper, so the registered receiver runs
 * before each assertion on the listener calls it recorded. The second test calls the static wifi
 * and mobile checks directly after each change of the active network.
 */
package com.veltanex.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.veltanex.network.NetworkStateReceiver.NetworkType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.elmeria.GXPActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The receiver registered on GXPActivity with its connectivityFilter. */
@RunWith(RobolectricTestRunner.class)
public class NetworkStateReceiverTest {

    private GXPActivity activity;
    private ShadowConnectivityManager connectivity;
    /**
     * Holds every NetworkType the receiver passes to its listener, in arrival order, so a test can
     * compare the whole sequence at once.
     */
    private final List<NetworkType> heard = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(GXPActivity.class).setup().get();
        connectivity = shadowOf(activity.getApplicationContext().getSystemService(ConnectivityManager.class));
        NetworkStateReceiver receiver = new NetworkStateReceiver();
        // The method reference appends each reported type to heard; the receiver is registered
        // with the same filter GXPActivity uses.
        receiver.setConnectionListener(heard::add);
        activity.registerReceiver(receiver, NetworkStateReceiver.connectivityFilter);
    }

    private void network(int type) {
        // A negative type means no active network at all (null info); any other value becomes a
        // connected NetworkInfo of that type.
        connectivity.setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void broadcast(int type) {
        network(type);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // sendBroadcast only queues delivery on the main looper; idling runs it, so heard already
        // reflects this broadcast when the next assertion reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tellsTheListenerOnlyWhenTheConnectedStateFlips() {
        // Starting with no network changes nothing, so the listener is not called.
        broadcast(-1);
        assertTrue(heard.isEmpty());
        broadcast(ConnectivityManager.TYPE_WIFI);
        // Wifi to mobile keeps the device connected, so this second broadcast adds nothing and
        // heard still holds only WIFI.
        broadcast(ConnectivityManager.TYPE_MOBILE);
        assertEquals(Arrays.asList(NetworkType.WIFI), heard);
        // Losing the network reports NONE, and reconnecting on mobile then reports MOBILE, giving
        // three entries in all.
        broadcast(-1);
        broadcast(ConnectivityManager.TYPE_MOBILE);
        assertEquals(Arrays.asList(NetworkType.WIFI, NetworkType.NONE, NetworkType.MOBILE), heard);
    }

    @Test
    public void wifiAndMobileConnectedReadTheActiveNetwork() {
        // These checks read the active network when called, so no broadcast or looper idling is
        // needed between the changes.
        network(ConnectivityManager.TYPE_WIFI);
        assertTrue(NetworkStateReceiver.isWifiConnected(activity));
        assertFalse(NetworkStateReceiver.isMobileConnected(activity));
        network(ConnectivityManager.TYPE_MOBILE);
        assertFalse(NetworkStateReceiver.isWifiConnected(activity));
        assertTrue(NetworkStateReceiver.isMobileConnected(activity));
        network(-1);
        assertFalse(NetworkStateReceiver.isWifiConnected(activity));
        assertFalse(NetworkStateReceiver.isMobileConnected(activity));
    }
}
