/*
 * Drives AndroidAudioBridge against Robolectric's audio shadows. setUp installs three input and
 * three output devices, a microphone that fills each read with one nonzero byte value, and a track
 * listener that keeps every played buffer. The bridge reports to a RecordingProxy, and tests check
 * its calls, log lines and pushed blocks, or read the bridge's package-private and private fields
 * directly. Pushes arrive asynchronously, so awaitPush polls the synchronized lists rather than
 * reading them once. tearDown pauses, stops and deletes whatever bridge a test made, in the order
 * the lifecycle accepts.
 */
package xr.ai.libxrai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Looper;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AndroidAudioBridgeTest
{
	/**
	 * Block size handed to the bridge; sound and silent judge a pushed block against this length.
	 */
	static final int BLOCK = 1024;

	XraiUnityActivity activity;
	AndroidAudioBridge bridge;
	AudioManager audioManager;
	ShadowAudioManager phone;
	Host.RecordingProxy proxy = new Host.RecordingProxy();
	/**
	 * Inputs and outputs come in pairs with the same type and name but separate ids. A name such
	 * as "wired headset" therefore picks wiredIn for the source and wiredOut for the output.
	 */
	AudioDeviceInfo mic = Host.device(1, AudioDeviceInfo.TYPE_BUILTIN_MIC, "mic", "bottom", true);
	AudioDeviceInfo speaker = Host.device(2, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "speaker", "", false);
	AudioDeviceInfo wiredIn = Host.device(3, AudioDeviceInfo.TYPE_WIRED_HEADSET, "jack", "", true);
	AudioDeviceInfo wiredOut = Host.device(4, AudioDeviceInfo.TYPE_WIRED_HEADSET, "jack", "", false);
	AudioDeviceInfo scoIn = Host.device(5, AudioDeviceInfo.TYPE_BLUETOOTH_SCO, "Buds", "00:11", true);
	AudioDeviceInfo scoOut = Host.device(6, AudioDeviceInfo.TYPE_BLUETOOTH_SCO, "Buds", "00:11", false);
	/**
	 * What the microphone gives per read: readSize bytes of one value, counting up from 1 and never
	 * 0, so each block is told apart from the next and from silence.
	 */
	int readSize = BLOCK;
	/**
	 * The value the next microphone read fills its bytes with.
	 */
	byte next = 1;
	/**
	 * Filled by the track listener as the bridge writes, and read by the test thread, so it is a
	 * synchronized list that is iterated only under its own lock.
	 */
	final List<byte[]> played = Collections.synchronizedList(new ArrayList<>());

	@Before
	public void setUp()
	{
		activity = Host.launch();
		audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		phone = shadowOf(audioManager);
		// The false argument adds each device without firing device callbacks.
		// deviceListsFollowAddAndRemove passes true when it wants the bridge to react.
		for (AudioDeviceInfo in : new AudioDeviceInfo[] {mic, wiredIn, scoIn})
			phone.addInputDevice(in, false);
		for (AudioDeviceInfo out : new AudioDeviceInfo[] {speaker, wiredOut, scoOut})
			phone.addOutputDevice(out, false);
		// Only the speaker and the SCO output are offered as communication devices;
		// builtInAvcommNeedsABuiltInCommunicationDevice narrows this to the SCO output alone.
		phone.setAvailableCommunicationDevices(Arrays.asList(speaker, scoOut));
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking)
			{
				// The 2 ms pause keeps the capture loop from spinning. An interrupted read reports
				// 0 bytes.
				try { Thread.sleep(2); } catch (InterruptedException e) { return 0; }
				// The requested size is ignored and readSize bytes are written, so setting
				// readSize below BLOCK produces short reads.
				for (int i = 0; i < readSize; i++)
					audioData[offset + i] = next;
				// After -1 the counter goes back to 1, skipping 0. That gives a cycle of 255
				// values: 1 to 127, then -128 to -1.
				next = (byte) (next == -1 ? 1 : next + 1);
				return readSize;
			}
		});
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
	}

	@After
	public void tearDown()
	{
		// Pause(true) succeeds only on a started bridge, so Stop is tried only then. Delete is
		// tried on any bridge and returns false when nothing was created.
		if (bridge != null && bridge.Pause(true))
			bridge.Stop();
		if (bridge != null)
			bridge.Delete();
		// Removes this test's microphone so the next test starts from its own setUp.
		ShadowAudioRecord.clearSource();
	}

	AndroidAudioBridge bridge()
	{
		bridge = new AndroidAudioBridge(activity, proxy, BLOCK);
		return bridge;
	}

	AndroidAudioBridge running()
	{
		bridge();
		// The && chain stops at the first refused step, so the assertion fails at whichever step
		// broke.
		assertTrue(bridge.Create() && bridge.CreateSource() && bridge.CreateOutput() && bridge.Start() && bridge.Pause(false));
		return bridge;
	}

	byte[] awaitPush(java.util.function.Predicate<byte[]> wanted) throws InterruptedException
	{
		// 500 tries of 10 ms each allow about 5 seconds before giving up.
		for (int tries = 0; tries < 500; tries++)
		{
			// Iterates under the list's lock so a push arriving mid-scan cannot break the loop.
			// Blocks are tested oldest first.
			synchronized (proxy.pushes)
			{
				for (byte[] block : proxy.pushes)
					if (wanted.test(block))
						return block;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no such block pushed");
	}

	static boolean sound(byte[] block)
	{
		// Accepts a full-length read of one nonzero value. A 600-byte read padded with zeros
		// fails, because its last byte is 0.
		return block[0] != 0 && block[BLOCK - 1] == block[0];
	}

	static boolean silent(byte[] block)
	{
		return Arrays.equals(new byte[BLOCK], block);
	}

	void sco(int state)
	{
		// Limiting the broadcast to the app's package reaches the bridge's receiver. Idling the
		// main looper makes that receiver run before the assertions.
		activity.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
				.putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state).setPackage(activity.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void setupSendsThemeFontScaleAndDeviceLists()
	{
		bridge();
		// The theme and then the font scale are the constructor's last two calls, after the three
		// device lists.
		assertEquals("SetSystemTheme light", proxy.calls.get(proxy.calls.size() - 2));
		assertEquals("SetRootFontScale 1.0", proxy.calls.get(proxy.calls.size() - 1));
		assertTrue(proxy.last("SetSourceDevices").contains("\"prettyName\":\"built-in microphone bottom\""));
		assertTrue(proxy.last("SetOutputDevices").contains("\"prettyName\":\"Buds Bluetooth SCO\""));
		assertTrue(proxy.last("SetAvcommDevices").contains("\"type\":\"built-in speaker\""));
	}

	@Test
	public void themeAnswersDarkLightOrFail()
	{
		bridge();
		Configuration configuration = activity.getResources().getConfiguration();
		String[] answers = new String[3];
		int[] modes = {Configuration.UI_MODE_NIGHT_YES, Configuration.UI_MODE_NIGHT_NO, Configuration.UI_MODE_NIGHT_UNDEFINED};
		for (int i = 0; i < 3; i++)
		{
			// Changes only the night bits of the live configuration; GetSystemTheme reads the mode
			// again on each call.
			configuration.uiMode = (configuration.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | modes[i];
			answers[i] = bridge.GetSystemTheme();
		}
		assertArrayEquals(new String[] {"dark", "light", "fail"}, answers);
	}

	@Test
	public void deviceListsFollowAddAndRemove()
	{
		bridge();
		assertEquals(3, bridge._sourceDevices.size());
		assertEquals("built-in speaker", bridge.GetBuiltInAvcomm());
		AudioDeviceInfo usb = Host.device(7, AudioDeviceInfo.TYPE_USB_HEADSET, "Dongle", "", true);
		AudioDeviceInfo hdmi = Host.device(8, AudioDeviceInfo.TYPE_HDMI, "TV", "", false);
		phone.addInputDevice(usb, true);
		phone.addOutputDevice(hdmi, true);
		String sources = proxy.last("SetSourceDevices");
		// The exact prefix fixes the field order of each JSON device record.
		assertTrue(sources.contains("{\"id\":7,\"prettyName\":\"Dongle USB headset\",\"productName\":\"Dongle\",\"type\":\"USB headset\",\"address\":\"\",\"isSource\":true,\"isSink\":false,"));
		assertEquals(sources, bridge.getSourceDevices());
		// The HDMI output was added with callbacks on, yet it does not appear in the output list.
		assertFalse(proxy.last("SetOutputDevices").contains("HDMI"));
		phone.removeInputDevice(wiredIn, true);
		assertFalse(proxy.last("SetSourceDevices").contains("\"id\":3,"));
		// The count stays at three: mic and SCO remain, and USB replaces the wired input.
		assertEquals(3, bridge._sourceDevices.size());
		assertEquals(bridge.dumpDevices(bridge._outputDevices), proxy.last("SetOutputDevices"));
	}

	@Test
	public void pipelinePushesAndPlaysCapturedBlocks() throws Exception
	{
		running();
		// A pushed block is also played, so the captured sound loops from the microphone to the
		// track.
		byte[] pushed = awaitPush(AndroidAudioBridgeTest::sound);
		assertEquals(BLOCK, pushed.length);
		boolean heard = false;
		synchronized (played)
		{
			for (byte[] block : played)
				heard |= Arrays.equals(block, pushed);
		}
		assertTrue(heard);
		assertTrue(bridge.Pause(true));
		// Once paused, the bridge keeps pushing blocks, now all zeros.
		awaitPush(AndroidAudioBridgeTest::silent);
		assertTrue(bridge.Stop() && bridge.Delete());
		assertNull(bridge._source);
	}

	@Test
	public void lifecycleCallsOutOfOrderAreRefused()
	{
		bridge();
		// Nothing runs before Create. After Create, Start needs a source, Stop needs a pause, and
		// Delete needs a stop; each step is refused a second time.
		assertFalse(bridge.Start());
		assertFalse(bridge.CreateSource());
		assertFalse(bridge.Pause(false));
		assertFalse(bridge.Delete());
		assertTrue(bridge.Create());
		assertFalse(bridge.Create());
		assertTrue(bridge.CreateSource() && bridge.Start());
		assertFalse(bridge.CreateSource());
		assertTrue(bridge.Pause(false));
		assertFalse(bridge.Stop());
		assertTrue(bridge.Pause(true));
		assertFalse(bridge.Delete());
		assertTrue(bridge.Stop());
		assertFalse(bridge.Stop());
		assertTrue(bridge.Delete());
	}

	@Test
	public void startWithOnlyAnOutputWaitsForTheSource() throws Exception
	{
		bridge();
		assertTrue(bridge.Create() && bridge.CreateOutput() && bridge.Start() && bridge.Pause(false));
		Thread.sleep(100);
		// A source created after Start is picked up by the running pipeline without another Start.
		assertTrue(bridge.CreateSource());
		awaitPush(AndroidAudioBridgeTest::sound);
	}

	@Test
	public void shortReadsArePaddedWithZeros() throws Exception
	{
		readSize = 600;
		running();
		// Uses b[0] != 0 instead of sound, because a padded block ends in zero.
		byte[] block = awaitPush(b -> b[0] != 0);
		assertEquals(block[0], block[599]);
		// 1024 - 600 = 424 bytes of zero padding fill the rest of the block.
		assertArrayEquals(new byte[BLOCK - 600], Arrays.copyOfRange(block, 600, BLOCK));
	}

	@Test
	public void chosenDevicesAreAppliedToTheStreams()
	{
		running();
		// "wired headset" matches by type name; "Buds Bluetooth SCO" matches the device's
		// prettyName.
		assertTrue(bridge.SetSourceDevice("wired headset"));
		assertTrue(bridge.SetOutputDevice("wired headset"));
		assertTrue(bridge.SetAvcommDevice("Buds Bluetooth SCO"));
		assertSame(wiredIn, bridge._source.getPreferredDevice());
		assertSame(wiredOut, bridge._outputDevice);
		assertEquals(scoOut, audioManager.getCommunicationDevice());
		// Built-in choices switch back to the mic, the speaker and the speaker as communication
		// device.
		assertTrue(bridge.SetBuiltInDevices() && bridge.SetBuiltInAvcomm());
		assertSame(mic, bridge._source.getPreferredDevice());
		assertSame(speaker, bridge._outputDevice);
		assertEquals(speaker, audioManager.getCommunicationDevice());
		bridge.ClearSourceDevice();
		bridge.ClearOutputDevice();
		bridge.ClearAvcommDevice();
		// Each Clear call leaves no preferred device, no output device and no communication
		// device.
		assertNull(bridge._source.getPreferredDevice());
		assertNull(bridge._outputDevice);
		assertNull(audioManager.getCommunicationDevice());
	}

	@Test
	public void unknownDeviceNamesFailWithALogLine()
	{
		running();
		assertFalse(bridge.SetSourceDevice("nothing"));
		assertFalse(bridge.SetOutputDevice("nothing"));
		assertFalse(bridge.SetAvcommDevice("nothing"));
		// Each failure is logged at level 3 with the rejected name in brackets.
		assertTrue(proxy.logs.containsAll(List.of("3 SetSourceDevice failure (nothing)",
				"3 SetOutputDevice failure (nothing)", "3 SetAvcommDevice failure (nothing)")));
		// A failed choice leaves no stored preference behind.
		assertNull(bridge._sourceDevicePref);
	}

	@Test
	public void builtInAvcommNeedsABuiltInCommunicationDevice()
	{
		phone.setAvailableCommunicationDevices(List.of(scoOut));
		running();
		assertFalse(bridge.SetBuiltInAvcomm());
		assertTrue(bridge.SetAvcommDevice("Buds Bluetooth SCO"));
		// Even with SCO chosen, SetBuiltInAvcomm fails and leaves the SCO device in place.
		assertFalse(bridge.SetBuiltInAvcomm());
		assertEquals(scoOut, audioManager.getCommunicationDevice());
	}

	@Test
	public void scoDeviceWaitsForTheScoConnection()
	{
		running();
		assertTrue(bridge.SetOutputDevice("Buds Bluetooth SCO"));
		assertTrue(bridge.SetSourceDevice("Buds Bluetooth SCO"));
		// An SCO choice is recorded but not applied until the connection broadcast; _sentSco shows
		// the request went out.
		assertNull(bridge._outputDevice);
		assertNull(bridge._sourceDevice);
		assertEquals(true, ReflectionHelpers.getField(bridge, "_sentSco"));
		sco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
		assertSame(scoOut, bridge._outputDevice);
		assertSame(scoIn, bridge._source.getPreferredDevice());
		sco(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
		// A disconnect clears _haveSco but keeps _sentSco. Stop clears _sentSco and Start sends
		// the request again.
		assertEquals(false, ReflectionHelpers.getField(bridge, "_haveSco"));
		assertEquals(true, ReflectionHelpers.getField(bridge, "_sentSco"));
		assertTrue(bridge.Pause(true) && bridge.Stop());
		assertEquals(false, ReflectionHelpers.getField(bridge, "_sentSco"));
		assertTrue(bridge.Start());
		assertEquals(true, ReflectionHelpers.getField(bridge, "_sentSco"));
	}

	@Test
	public void settingChangesRebuildThePipelineAndKeepThePause() throws Exception
	{
		running();
		AudioRecord before = bridge._source;
		// Each setter rebuilds the pipeline, which a new AudioRecord instance shows.
		bridge.EnableNoiseCancel(false);
		assertEquals("off", phone.getParameter("noise_suppression"));
		bridge.SetAudioAttributes("USAGE_ASSISTANCE");
		// The string "USAGE_ASSISTANCE" is expected to give the platform usage USAGE_ASSISTANT.
		assertEquals(AudioAttributes.USAGE_ASSISTANT, bridge._output.getAudioAttributes().getUsage());
		bridge.SetAudioSource("VOICE_RECOGNITION");
		assertEquals(android.media.MediaRecorder.AudioSource.VOICE_RECOGNITION, bridge._source.getAudioSource());
		bridge.EnableModeComm(false);
		assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
		assertNotSame(before, bridge._source);
		proxy.pushes.clear();
		// After the rebuilds the pipeline still pushes sound, so the running state survived.
		awaitPush(AndroidAudioBridgeTest::sound);
		assertTrue(bridge.Pause(true));
		// A rebuild while paused stays paused, so the first block pushed afterwards is silent.
		bridge.EnableZoomMic(true);
		proxy.pushes.clear();
		assertArrayEquals(new byte[BLOCK], awaitPush(block -> true));
	}

	@Test
	public void screenWakeSetsAndClearsKeepScreenOn()
	{
		bridge();
		bridge.AcquireScreenWake();
		// The flag is tested bitwise because other window flags share the same field.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		bridge.ReleaseScreenWake();
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}
