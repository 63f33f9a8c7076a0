/*
 * The example: plays the part of the Unity app's C# scripts, which are not here. It starts the
 * app from its manifest's launcher entry under Robolectric (which plays the phone), hands in a
 * proxy that prints every call it receives, and calls the library the way the scripts do.
 * Run with: mvn -q test-compile exec:exec@example
 */
package xr.ai.libxrai;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.providers.contacts.ContactsProvider;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.WifiScanResultBuilder;

/**
 * Runs as one Robolectric test so the activity, system services and shadows exist. Each step
 * prints what it did, and the proxy and listeners print what came back, so the output reads as a
 * transcript in call order.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityScripts
{
	/**
	 * Turns every proxy callback into one indented line, so callbacks appear under the call that
	 * caused them.
	 */
	static class PrintingProxy implements UnityAudioProxy
	{
		public void ButtonDown() { System.out.println("  proxy ButtonDown"); }
		public void ButtonUp() { System.out.println("  proxy ButtonUp"); }
		/**
		 * buf.array() is the whole backing array, not just the bytes between position and limit,
		 * so its full length is what is printed.
		 */
		public void Push(ByteBuffer buf) { System.out.println("  proxy Push " + bytes(buf.array())); }
		public void SetSystemTheme(String json) { System.out.println("  proxy SetSystemTheme " + json); }
		public void SetRootFontScale(float scale) { System.out.println("  proxy SetRootFontScale " + scale); }
		public void SetOutputDevices(String json) { System.out.println("  proxy SetOutputDevices " + json); }
		public void SetSourceDevices(String json) { System.out.println("  proxy SetSourceDevices " + json); }
		public void SetAvcommDevices(String json) { System.out.println("  proxy SetAvcommDevices " + json); }
		public void Log(int log_level, String message) { System.out.println("  proxy Log " + log_level + " " + message); }
	}

	/** The first bytes of a block, and its length. */
	static String bytes(byte[] block)
	{
		StringBuilder out = new StringBuilder(block.length + " bytes:");
		// Reads the first eight bytes, so the block must hold at least eight. A block whose
		// samples ramp 0, 16, 32, 48 low byte first prints its length, then " 00 00 10 00 20 00 30
		// 00 ...".
		for (int i = 0; i < 8; i++)
			out.append(String.format(" %02x", block[i]));
		return out + " ...";
	}

	static void printRouting(AndroidAudioBridge bridge)
	{
		// Reads the bridge's package-private state: the source stream's preferred device and the
		// output device it holds. This shows what the bridge applied, not what was asked for.
		System.out.println("  applied: source " + AudioDeviceInfoConverter.prettyName(bridge._source.getPreferredDevice())
				+ ", output " + AudioDeviceInfoConverter.prettyName(bridge._outputDevice));
	}

	@Test
	public void run() throws Exception
	{
		// The intent comes from the manifest's launcher entry, so the activity starts the way the
		// home screen would start it.
		Intent launcher = Host.launcher();
		XraiUnityActivity activity = Robolectric.buildActivity(XraiUnityActivity.class, launcher).setup().get();
		System.out.println("started " + activity.getClass().getName() + " from " + launcher);

		PrintingProxy proxy = new PrintingProxy();
		// Setting the proxy first means any ButtonDown or ButtonUp the activity sends for the keys
		// below prints under that key's line.
		activity.SetUnityProxy(proxy);
		// Sends a down and then an up for key code 289 and for volume-up, so the printout shows
		// which of them reach the proxy.
		for (int key : new int[] {289, KeyEvent.KEYCODE_VOLUME_UP})
		{
			System.out.println("key " + key + " down, up:");
			activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
			activity.onKeyUp(key, new KeyEvent(KeyEvent.ACTION_UP, key));
		}

		// The phone's audio devices, and a microphone that gives a 16-bit ramp in real time.
		AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// The shadow installs the devices the phone reports. The false argument adds each device
		// without firing callbacks, since no bridge exists yet.
		ShadowAudioManager phone = shadowOf(audioManager);
		// The speaker and the earbuds are kept in variables because they also become the only
		// communication devices below. Ids 1 to 6 keep each device apart in the JSON lists.
		AudioDeviceInfo speaker = Host.device(2, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "speaker", "", false);
		AudioDeviceInfo buds = Host.device(6, AudioDeviceInfo.TYPE_BLUETOOTH_SCO, "Buds", "00:11:22:33:44:55", false);
		phone.addInputDevice(Host.device(1, AudioDeviceInfo.TYPE_BUILTIN_MIC, "mic", "bottom", true), false);
		phone.addInputDevice(Host.device(3, AudioDeviceInfo.TYPE_WIRED_HEADSET, "jack", "", true), false);
		phone.addInputDevice(Host.device(5, AudioDeviceInfo.TYPE_BLUETOOTH_SCO, "Buds", "00:11:22:33:44:55", true), false);
		phone.addOutputDevice(speaker, false);
		phone.addOutputDevice(Host.device(4, AudioDeviceInfo.TYPE_WIRED_HEADSET, "jack", "", false), false);
		phone.addOutputDevice(buds, false);
		phone.setAvailableCommunicationDevices(Arrays.asList(speaker, buds));
		// A one-element array lets the lambda below advance the ramp across calls, which a local
		// short could not do.
		short[] sample = {0};
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking)
			{
				// Sleeps size/32 ms, pacing reads like a live microphone at 32 bytes per
				// millisecond: a 1024-byte read takes 32 ms. An interrupt ends the read with 0
				// bytes.
				try { Thread.sleep(size / 32); } catch (InterruptedException e) { return 0; }
				// Each sample is 16 above the last and is written low byte first. The short wraps
				// from 32752 to -32768 and comes back to 0 every 4096 samples.
				for (int i = 0; i < size; i += 2, sample[0] += 16)
				{
					audioData[offset + i] = (byte) sample[0];
					audioData[offset + i + 1] = (byte) (sample[0] >> 8);
				}
				// Always reports the full requested size, so the bridge sees no short reads here.
				return size;
			}
		});
		// Prints each buffer written to an AudioTrack, so "track played" lines can be matched with
		// the "proxy Push" lines that carry the same bytes.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> System.out.println("  track played " + bytes(data)));

		System.out.println("new AndroidAudioBridge(activity, proxy, 1024):");
		// Per AndroidAudioBridgeTest, the constructor already sends the three device lists, then
		// the theme and font scale, so those proxy lines print here. 1024 is the block size of
		// each push.
		AndroidAudioBridge bridge = new AndroidAudioBridge(activity, proxy, 1024);
		System.out.println("GetBuiltInAvcomm: " + bridge.GetBuiltInAvcomm());
		System.out.println("Create, CreateSource, CreateOutput, Start, Pause(false):");
		// The && chain stops at the first step that returns false. A single false therefore means
		// the later steps never ran.
		System.out.println("  -> " + (bridge.Create() && bridge.CreateSource() && bridge.CreateOutput() && bridge.Start() && bridge.Pause(false)));
		// Gives the paced microphone time for about three 32 ms reads, so a few push and play
		// lines appear before routing changes.
		Thread.sleep(100);
		System.out.println("SetSourceDevice/SetOutputDevice(\"wired headset\"): " + bridge.SetSourceDevice("wired headset") + " " + bridge.SetOutputDevice("wired headset"));
		printRouting(bridge);
		// An unmatched name returns false. Per AndroidAudioBridgeTest it also logs a level-3
		// failure line through the proxy.
		System.out.println("SetOutputDevice(\"nowhere\"): " + bridge.SetOutputDevice("nowhere"));
		// Choosing the SCO device is accepted but held back until SCO audio is reported connected,
		// so the routing line that follows does not show Buds as the output yet.
		System.out.println("SetOutputDevice(\"Buds Bluetooth SCO\"): " + bridge.SetOutputDevice("Buds Bluetooth SCO"));
		printRouting(bridge);
		System.out.println("SCO connected broadcast:");
		// The broadcast is limited to the app's package, and the main looper is idled afterwards,
		// so the bridge's receiver has run before routing is printed again.
		activity.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
				.putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED).setPackage(activity.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		printRouting(bridge);
		System.out.println("SetAvcommDevice(\"Buds Bluetooth SCO\"): " + bridge.SetAvcommDevice("Buds Bluetooth SCO")
				+ ", communication device: " + audioManager.getCommunicationDevice().getProductName());
		System.out.println("EnableNoiseCancel(false):");
		bridge.EnableNoiseCancel(false);
		// AndroidAudioBridgeTest expects this parameter to read "off" after
		// EnableNoiseCancel(false).
		System.out.println("  noise_suppression=" + phone.getParameter("noise_suppression"));
		// Such a setting rebuilds the pipeline, and this pause lets the rebuilt one push a few
		// blocks before continuing.
		Thread.sleep(100);
		bridge.AcquireScreenWake();
		System.out.println("AcquireScreenWake: keep screen on " + ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0));
		bridge.ReleaseScreenWake();
		System.out.println("ReleaseScreenWake: keep screen on " + ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0));
		// While paused, the bridge keeps pushing zero-filled blocks, so the 70 ms wait shows about
		// two silent pushes at 32 ms each.
		System.out.println("Pause(true): " + bridge.Pause(true));
		Thread.sleep(70);
		// Stop is accepted only when paused and Delete only when stopped, which is why Pause(true)
		// comes first.
		System.out.println("Stop, Delete: " + bridge.Stop() + " " + bridge.Delete());
		// Clears the ramp source, so later AudioRecord reads in this run no longer use it.
		ShadowAudioRecord.clearSource();

		// The phone's contacts store, with three contacts.
		ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		// The provider must be registered under the contacts authority before any insert; without
		// it LoadAllContacts returns "[]". Bob has no email and Cy no phone, which shows how
		// missing fields come back.
		Host.addContact(activity.getContentResolver(), "Ann Lee", "+1 555 0100", "ann@example.org");
		Host.addContact(activity.getContentResolver(), "Bob Marsh", "+1 555 0101", null);
		Host.addContact(activity.getContentResolver(), "Cy Young", null, "cy@example.org");
		System.out.println("LoadAllContacts: " + new UnityContactAdapter(activity).LoadAllContacts());
		contacts.shutdown();

		// The phone's Wi-Fi, with two networks in range.
		WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		ShadowWifiManager wifiPhone = shadowOf(wifiManager);
		// SSIDs are given in quotes, as the platform reports them, while the utility's calls below
		// take bare names such as "home".
		wifiPhone.setScanResults(Arrays.asList(new WifiScanResultBuilder().setSsid("\"home\"").build(),
				new WifiScanResultBuilder().setSsid("\"cafe\"").build()));
		WiFiUtility wifi = new WiFiUtility();
		// Escapes the newlines so the multi-line scan list prints on one line.
		System.out.println("scanForNetworks: " + wifi.scanForNetworks(activity).replace("\n", "\\n"));
		System.out.println("enableWifi: " + wifi.enableWifi(activity) + ", reconnect: " + wifi.reconnect(activity));
		// The first configured network is the one connectToNetwork added. Its SSID and the last
		// enabled network id show what reached the Wi-Fi manager.
		System.out.println("connectToNetwork(home): " + wifi.connectToNetwork("home", "secret12", activity)
				+ ", added SSID " + wifiManager.getConfiguredNetworks().get(0).SSID + ", enabled " + wifiPhone.getLastEnabledNetwork());
		System.out.println("addNetworkSuggestion(cafe): " + wifi.addNetworkSuggestion("cafe", "latte123", activity));
		// Called before connectBestEffort so that call's result shows the path taken when adding
		// the network is refused.
		wifiPhone.setAddNetworkFailure();
		System.out.println("connectBestEffort(cafe), network refused: " + wifi.connectBestEffort("cafe", "latte123", activity));
		// Hands back network id 7 from the privileged add, so the enabled id printed next can be
		// compared with it.
		wifiPhone.setAddNetworkPrivilegedResult(new WifiManager.AddNetworkResult(WifiManager.AddNetworkResult.STATUS_SUCCESS, 7));
		System.out.println("connectToNetworkPrivileged(cafe): " + wifi.connectToNetworkPrivileged("cafe", "latte123", activity)
				+ ", enabled " + wifiPhone.getLastEnabledNetwork());

		ChromeView chrome = new ChromeView(activity);
		// Opens two URLs with a dismiss between them, showing that openUrl still works after
		// dismiss.
		for (String url : new String[] {"https://example.org/help", "https://example.org/terms"})
		{
			chrome.openUrl(url);
			// Nothing is displayed; the shadow only records the started intent. The session extra
			// is what marks it as a Custom Tab rather than a plain view intent.
			Intent tab = shadowOf(activity).getNextStartedActivity();
			System.out.println("openUrl(" + url + "): started " + tab.getAction() + " " + tab.getData()
					+ (tab.hasExtra("android.support.customtabs.extra.SESSION") ? " as a Custom Tab" : ""));
			chrome.dismiss();
			System.out.println("dismiss");
		}

		// The store's catalogue (the billing stand-in never takes payment).
		BillingClient.putProduct(new ProductDetails("pro", "Pro", Arrays.asList(
				new ProductDetails.SubscriptionOfferDetails("pro-0", "pro-0-offer", new ProductDetails.PricingPhases(
						Arrays.asList(new ProductDetails.PricingPhase("$1.99")))),
				new ProductDetails.SubscriptionOfferDetails("PRO-1", "pro-1-offer", new ProductDetails.PricingPhases(
						Arrays.asList(new ProductDetails.PricingPhase("$19.99")))))));
		// Products must be in the catalogue before the adapter is built, since it looks them up
		// then. "gold" is left out on purpose, to show the missing-product log.
		BillingClient.putProduct(new ProductDetails("basic", "Basic", Arrays.asList(
				new ProductDetails.SubscriptionOfferDetails("basic-0", "basic-0-offer", new ProductDetails.PricingPhases(
						Arrays.asList(new ProductDetails.PricingPhase("$4.99")))))));
		SubscriptionAdapterCallbacks callbacks = new SubscriptionAdapterCallbacks() {
			public void onPurchasesAcknowledged(String purchaseToken, String packageName) { System.out.println("  callbacks onPurchasesAcknowledged " + purchaseToken + " " + packageName); }
			public void onPurchasesUpdated() { System.out.println("  callbacks onPurchasesUpdated"); }
			public void log(String message) { System.out.println("  callbacks log " + message); }
			public void checkSubscriptions(String purchaseToken) { System.out.println("  callbacks checkSubscriptions " + purchaseToken); }
		};
		System.out.println("new UnitySubscriptionAdapter(pro, basic, gold):");
		UnitySubscriptionAdapter subscriptions = new UnitySubscriptionAdapter(activity, callbacks, new String[] {"pro", "basic", "gold"});
		// UnitySubscriptionAdapterTest expects pro priced from its "PRO-1" offer and basic from
		// its first offer, which gives $19.99 and $4.99 here. "gold" gets no summary.
		for (UnitySubscriptionAdapter.ProductSummary summary : subscriptions.getProductSummaries())
			System.out.println("  summary " + summary.getId() + " | " + summary.getName() + " | " + summary.getPrice());
		System.out.println("LaunchBillingFlow(pro):");
		// For "pro" the flow comes back user-cancelled and is logged through the callbacks. For
		// "gold" nothing is called.
		subscriptions.LaunchBillingFlow("pro");
		System.out.println("LaunchBillingFlow(gold):");
		subscriptions.LaunchBillingFlow("gold");
		System.out.println("QueryPurchases:");
		// QueryPurchases alone triggers no callback; the history result arrives through
		// onPurchaseHistoryResponse.
		subscriptions.QueryPurchases();
	}
}
