/*
 * A Unity player activity that forwards presses of key code 289 to the UnityAudioProxy as
 * ButtonDown and ButtonUp once SetUnityProxy has been called. Until then, and for every other key,
 * nothing is forwarded. Both handlers always call super afterward, so Unity's normal key handling
 * still runs for that key as well.
 */
package xr.ai.libxrai;

import android.os.Bundle;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayerActivity;

public class XraiUnityActivity extends UnityPlayerActivity
{
	private static final int LEION_HEY_ARM_BUTTON = 289;
	private UnityAudioProxy _unityProxy;

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == LEION_HEY_ARM_BUTTON && null!=_unityProxy) {
			_unityProxy.ButtonDown();
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == LEION_HEY_ARM_BUTTON && null!=_unityProxy) {
			_unityProxy.ButtonUp();
		}
		return super.onKeyUp(keyCode, event);
	}

	public void SetUnityProxy(UnityAudioProxy unityProxy) {
		_unityProxy = unityProxy;
	}
}
