/*
 * Runs WiFiUtility under Robolectric against the WifiManager of a launched XraiUnityActivity. The
 * shadow stages scan results and refusals, and it reads back what was added and enabled. A refusal
 * staged within a test stays set for each later call in that test, so the order of steps matters.
 */
package xr.ai.libxrai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Pair;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.WifiScanResultBuilder;

@RunWith(RobolectricTestRunner.class)
public class WiFiUtilityTest
{
	XraiUnityActivity activity;
	WifiManager wifi;
	ShadowWifiManager phone;
	/**
	 * JUnit creates a new test instance for each test method, so no WiFiUtility is shared between
	 * tests.
	 */
	WiFiUtility utility = new WiFiUtility();

	@Before
	public void setUp()
	{
		activity = Host.launch();
		wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		phone = shadowOf(wifi);
	}

	@Test
	public void scanReconnectAndEnable()
	{
		phone.setScanResults(List.of());
		// No scan results give an empty string. Two results give each SSID in scan order, without
		// quotes, each ending in a newline.
		assertEquals("", utility.scanForNetworks(activity));
		phone.setScanResults(List.of(new WifiScanResultBuilder().setSsid("\"home\"").build(),
				new WifiScanResultBuilder().setSsid("\"cafe\"").build()));
		assertEquals("home\ncafe\n", utility.scanForNetworks(activity));
		wifi.setWifiEnabled(false);
		assertTrue(utility.enableWifi(activity));
		assertTrue(wifi.isWifiEnabled());
		assertEquals(wifi.reconnect(), utility.reconnect(activity));
	}

	@Test
	public void connectAddsTheNetworkAndSwitchesToIt()
	{
		// This runs on a fresh shadow, so its network is the first configured one. It must be
		// stored with a quoted SSID and key and then enabled.
		assertEquals(0, utility.connectToNetwork("home", "secret12", activity));
		WifiConfiguration added = wifi.getConfiguredNetworks().get(0);
		assertEquals("\"home\"", added.SSID);
		assertEquals("\"secret12\"", added.preSharedKey);
		assertEquals(Pair.create(added.networkId, true), phone.getLastEnabledNetwork());
		assertTrue(utility.addNetworkSuggestion("home", "secret12", activity));
		phone.setAddNetworkPrivilegedResult(new WifiManager.AddNetworkResult(WifiManager.AddNetworkResult.STATUS_SUCCESS, 42));
		// The privileged path enables the network id from the staged result, 42, not the earlier
		// one.
		assertEquals(0, utility.connectToNetworkPrivileged("home", "secret12", activity));
		assertEquals(Pair.create(42, true), phone.getLastEnabledNetwork());
	}

	@Test
	public void refusedNetworksGiveTheirCodes()
	{
		assertEquals(0, utility.connectBestEffort("home", "secret12", activity));
		phone.setAddNetworkFailure();
		assertEquals(17, utility.connectToNetwork("home", "secret12", activity));
		// connectBestEffort reports the refused add as 17000. Once the suggestion is refused too,
		// it reports 1017000.
		assertEquals(17000, utility.connectBestEffort("home", "secret12", activity));
		phone.setAddNetworkSuggestionsResult(WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_DUPLICATE);
		assertFalse(utility.addNetworkSuggestion("home", "secret12", activity));
		assertEquals(1017000, utility.connectBestEffort("home", "secret12", activity));
	}

	@Test
	public void privilegedConnectPassesAFailureThroughWithoutSwitching()
	{
		phone.setAddNetworkPrivilegedResult(new WifiManager.AddNetworkResult(WifiManager.AddNetworkResult.STATUS_ADD_WIFI_CONFIG_FAILURE, -1));
		assertEquals(WifiManager.AddNetworkResult.STATUS_ADD_WIFI_CONFIG_FAILURE,
				utility.connectToNetworkPrivileged("home", "secret12", activity));
		// A failed privileged add returns its own status code and enables no network.
		assertNull(phone.getLastEnabledNetwork());
	}
}
