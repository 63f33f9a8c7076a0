/*
 * Connects Android audio capture and playback to a Unity-side proxy. A worker thread records 16
 * kHz mono 16-bit PCM in fixed-size blocks, pushes each block to the proxy and plays the same
 * block back through an AudioTrack. Calls must follow the lifecycle Create, then
 * CreateSource/CreateOutput, then Start and Pause(false); teardown is Pause(true), Stop, Delete,
 * because each call's guard refuses to run out of order. Device routing works from preferences:
 * public setters record a preferred device, and checkDevices reconciles the communication device,
 * the source, the output and the Bluetooth SCO state. A device callback keeps the device sets
 * current and reports them to the proxy as JSON.
 */
package xr.ai.libxrai;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.MicrophoneDirection;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AndroidAudioBridge {

  private static boolean BluetoothConnected = false;
  private static boolean BluetoothConnecting = false;
  private static final String _tag = "";
  private static final int _sampling = 16000;  // sampling rate
  private static final int _cmasksrc = AudioFormat.CHANNEL_IN_MONO;  // source channel mask
  private static final int _cmaskout = AudioFormat.CHANNEL_OUT_MONO;  // output channel mask
  private static final int _encoding = AudioFormat.ENCODING_PCM_16BIT;  // audio sample encoding
  private Activity _activity;
  private AudioManager _audioManager;
  AudioRecord _source;
  AudioTrack _output;
  private UnityAudioProxy _unityProxy;
  /**
   * Placeholder only; Create replaces it with a power-of-two multiple of the block size from
   * safeBufferSize.
   */
  private int _sourceBufferSize = 2048;
  private int _outputBufferSize = 2048;
  /**
   * Bytes per read and per push. In this 16-bit mono format, 1024 bytes is 512 samples, which is
   * 32 ms at 16000 Hz. The constructor overwrites the value.
   */
  private int _blockSize = 1024;
  /**
   * Lifecycle flags tested by every public lifecycle call. _pause starts true, so Start runs the
   * loop but passes only silence until Pause(false).
   */
  private boolean _create;
  private volatile boolean _start;
  private volatile boolean _pause = true;
  /**
   * _sentSco records that startBluetoothSco was requested. _haveSco records that the SCO state
   * broadcast reported a connection. Source and output preferences that need SCO wait until
   * _haveSco is set.
   */
  private boolean _sentSco;
  private boolean _haveSco;
  private boolean _outputSco;
  /**
   * Automatic mute flags, ORed with the user flags by MuteSource() and MuteOutput(). checkDevices
   * clears the output one when routing is off the built-in speaker.
   */
  private boolean _muteOutputAuto;
  private boolean _muteSourceAuto;
  private boolean _muteOutput;
  private boolean _muteSource;
  /**
   * When true, Start switches the AudioManager to communication mode, and Stop restores normal
   * mode.
   */
  private boolean _enableModeComm = true;
  /**
   * These names are mapped to platform constants only when CreateSource/CreateOutput build the
   * streams, so changing them needs ResetAudio.
   */
  private String _audioSource = "MIC";
  private String _audioAttributes = "USAGE_VOICE_COMMUNICATION";
  private String _audioContentType = "CONTENT_TYPE_SPEECH";
  /**
   * The loop uses the direct _byteBuffer if it is non-null and otherwise falls back to the
   * _readBuffer array. Both are sized to _blockSize.
   */
  private ByteBuffer _byteBuffer;
  private byte[] _readBuffer;
  private Thread _runner;
  /**
   * Guards writes of _pause in Pause; resuming also calls notifyAll on it.
   */
  private Object _pauseLock = new Object();
  private boolean _enableNoiseCancel = true;
  private boolean _enableZoomMic = false;
  /**
   * Device lists kept by the device callback. Source and output sets change incrementally, while
   * the avcomm set is replaced from the system list each time.
   */
  Set<AudioDeviceInfo> _sourceDevices;
  Set<AudioDeviceInfo> _outputDevices;
  Set<AudioDeviceInfo> _avcommDevices;
  /**
   * Each group has three parts: the built-in device found by findSpecialDevices, the device
   * currently applied, and the device requested (Pref). A check method copies Pref into the
   * applied field once it can be applied.
   */
  AudioDeviceInfo _builtInAvcomm;
  AudioDeviceInfo _avcommDevice;
  AudioDeviceInfo _avcommDevicePref;
  AudioDeviceInfo _builtInSource;
  AudioDeviceInfo _sourceDevice;
  AudioDeviceInfo _sourceDevicePref;
  AudioDeviceInfo _builtInOutput;
  AudioDeviceInfo _outputDevice;
  AudioDeviceInfo _outputDevicePref;

  /**
   * The sets must exist before the callback is registered, because the platform reports the
   * already connected devices through onAudioDevicesAdded, which writes into them. The theme and
   * font scale are sent to the proxy once, at construction.
   */
  public AndroidAudioBridge(Activity activity, UnityAudioProxy unityProxy, int blockSize) {
    _activity = activity;
    _audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    _unityProxy = unityProxy;
    _blockSize = blockSize;
    _sourceDevices = new HashSet<AudioDeviceInfo>();
    _outputDevices = new HashSet<AudioDeviceInfo>();
    _avcommDevices = new HashSet<AudioDeviceInfo>();
    setupAudioDeviceChange();
    RegisterBluetoothReceiver();

    _unityProxy.SetSystemTheme(GetSystemTheme());
    _unityProxy.SetRootFontScale(GetRootFontScale());
  }

  /**
   * Effective source mute: true if either the user flag or the automatic flag is set.
   */
  private boolean MuteSource() {
    return _muteSource || _muteSourceAuto;
  }

  private boolean MuteOutput() {
    return _muteOutput || _muteOutputAuto;
  }

  /**
   * Sets only the user flag, so an automatic mute still holds after unmuting here.
   */
  private void MuteSource(boolean muted) {
    _muteSource = muted;
  }

  private void MuteOutput(boolean muted) {
    _muteOutput = muted;
  }

  /**
   * SCO is needed if any applied or preferred source or output device is SCO. The avcomm devices
   * are not considered.
   */
  private boolean needSco() {
    return AudioDeviceInfoConverter.isSco(_sourceDevice) || AudioDeviceInfoConverter.isSco(_outputDevice) ||
        AudioDeviceInfoConverter.isSco(_sourceDevicePref) ||
        AudioDeviceInfoConverter.isSco(_outputDevicePref);
  }

  private boolean sentSco() {
    return _sentSco;
  }

  /**
   * Only records whether a start was requested; it does not trigger a recheck.
   */
  private void sentSco(boolean value) {
    if (_sentSco == value)
      return;
    _sentSco = value;
  }

  private boolean haveSco() {
    return _haveSco;
  }

  /**
   * A change re-runs checkDevices, so a SCO source or output deferred while the link was down is
   * applied as soon as it connects.
   */
  private void haveSco(boolean value) {
    if (_haveSco == value)
      return;
    _haveSco = value;
    checkDevices();
  }

  private void setupAudioDeviceChange() {
    AudioDeviceCallback callback = new AudioDeviceCallback() {
      @Override
      public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
        // The communication device list is fetched fresh from the system, while added sources and
        // sinks are merged into the existing sets. Built-in devices are then searched again, and
        // the three lists are pushed to the proxy.
        List<AudioDeviceInfo> devices = sysGetAvCommDevices();
        _avcommDevices.clear();
        _avcommDevices.addAll(devices);
        // Kind 1 keeps sources and kind 2 keeps sinks; devices the converter does not support are
        // dropped from both.
        _sourceDevices.addAll(makeDeviceSet(addedDevices, 1));
        _outputDevices.addAll(makeDeviceSet(addedDevices, 2));

        findSpecialDevices();

        _unityProxy.SetAvcommDevices(getAvcommDevices());
        _unityProxy.SetSourceDevices(getSourceDevices());
        _unityProxy.SetOutputDevices(getOutputDevices());

        _unityProxy.Log(1,"DevicesAdded avcommDevices " + getAvcommDevices());
        _unityProxy.Log(1,"DevicesAdded sourceDevices " + getSourceDevices());
        _unityProxy.Log(1,"DevicesAdded outputDevices " + getOutputDevices());
      }

      @Override
      public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
        // Removed devices are subtracted from the source and output sets; the built-in and applied
        // device fields are left as they were.
        List<AudioDeviceInfo> devices = sysGetAvCommDevices();
        _avcommDevices.clear();
        _avcommDevices.addAll(devices);
        Set<AudioDeviceInfo> source = makeDeviceSet(removedDevices, 1);
        Set<AudioDeviceInfo> output = makeDeviceSet(removedDevices, 2);

        if (source.contains(_sourceDevice)) {

        }

        if (output.contains(_outputDevice)) {

        }

        _sourceDevices.removeAll(source);
        _outputDevices.removeAll(output);

        _unityProxy.SetAvcommDevices(getAvcommDevices());
        _unityProxy.SetSourceDevices(getSourceDevices());
        _unityProxy.SetOutputDevices(getOutputDevices());

        _unityProxy.Log(1,"DevicesRemoved avcommDevices " + getAvcommDevices());
        _unityProxy.Log(1,"DevicesRemoved sourceDevices " + getSourceDevices());
        _unityProxy.Log(1,"DevicesRemoved outputDevices " + getOutputDevices());
      }
    };

    // With a null handler the callbacks run on the main looper's thread, not on the audio loop
    // thread.
    _audioManager.registerAudioDeviceCallback(callback, null);
  }

  /**
   * Before API 31 the list is always empty, so the avcomm set stays empty and no built-in avcomm
   * device is found.
   */
  public List<AudioDeviceInfo> sysGetAvCommDevices() {
    if (android.os.Build.VERSION.SDK_INT >= 31)
      return _audioManager.getAvailableCommunicationDevices();
    else
      return new ArrayList<AudioDeviceInfo>();
  }

  /**
   * Only the night-mode bits of uiMode are compared. UI_MODE_NIGHT_UNDEFINED and any other value
   * both reach the "fail" return, because the default label falls through to it.
   */
  public String GetSystemTheme() {
    _unityProxy.Log(0, "GetSystemTheme");
    int nightModeFlags = _activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    switch (nightModeFlags) {
      case Configuration.UI_MODE_NIGHT_YES: return "dark";
      case Configuration.UI_MODE_NIGHT_NO: return "light";
      default:
      case Configuration.UI_MODE_NIGHT_UNDEFINED: return "fail";
    }
  }

  public float GetRootFontScale() {
    _unityProxy.Log(0, "GetRootFontScale");
    return _activity.getResources().getConfiguration().fontScale;
  }

  /**
   * Each getter serialises its set through dumpDevices for the proxy and logs at the lowest level.
   */
  public String getAvcommDevices() {
    _unityProxy.Log(0, "getAvcommDevices");
    return dumpDevices(_avcommDevices);
  }

  public String getSourceDevices() {
    _unityProxy.Log(0, "getSourceDevices");
    return dumpDevices(_sourceDevices);
  }

  public String getOutputDevices() {
    _unityProxy.Log(0, "getOutputDevices");
    return dumpDevices(_outputDevices);
  }

  /**
   * Builds a JSON array by joining each device's converter output, putting a comma only before
   * every element after the first. Two devices give "[a,b]" and an empty set gives "[]". The array
   * and list overloads below work the same way.
   */
  public String dumpDevices(Set<AudioDeviceInfo> devices) {
    _unityProxy.Log(0, "dumpDevices Set");
    StringBuilder out = new StringBuilder();
    boolean sep = false;
    out.append("[");
    for (AudioDeviceInfo device : devices) {
      if (sep)
        out.append(",");
      else
        sep = true;
      out.append(AudioDeviceInfoConverter.toJson(device));
    }
    out.append("]");
    return out.toString();
  }

  public String dumpDevices(AudioDeviceInfo[] devices) {
    _unityProxy.Log(0, "dumpDevices Array");
    StringBuilder out = new StringBuilder();
    boolean sep = false;
    out.append("[");
    for (AudioDeviceInfo device : devices) {
      if (sep)
        out.append(",");
      else
        sep = true;
      out.append(AudioDeviceInfoConverter.toJson(device));
    }
    out.append("]");
    return out.toString();
  }

  public String dumpDevices(List<AudioDeviceInfo> devices) {
    _unityProxy.Log(0, "dumpDevices List");
    StringBuilder out = new StringBuilder();
    boolean sep = false;
    out.append("[");
    for (AudioDeviceInfo device : devices) {
      if (sep)
        out.append(",");
      else
        sep = true;
      out.append(AudioDeviceInfoConverter.toJson(device));
    }
    out.append("]");
    return out.toString();
  }

  /**
   * SCO is requested or released first, because checkSource and checkOutput defer SCO devices
   * until haveSco is set. Then avcomm, source and output preferences are applied in that order.
   */
  private void checkDevices() {
    _unityProxy.Log(0, "checkDevices");
    if (needSco() && !sentSco()) {
      _audioManager.startBluetoothSco();
      sentSco(true);
    } else if (!needSco() && sentSco()) {
      _audioManager.stopBluetoothSco();
      sentSco(false);
    }

    checkAvcomm();
    checkSource();
    checkOutput();

    // Example: avcomm is a headset and the output is unset, so both inner tests pass and the
    // automatic output mute is cleared. If avcomm is the non-null built-in speaker, the mute flag
    // is left unchanged.
    if (_avcommDevice != _builtInAvcomm || _avcommDevice == null) {
      if (_outputDevice != _builtInOutput || _outputDevice == null) {
        _muteOutputAuto = false;
      }
    }
  }

  /**
   * Devices are compared by reference, so this returns at once when the preference is already
   * applied. Below API 31 the preference is never applied, and every call logs and then returns.
   */
  private void checkAvcomm() {
    if (_avcommDevice == _avcommDevicePref)
      return;
    _unityProxy.Log(0, "checkAvcomm");
    if (android.os.Build.VERSION.SDK_INT < 31)
      return;
    // A null preference clears the system communication device. Either way, the applied field then
    // matches the preference.
    if (_avcommDevicePref != null) {
      _audioManager.setCommunicationDevice(_avcommDevicePref);
      _avcommDevice = _avcommDevicePref;
    } else {
      _audioManager.clearCommunicationDevice();
      _avcommDevice = _avcommDevicePref;
    }
  }

  /**
   * The preference stays pending while the source does not exist or while it is SCO and the link
   * is down. CreateSource calls checkDevices after building, and Stop nulls _sourceDevice, so a
   * pending or reset preference is applied later.
   */
  private void checkSource() {
    if (_sourceDevice == _sourceDevicePref)
      return;
    _unityProxy.Log(0, "checkSource");
    if (haveSco() || !AudioDeviceInfoConverter.isSco(_sourceDevicePref)) {
      if (_source != null) {
        _source.setPreferredDevice(_sourceDevicePref);
        _sourceDevice = _sourceDevicePref;
      }
    }
  }

  /**
   * Same deferral rules as checkSource, applied to the AudioTrack.
   */
  private void checkOutput() {
    if (_outputDevice == _outputDevicePref)
      return;
    _unityProxy.Log(0, "checkOuput");
    if (haveSco() || !AudioDeviceInfoConverter.isSco(_outputDevicePref)) {
      if (_output != null) {
        _output.setPreferredDevice(_outputDevicePref);
        _outputDevice = _outputDevicePref;
      }
    }
  }

  /**
   * The && short-circuits, so the output is not changed when no built-in source was found.
   */
  public boolean SetBuiltInDevices() {
    _unityProxy.Log(0, "SetBuildInDevices");
    return SetBuiltInSource() && SetBuiltInOutput();
  }

  public String GetBuiltInAvcomm() {
    return AudioDeviceInfoConverter.prettyName(_builtInAvcomm);
  }

  public boolean SetBuiltInAvcomm() {
    if (_builtInAvcomm == null)
      return false;
    _unityProxy.Log(0, "SetBuildInAvcomm");
    return SetAvcommDevice(_builtInAvcomm);
  }

  public boolean SetBuiltInSource() {
    if (_builtInSource == null)
      return false;
    _unityProxy.Log(0, "SetBuildInSource");
    return SetSourceDevice(_builtInSource);
  }

  public boolean SetBuiltInOutput() {
    if (_builtInOutput == null)
      return false;
    _unityProxy.Log(0, "SetBuildInOutput");
    return SetOutputDevice(_builtInOutput);
  }

  /**
   * A null preference clears the communication device in checkAvcomm. For the streams,
   * setPreferredDevice(null) returns them to default routing.
   */
  public void ClearAvcommDevice() {
    _unityProxy.Log(0, "ClearAvcommDevice");
    SetAvcommDevice((AudioDeviceInfo)null);
  }

  public void ClearSourceDevice() {
    _unityProxy.Log(0, "ClearSourceDevice");
    SetSourceDevice((AudioDeviceInfo)null);
  }

  public void ClearOutputDevice() {
    _unityProxy.Log(0, "ClearOutputDevice");
    SetOutputDevice((AudioDeviceInfo)null);
  }

  /**
   * Matches prettyName exactly. If two devices share a name, the first one in hash-set iteration
   * order wins. A name with no match logs at level 3 and returns false.
   */
  public boolean SetAvcommDevice(String name) {
    _unityProxy.Log(0, "SetAvcommDevice name");
    for (AudioDeviceInfo device : _avcommDevices) {
      if (device == null)
        continue;
      if (AudioDeviceInfoConverter.prettyName(device).equals(name)) {
        _unityProxy.Log(1, "SetAvcommDevice success (" + name + ") " + device.getId());
        return SetAvcommDevice(device);
      }
    }
    _unityProxy.Log(3, "SetAvcommDevice failure (" + name + ")");
    return false;
  }

  /**
   * Same lookup as SetAvcommDevice, over the source set; no success line is logged here.
   */
  public boolean SetSourceDevice(String name) {
    _unityProxy.Log(0, "SetSourceDevice name");
    for (AudioDeviceInfo device : _sourceDevices) {
      if (device == null)
        continue;
      if (AudioDeviceInfoConverter.prettyName(device).equals(name))
        return SetSourceDevice(device);
    }
    _unityProxy.Log(3, "SetSourceDevice failure (" + name + ")");
    return false;
  }

  public boolean SetOutputDevice(String name) {
    _unityProxy.Log(0, "SetOutputDevice name");
    for (AudioDeviceInfo device : _outputDevices) {
      if (device == null)
        continue;
      if (AudioDeviceInfoConverter.prettyName(device).equals(name))
        return SetOutputDevice(device);
    }
    _unityProxy.Log(3, "SetOutputDevice failure (" + name + ")");
    return false;
  }

  /**
   * These private setters always return true, even when checkDevices defers applying the device.
   */
  private boolean SetAvcommDevice(AudioDeviceInfo device) {
    _avcommDevicePref = device;
    checkDevices();
    return true;
  }

  private boolean SetSourceDevice(AudioDeviceInfo device) {
    _sourceDevicePref = device;
    checkDevices();
    return true;
  }

  private boolean SetOutputDevice(AudioDeviceInfo device) {
    _outputDevicePref = device;
    checkDevices();
    return true;
  }

  private void logDevices(String msg) {
    logAvcomm(msg);
    logSource(msg);
    logOutput(msg);
  }

  /**
   * Log line layout: message, then the need/sent/have SCO flags, then whether the applied device
   * is SCO with its JSON, then the same for the preference.
   */
  private void logAvcomm(String msg) {
    boolean needed = needSco();
    boolean sent = sentSco();
    boolean have = haveSco();
    boolean doneSco = AudioDeviceInfoConverter.isSco(_avcommDevice);
    String doneJson = AudioDeviceInfoConverter.toJson(_avcommDevice);
    boolean prefSco = AudioDeviceInfoConverter.isSco(_avcommDevicePref);
    String prefJson = AudioDeviceInfoConverter.toJson(_avcommDevicePref);
    _unityProxy.Log(1, msg + " sco " + needed + " " + sent + " " + have + " done " +
        doneSco + " " + doneJson + " pref " + prefSco + " " + prefJson);
  }

  private void logSource(String msg) {
    boolean needed = needSco();
    boolean sent = sentSco();
    boolean have = haveSco();
    boolean doneSco = AudioDeviceInfoConverter.isSco(_sourceDevice);
    String doneJson = AudioDeviceInfoConverter.toJson(_sourceDevice);
    boolean prefSco = AudioDeviceInfoConverter.isSco(_sourceDevicePref);
    String prefJson = AudioDeviceInfoConverter.toJson(_sourceDevicePref);
    _unityProxy.Log(1, msg + " sco " + needed + " " + sent + " " + have + " done " +
        doneSco + " " + doneJson + " pref " + prefSco + " " + prefJson);
  }

  private void logOutput(String msg) {
    boolean needed = needSco();
    boolean sent = sentSco();
    boolean have = haveSco();
    boolean doneSco = AudioDeviceInfoConverter.isSco(_outputDevice);
    String doneJson = AudioDeviceInfoConverter.toJson(_outputDevice);
    boolean prefSco = AudioDeviceInfoConverter.isSco(_outputDevicePref);
    String prefJson = AudioDeviceInfoConverter.toJson(_outputDevicePref);
    _unityProxy.Log(1, msg + " sco " + needed + " " + sent + " " + have + " done " +
        doneSco + " " + doneJson + " pref " + prefSco + " " + prefJson);
  }

  /**
   * Returns false if already created. Buffer sizes come from the platform minimums rounded up by
   * safeBufferSize. _byteBuffer is set back to null right after allocation, so the loop takes the
   * byte-array path.
   */
  public boolean Create() {
    _unityProxy.Log(1,"Create beg " + _create + " " + _start + " " + _pause);
    if (_create)
      return false;

    _create = true;
    // A platform error code here is negative, which makes safeBufferSize return its starting size
    // of 2 * _blockSize.
    int sourceBufferSize = AudioRecord.getMinBufferSize(_sampling, _cmasksrc, _encoding);
    int outputBufferSize = AudioTrack.getMinBufferSize(_sampling, _cmaskout, _encoding);
    _sourceBufferSize = safeBufferSize(sourceBufferSize);
    _outputBufferSize = safeBufferSize(outputBufferSize);
    _byteBuffer = ByteBuffer.allocateDirect(_blockSize);
    _readBuffer = new byte[_blockSize];
    _byteBuffer = null;

    _unityProxy.Log(1, "AudioBridge.Create sampling=" + _sampling +
        " cmasksrc=" + _cmasksrc +
        " cmaskout=" + _cmaskout + " encoding=" + _encoding +
        " sourceMinbufSize=" + sourceBufferSize +
        " outputMinbufSize=" + outputBufferSize +
        " sourceBufferSize=" + _sourceBufferSize +
        " outputBufferSize=" + _outputBufferSize +
        " blockSize=" + _blockSize + " byteBuffer=" + (_byteBuffer != null) +
        " readBuffer=" + (_readBuffer != null));
    return true;
  }

  /**
   * Needs Create and builds the record stream once. A null or unrecognised _audioSource name goes
   * to the default branch.
   */
  public boolean CreateSource() {
    if (!_create || _source != null) return false;

    _unityProxy.Log(2, "AudioBridge.CreateSource audio_source=" + _audioSource);
    int audio_source;
    switch (_audioSource != null ? _audioSource : "") {
      case "DEFAULT": audio_source = MediaRecorder.AudioSource.DEFAULT; break;
      case "MIC": audio_source = MediaRecorder.AudioSource.MIC; break;
      case "VOICE_UPLINK": audio_source = MediaRecorder.AudioSource.VOICE_UPLINK; break;
      case "VOICE_DOWNLINK": audio_source = MediaRecorder.AudioSource.VOICE_DOWNLINK; break;
      case "VOICE_CALL": audio_source = MediaRecorder.AudioSource.VOICE_CALL; break;
      case "CAMCORDER": audio_source = MediaRecorder.AudioSource.CAMCORDER; break;
      case "VOICE_RECOGNITION": audio_source = MediaRecorder.AudioSource.VOICE_RECOGNITION; break;
      case "VOICE_COMMUNICATION": audio_source = MediaRecorder.AudioSource.VOICE_COMMUNICATION; break;
      case "REMOTE_SUBMIX": audio_source = MediaRecorder.AudioSource.REMOTE_SUBMIX; break;
      case "UNPROCESSED": audio_source = MediaRecorder.AudioSource.UNPROCESSED; break;
      case "VOICE_PERFORMANCE": audio_source = MediaRecorder.AudioSource.VOICE_PERFORMANCE; break;
      default: audio_source = MediaRecorder.AudioSource.MIC; break;
    }
    _unityProxy.Log(2, "AudioBridge.CreateSource audio_source (selected)=" + audio_source);

    _source = new AudioRecord.Builder()
        .setAudioSource(audio_source)
        .setAudioFormat(new AudioFormat.Builder()
            .setChannelMask(_cmasksrc)
            .setEncoding(_encoding)
            .setSampleRate(_sampling)
            .build())
        .setBufferSizeInBytes(_sourceBufferSize)
        .build();

    // Zoom asks for the direction facing away from the user and a field dimension of 1.0, the
    // upper end of the -1 to 1 range.
    if (_enableZoomMic) {
      _source.setPreferredMicrophoneDirection(MicrophoneDirection.MIC_DIRECTION_AWAY_FROM_USER);
      _source.setPreferredMicrophoneFieldDimension(1.f);
    }

    // Applies any pending source preference now that _source exists. It starts recording at once
    // only if Start has already run.
    checkDevices();
    if (_start)
      _source.startRecording();
    return true;
  }

  /**
   * Needs Create and builds the track once. An unknown usage falls back to voice communication and
   * an unknown content type to speech.
   */
  public boolean CreateOutput() {
    if (!_create || _output != null)
      return false;

    _unityProxy.Log(2, "AudioBridge.CreateOutput audio_usage=" + _audioAttributes);
    int audio_usage;
    switch (_audioAttributes != null ? _audioAttributes : "") {
      case "USAGE_UNKNOWN": audio_usage = AudioAttributes.USAGE_UNKNOWN; break;
      case "USAGE_MEDIA": audio_usage = AudioAttributes.USAGE_MEDIA; break;
      case "USAGE_GAME": audio_usage = AudioAttributes.USAGE_GAME; break;
      case "USAGE_ASSISTANCE": audio_usage = AudioAttributes.USAGE_ASSISTANT; break;
      case "USAGE_VOICE_COMMUNICATION": // fall through
      default: audio_usage = AudioAttributes.USAGE_VOICE_COMMUNICATION; break;
    }

    _unityProxy.Log(2, "AudioBridge.CreateOutput audio_content_type=" + _audioContentType);
    int content_type;
    switch (_audioContentType != null ? _audioContentType : "") {
      case "CONTENT_TYPE_MUSIC": content_type = AudioAttributes.CONTENT_TYPE_MUSIC; break;
      case "CONTENT_TYPE_SONIFICATION": content_type = AudioAttributes.CONTENT_TYPE_SONIFICATION; break;
      case "CONTENT_TYPE_SPEECH": // fall through
      default: content_type = AudioAttributes.CONTENT_TYPE_SPEECH; break;
    }
    _unityProxy.Log(2, "AudioBridge.CreateOutput audio_usage selected=" + audio_usage +
        " content_type selected=" + content_type);

    // Stream mode lets the loop write each block as it is captured.
    _output = new AudioTrack.Builder()
        .setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(audio_usage)
            .setContentType(content_type)
            .build())
        .setAudioFormat(new AudioFormat.Builder()
            .setChannelMask(_cmaskout)
            .setEncoding(_encoding)
            .setSampleRate(_sampling)
            .build())
        .setBufferSizeInBytes(_outputBufferSize)
        .setTransferMode(AudioTrack.MODE_STREAM)
        .build();

    checkDevices();
    if (_start)
      _output.play();
    return true;
  }

  /**
   * Needs Create and returns false if already started. Communication mode is set before the
   * streams start, and checkDevices runs again, possibly re-requesting SCO after a Stop.
   */
  public boolean Start() {
    _unityProxy.Log(1,"Start beg " + _create + " " + _start + " " + _pause);
    if (!_create || _start)
      return false;

    _start = true;

    SetModeComm(true);

    if (_source != null)
      _source.startRecording();

    if (_output != null)
      _output.play();

    checkDevices();

    // The loop runs at urgent-audio priority until Stop clears _start. It reads one block,
    // replaces it with silence when paused or muted, pushes it to the proxy and echoes it to the
    // output.
    _runner = new Thread(() -> {
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
      while(_start) {
        // Until a source exists and reports RECORDSTATE_RECORDING, the loop skips to the next
        // iteration without reading.
        if (_source == null || _source.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
          continue;
        }
        int readbytes = -1;
        if (_byteBuffer != null) {
          _byteBuffer.clear();
          readbytes = _source.read(_byteBuffer, _blockSize);
        } else if (_readBuffer != null) {
          readbytes = _source.read(_readBuffer, 0, _blockSize);
        }

        // A zero count makes the padding below overwrite the whole block. Paused or muted blocks
        // are still pushed, as silence.
        if (_pause || MuteSource())
          readbytes = 0;

        // pad the rest of the block with silence
        if(readbytes < _blockSize) {
          // A negative read result is an error code; it is clamped to 0, so the whole block
          // becomes silence. Example: a read of 600 of 1024 bytes zeroes bytes 600 to 1023.
          if(readbytes < 0) {
            readbytes = 0;
          }
          if (_byteBuffer != null) {
            for (int index = readbytes; index < _blockSize; index++) {
              _byteBuffer.put(index, (byte)0);
            }
          } else if (_readBuffer != null) {
            for (int index = readbytes; index < _blockSize; index++) {
              _readBuffer[index] = 0;
            }
          }
        }

        if (_byteBuffer != null) {
          // clear() resets position and limit so Push and write see the whole block.
          _byteBuffer.clear();
          if (_unityProxy != null)
            _unityProxy.Push(_byteBuffer);
          if (_output != null) {
            int out = _output.write(_byteBuffer, _blockSize, AudioTrack.WRITE_BLOCKING);
            if (out <= 0)
              _unityProxy.Log(3, "outputDevice failure " + out + " " + _byteBuffer.mark() +
                  " " + _byteBuffer.position() + " " + _byteBuffer.limit());
          }
        } else if (_readBuffer != null) {
          if (_unityProxy != null)
            _unityProxy.Push(ByteBuffer.wrap(_readBuffer));
          if (_output != null && !MuteOutput())
            _output.write(_readBuffer, 0, _blockSize);
        }
      }
    });

    _runner.start();
    return true;
  }

  /**
   * Returns false before Start and true without change when the value already matches. Stop
   * requires a paused state, so callers pause first.
   */
  public boolean Pause(boolean value) {
    _unityProxy.Log(1, "Pause beg " + _create + " " + _start + " " + _pause + " " + value);
    if (!_start)
      return false;
    if (_pause == value)
      return true;
    if (value) {
      synchronized (_pauseLock) {
        _pause = value;
      }
    } else {
      synchronized (_pauseLock) {
        _pause = value;
        _pauseLock.notifyAll();
      }
    }
    return true;
  }

  /**
   * Runs only when started and paused. Nulling the applied devices makes the next checkDevices
   * re-apply every preference to the streams.
   */
  public boolean Stop() {
    _unityProxy.Log(1,"Stop beg " + _create + " " + _start + " " + _pause);
    if (!_pause || !_start)
      return false;

    _start = false;
    if (_source != null)
      _source.stop();
    if (_output != null)
      _output.stop();
    _avcommDevice = null;
    _sourceDevice = null;
    _outputDevice = null;
    if (sentSco())
      _audioManager.stopBluetoothSco();
    sentSco(false);

    SetModeComm(false);
    return true;
  }

  /**
   * Runs only when created and stopped. The runner is joined before the streams are released, so
   * the loop has left its reads and writes on them.
   */
  public boolean Delete() {
    _unityProxy.Log(1,"Delete beg " + _create + " " + _start + " " + _pause);
    if (_start || !_create)
      return false;

    _create = false;
    KillRunner();
    if (_source != null) {
      _source.release();
      _source = null;
    }

    if (_output != null) {
      _output.release();
      _output = null;
    }

    return true;
  }

  /**
   * Window flags are changed on the UI thread via runOnUiThread, because this can be called from
   * other threads.
   */
  public void AcquireScreenWake() {
    _unityProxy.Log(0, "AcquireScreenWake");
    _activity.runOnUiThread(
      new Runnable() {
        @Override
        public void run() {
          _activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
      }
    );
  }

  public void ReleaseScreenWake() {
    _unityProxy.Log(0, "ReleaseScreenWake");
    _activity.runOnUiThread(
      new Runnable() {
        @Override
        public void run() {
          _activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
      }
    );
  }

  /**
   * Waits up to 500 ms for the loop to see _start false, then interrupts it if it is still alive.
   * The reference is dropped either way.
   */
  private void KillRunner() {
    _unityProxy.Log(0, "KillRunner");
    if (_runner == null) {
      _unityProxy.Log(3, "KillRunner failure The Running Man is null");
      return;
    }

    try {
      _runner.join(500);
    } catch (InterruptedException e) {
      _unityProxy.Log(3, "runner join InterruptedException");
    }

    if (_runner.isAlive()) {
      _runner.interrupt();
    }
    _runner = null;
  }

  /**
   * Starts at two blocks and doubles until the platform minimum is reached. Example: block 1024,
   * minimum 5000 gives 2048, then 4096, then 8192.
   */
  private int safeBufferSize(int minBufferSize) {
      int bufferSize = 2 * _blockSize;
      while (bufferSize < minBufferSize)
        bufferSize <<= 1;
      return bufferSize;
  }

  // deviceKind: 1 = sources, 2 = sinks, 3 = all supported devices
  private Set<AudioDeviceInfo> makeDeviceSet(AudioDeviceInfo [] deviceArray, int deviceKind) {
    // Devices the converter reports as unsupported are skipped for every kind.
    _unityProxy.Log(0, "makeDeviceSet");
    Set<AudioDeviceInfo> deviceSet = new HashSet<AudioDeviceInfo>();
    for (AudioDeviceInfo dev : deviceArray) {
      if (!AudioDeviceInfoConverter.supported(dev))
        continue;
      if (deviceKind == 3 ||
          deviceKind == 1 && dev.isSource() ||
          deviceKind == 2 && dev.isSink()) {
        deviceSet.add(dev);
      }
    }
    return deviceSet;
  }

  private String makeDeviceName(AudioDeviceInfo device) {
    return device.getProductName() + " " + AudioDeviceInfoConverter.typeToString(device.getType());
  }

  private void findSpecialDevices() {
    _unityProxy.Log(0, "findSpecialDevices");
    findBuiltInAvcomm();
    findBuiltInSource();
    findBuiltInOutput();
  }

  /**
   * The loop keeps overwriting, so the last built-in speaker in iteration order wins. If none is
   * found, the field keeps its earlier value.
   */
  private void findBuiltInAvcomm() {
    for (AudioDeviceInfo avcomm : _avcommDevices) {
      if (avcomm.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
        _builtInAvcomm = avcomm;
    }
    if (_builtInAvcomm != null)
      _unityProxy.Log(1, "BuiltInAvcomm success " + AudioDeviceInfoConverter.toJson(_builtInAvcomm));
    else
      _unityProxy.Log(3, "BuiltInAvcomm failure");
  }

  /**
   * Same search for the built-in mic over the source set.
   */
  private void findBuiltInSource() {
    for (AudioDeviceInfo source : _sourceDevices) {
      if (source.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC)
        _builtInSource = source;
    }
    if (_builtInSource != null)
      _unityProxy.Log(1, "BuiltInSource success " + AudioDeviceInfoConverter.toJson(_builtInSource));
    else
      _unityProxy.Log(3, "BuiltInSource failure");
  }

  /**
   * Same search for the built-in speaker over the output set.
   */
  private void findBuiltInOutput() {
    for (AudioDeviceInfo output : _outputDevices) {
      if (output.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
        _builtInOutput = output;
    }
    if (_builtInOutput != null)
      _unityProxy.Log(1, "BuiltInOutput success " + AudioDeviceInfoConverter.toJson(_builtInOutput));
    else
      _unityProxy.Log(3, "BuiltInOutput failure");
  }

  private void RegisterBluetoothReceiver() {
    _unityProxy.Log(0, "RegisterBluetoothReceiver");
    IntentFilter bluetoothFilter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
    // Not exported, so only system broadcasts of the SCO state reach BluetoothReceiver.
    Intent intent = _activity.registerReceiver(BluetoothReceiver, bluetoothFilter, Context.RECEIVER_NOT_EXPORTED);
    if (intent == null)
      _unityProxy.Log(3, "failure RegisterBluetoothReceiver");
  }

  private BroadcastReceiver BluetoothReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A connection sets haveSco, whose change re-runs checkDevices and applies deferred SCO
      // devices. A disconnection clears both flags and rechecks; if SCO is still needed, sentSco
      // is now false, so startBluetoothSco is sent again.
      int audioScoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
      if (audioScoState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
        haveSco(true);
      } else if (audioScoState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
        _audioManager.stopBluetoothSco();
        haveSco(false);
        sentSco(false);
        checkDevices();
      }
    }
  };

  /**
   * Passes a key=value string to the platform audio parameters; whether it has any effect depends
   * on the device.
   */
  private void SetNoiseCancel(boolean bEnable) {
    _unityProxy.Log(2,"SetNoiseCancel " + bEnable);
    if(bEnable) {
      _audioManager.setParameters("noise_suppression=on;");
    } else {
      _audioManager.setParameters("noise_suppression=off;");
    }
  }

  private void SetEchoCancel(boolean bEnable) {
    _unityProxy.Log(2,"SetEchoCancel " + bEnable);
    if (_audioManager == null) {
      return;
    }
    if(bEnable) {
      _audioManager.setParameters("echo_cancellation=on");
    } else {
      _audioManager.setParameters("echo_cancellation=off");
    }
  }

  /**
   * No-op when unchanged. Otherwise the pipeline is rebuilt, because SetModeComm reads this flag
   * only when Start or Stop runs.
   */
  public void EnableNoiseCancel(boolean bEnable) {
    if (_enableNoiseCancel == bEnable)
      return;

    _unityProxy.Log(2,"EnableNoiseCancel " + bEnable);
    _enableNoiseCancel = bEnable;
    ResetAudio();
  }

  /**
   * Rebuilds because the zoom settings are applied only inside CreateSource.
   */
  public void EnableZoomMic(boolean bEnable) {
    if (_enableZoomMic == bEnable)
      return;

    _unityProxy.Log(2,"EnableZoomMic " + bEnable);
    _enableZoomMic = bEnable;
    ResetAudio();
  }

  /**
   * The early return compares references, so an equal but distinct String still triggers a
   * rebuild.
   */
  public void SetAudioSource(String audio_source) {
    if (_audioSource == audio_source)
      return;
    _unityProxy.Log(2,"SetAudioSource " + audio_source);
    _audioSource = audio_source;
    ResetAudio();
  }

  public void SetAudioAttributes(String attributes) {
    if (_audioAttributes == attributes)
      return;
    _unityProxy.Log(2,"SetAudioAttributes " + attributes);
    _audioAttributes = attributes;
    ResetAudio();
  }

  public void SetAudioContentType(String contentType) {
    if (_audioContentType == contentType)
      return;
    _unityProxy.Log(2,"SetAudioContentType " + contentType);
    _audioContentType = contentType;
    ResetAudio();
  }

  public void EnableModeComm(boolean bmodecomm) {
    if (_enableModeComm == bmodecomm)
      return;
    _unityProxy.Log(2,"EnableModeComm " + bmodecomm);
    _enableModeComm = bmodecomm;
    ResetAudio();
  }

  /**
   * Snapshots the state, then tears down in the order the guards need: Pause(true) allows Stop,
   * and Stop allows Delete. It recreates only the pieces that existed and restores the pause flag.
   * Example: started, unpaused, both streams present, so everything is rebuilt and Pause(false)
   * resumes. If it was never created, every call refuses and nothing changes.
   */
  private void ResetAudio() {
    boolean create = _create;
    boolean start = _start;
    boolean pause = _pause;
    boolean source = _source != null;
    boolean output = _output != null;

    Pause(true);
    Stop();
    Delete();

    if (create) Create();
    if (source) CreateSource();
    if (output) CreateOutput();
    if (start) Start();

    Pause(pause);
  }

  /**
   * Communication mode is set only when starting with it enabled, and normal mode otherwise. Noise
   * suppression is only ever switched off here, when it is disabled, and never switched on.
   */
  private void SetModeComm(boolean bStart) {
    if(_audioManager == null)
      return;

    if(bStart && _enableModeComm) {
      _unityProxy.Log(2,"SetModeComm 1 " + _enableModeComm + " " + bStart);
      _audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    } else {
      _unityProxy.Log(2,"SetModeComm 0 " + _enableModeComm + " " + bStart);
      _audioManager.setMode(AudioManager.MODE_NORMAL);
    }

    if (!_enableNoiseCancel)
      SetNoiseCancel(false);
  }
}
