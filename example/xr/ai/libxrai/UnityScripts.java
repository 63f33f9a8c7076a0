/*
 * The example: plays the part of the Unity app's C# scripts, which are not here. It starts the
 * app from its manifest's launcher entry under Robolectric (which plays the phone), hands in a
 * proxy that prints every call it receives, and calls the library the way the scripts do.
 * Run with: mvn -q test-compile exec:exec@example
 */
package xr.ai.libxrai;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnityScripts
{
	static class PrintingProxy implements UnityAudioProxy
	{
		public void ButtonDown() { System.out.println("  proxy ButtonDown"); }
		public void ButtonUp() { System.out.println("  proxy ButtonUp"); }
		public void Push(ByteBuffer buf) { System.out.println("  proxy Push " + buf.remaining() + " bytes"); }
		public void SetSystemTheme(String json) { System.out.println("  proxy SetSystemTheme " + json); }
		public void SetRootFontScale(float scale) { System.out.println("  proxy SetRootFontScale " + scale); }
		public void SetOutputDevices(String json) { System.out.println("  proxy SetOutputDevices " + json); }
		public void SetSourceDevices(String json) { System.out.println("  proxy SetSourceDevices " + json); }
		public void SetAvcommDevices(String json) { System.out.println("  proxy SetAvcommDevices " + json); }
		public void Log(int log_level, String message) { System.out.println("  proxy Log " + log_level + " " + message); }
	}

	@Test
	public void run()
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		XraiUnityActivity activity = Robolectric.buildActivity(XraiUnityActivity.class, launcher).setup().get();
		System.out.println("started " + activity.getClass().getName() + " from " + launcher);

		PrintingProxy proxy = new PrintingProxy();
		activity.SetUnityProxy(proxy);
		for (int key : new int[] {289, KeyEvent.KEYCODE_VOLUME_UP})
		{
			System.out.println("key " + key + " down, up:");
			activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
			activity.onKeyUp(key, new KeyEvent(KeyEvent.ACTION_UP, key));
		}
	}
}
