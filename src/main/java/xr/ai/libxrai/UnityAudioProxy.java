/*
 * Bridge through which Java code passes button events, raw audio buffers, JSON-encoded settings
 * and device lists, and log lines to the Unity side. XraiUnityActivity calls ButtonDown and
 * ButtonUp on it.
 */
package xr.ai.libxrai;

import java.nio.ByteBuffer;

public interface UnityAudioProxy {
    public void ButtonDown();
    public void ButtonUp();
    public void Push(ByteBuffer buf);
    public void SetSystemTheme(String json);
    public void SetRootFontScale(float scale);
    public void SetOutputDevices(String json);
    public void SetSourceDevices(String json);
    public void SetAvcommDevices(String json);
    public void Log(int log_level, String message);
}
