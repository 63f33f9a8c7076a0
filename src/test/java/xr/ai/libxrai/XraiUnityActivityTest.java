package xr.ai.libxrai;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.KeyEvent;


import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XraiUnityActivityTest
{
	/** Records every proxy call by name, so a test can compare the sequence it saw. */
	static class RecordingProxy implements UnityAudioProxy
	{
		final List<String> calls = new ArrayList<>();

		public void ButtonDown() { calls.add("ButtonDown"); }
		public void ButtonUp() { calls.add("ButtonUp"); }
		public void Push(ByteBuffer buf) { calls.add("Push"); }
		public void SetSystemTheme(String json) { calls.add("SetSystemTheme " + json); }
		public void SetRootFontScale(float scale) { calls.add("SetRootFontScale " + scale); }
		public void SetOutputDevices(String json) { calls.add("SetOutputDevices " + json); }
		public void SetSourceDevices(String json) { calls.add("SetSourceDevices " + json); }
		public void SetAvcommDevices(String json) { calls.add("SetAvcommDevices " + json); }
		public void Log(int log_level, String message) { }
	}

	static Intent launcher()
	{
		android.content.Context context = RuntimeEnvironment.getApplication();
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}

	/** Starts the app as Android does, from the manifest's launcher entry. */
	static XraiUnityActivity launch()
	{
		return Robolectric.buildActivity(XraiUnityActivity.class, launcher()).setup().get();
	}

	@Test
	public void launcherStartsXraiUnityActivity()
	{
		assertEquals(XraiUnityActivity.class.getName(), launcher().getComponent().getClassName());
		assertEquals(false, launch().isFinishing());
	}

	@Test
	public void onlyKey289ReachesTheProxyAfterSetUnityProxy()
	{
		XraiUnityActivity activity = launch();
		RecordingProxy proxy = new RecordingProxy();
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, 289);
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, 289);
		activity.onKeyDown(289, down);
		activity.onKeyUp(289, up);
		activity.SetUnityProxy(proxy);
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		activity.onKeyDown(289, down);
		activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		activity.onKeyUp(289, up);
		assertEquals(List.of("ButtonDown", "ButtonUp"), proxy.calls);
	}
}
