/*
 * Checks under Robolectric that the launcher intent targets XraiUnityActivity, which starts
 * without finishing. Key 289 presses reach the proxy only after SetUnityProxy, and other keys
 * never do.
 */
package xr.ai.libxrai;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XraiUnityActivityTest
{
	@Test
	public void launcherStartsXraiUnityActivity()
	{
		assertEquals(XraiUnityActivity.class.getName(), Host.launcher().getComponent().getClassName());
		assertEquals(false, Host.launch().isFinishing());
	}

	@Test
	public void onlyKey289ReachesTheProxyAfterSetUnityProxy()
	{
		XraiUnityActivity activity = Host.launch();
		Host.RecordingProxy proxy = new Host.RecordingProxy();
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, 289);
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, 289);
		// Key 289 events sent before any proxy is set must not throw, and they are never recorded.
		activity.onKeyDown(289, down);
		activity.onKeyUp(289, up);
		activity.SetUnityProxy(proxy);
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		activity.onKeyDown(289, down);
		activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		activity.onKeyUp(289, up);
		// Volume-up events are interleaved, yet only one down and one up are recorded.
		assertEquals(List.of("ButtonDown", "ButtonUp"), proxy.calls);
	}
}
