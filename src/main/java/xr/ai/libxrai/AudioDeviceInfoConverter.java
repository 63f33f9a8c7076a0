/*
 * Turns Android AudioDeviceInfo objects into readable text, JSON and type filters for the rest of
 * the library. toJson fills a DeviceInfo holder field by field and serializes it with Gson,
 * reusing prettyName and typeToString for its readable fields. toString builds a multi-line report
 * and uses intArrayToString for the capability arrays. supported and isSco are separate type
 * checks. Every method is static and keeps no state, and all but typeToString map a null device to
 * a fixed fallback value.
 */
package xr.ai.libxrai;

import android.media.AudioDeviceInfo;

import com.google.gson.Gson;

class AudioDeviceInfoConverter {
  /**
   * Gson serializes these fields by name, so renaming one changes the JSON key the receiver sees;
   * productName keeps the platform's CharSequence type.
   */
  public static class DeviceInfo {
    public int id;
    public String prettyName;
    public CharSequence productName;
    public String type;
    public String address;
    public boolean isSource;
    public boolean isSink;
    public int[] channelCounts;
    public int[] sampleRates;
    public int[] encodings;
    public int[] channelMasks;
    public int[] channelIndexMasks;
  }

  /**
   * An allow-list of device types: any type not named here returns false, including A2DP, HDMI,
   * telephony and any code this switch does not know.
   */
  public static boolean supported(AudioDeviceInfo device) {
    if (device == null) return false;
    switch (device.getType()) {
      case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
      case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
      case AudioDeviceInfo.TYPE_WIRED_HEADSET:
      case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
      case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
      case AudioDeviceInfo.TYPE_BUILTIN_MIC:
      case AudioDeviceInfo.TYPE_USB_DEVICE:
      case AudioDeviceInfo.TYPE_USB_HEADSET:
      case AudioDeviceInfo.TYPE_LINE_ANALOG:
      case AudioDeviceInfo.TYPE_LINE_DIGITAL:
      case AudioDeviceInfo.TYPE_AUX_LINE:
      case AudioDeviceInfo.TYPE_BLE_HEADSET:
      case AudioDeviceInfo.TYPE_HEARING_AID:
      case AudioDeviceInfo.TYPE_USB_ACCESSORY:
      case AudioDeviceInfo.TYPE_BLE_SPEAKER:
        return true;
    }
    return false;
  }
  /**
   * Returns true for four Bluetooth types: classic A2DP and SCO, and the BLE headset and speaker
   * types.
   */
  public static boolean isSco(AudioDeviceInfo device) {
    if (device == null) return false;
    switch (device.getType()) {
      case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
      case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
      case AudioDeviceInfo.TYPE_BLE_HEADSET:
      case AudioDeviceInfo.TYPE_BLE_SPEAKER:
        return true;
    }
    return false;
  }
  /**
   * A null device gives "{}", the same as toJson. Each field goes on its own line, and the last
   * one has no trailing newline.
   */
  public static String toString(AudioDeviceInfo device) {
    if (device == null) return "{}";
    return  "Id: "             + device.getId()            + "\n" + 
            "Product name: "   + device.getProductName()   + "\n" +
            "Type: "           + typeToString(device.getType()) + "\n" +
            "Is source: "      + (device.isSource() ? "Yes" : "No")  + "\n" +
            "Is sink: "        + (device.isSink()   ? "Yes" : "No")  + "\n" +
            "Channel counts: " + intArrayToString(device.getChannelCounts())    + "\n" +
            "Channel masks: "  + intArrayToString(device.getChannelMasks())     + "\n" +
            "Channel index masks: " + intArrayToString(device.getChannelIndexMasks()) + "\n" +
            "Encodings: "      + intArrayToString(device.getEncodings())   + "\n" +
            "Sample Rates: "   + intArrayToString(device.getSampleRates());
  }

  /**
   * A null device gives an empty JSON object "{}" rather than "null". A new Gson instance is
   * created on every call.
   */
  public static String toJson(AudioDeviceInfo device) {
    if (device == null) return "{}";
    DeviceInfo deviceInfo = new DeviceInfo();
    deviceInfo.id                = device.getId();
    deviceInfo.prettyName        = prettyName(device);
    deviceInfo.productName       = device.getProductName();
    deviceInfo.type              = typeToString(device.getType());
    deviceInfo.address           = device.getAddress();
    deviceInfo.isSource          = device.isSource(); 
    deviceInfo.isSink            = device.isSink(); 
    deviceInfo.channelCounts     = device.getChannelCounts();
    deviceInfo.sampleRates       = device.getSampleRates();
    deviceInfo.encodings         = device.getEncodings();
    deviceInfo.channelMasks      = device.getChannelMasks();
    deviceInfo.channelIndexMasks = device.getChannelIndexMasks();
    return new Gson().toJson(deviceInfo);
  }

  /**
   * Joins values with single spaces and no trailing space, so {1, 2} gives "1 2" and an empty
   * array gives "".
   */
  private static String intArrayToString(int[] array) {
    StringBuilder str = new StringBuilder();
    for (int i = 0; i < array.length; ++i){
      str.append(array[i]);
      if (i != array.length - 1) str.append(" ");
    }
    return str.toString();
  }

  /**
   * Built-in, wired, telephony, aux and submix types return only the type name. The built-in mic
   * adds its address so that several mics can be told apart. Every other type puts the product
   * name first, so a USB headset named "X" becomes "X USB headset".
   */
  public static String prettyName(AudioDeviceInfo device) {
    if (device == null) return "";
    int type = device.getType();
    String typeName = typeToString(type);
    String productName = device.getProductName().toString();
    switch (type) {
      case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
      case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
      case AudioDeviceInfo.TYPE_WIRED_HEADSET:
      case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
      case AudioDeviceInfo.TYPE_TELEPHONY:
      case AudioDeviceInfo.TYPE_AUX_LINE:
      case AudioDeviceInfo.TYPE_REMOTE_SUBMIX:
        return typeName;
      case AudioDeviceInfo.TYPE_BUILTIN_MIC:
        return typeName + " " + device.getAddress();
    }
    return productName + " " + typeName;
  }

  /**
   * Never returns null: a code not listed here falls through to "unknown." plus the number, so
   * type 99 gives "unknown.99".
   */
  public static String typeToString(int type) {
    switch (type) {
      case AudioDeviceInfo.TYPE_AUX_LINE:               return "auxiliary line";
      case AudioDeviceInfo.TYPE_BLE_HEADSET:            return "Bluetooth low-energy headset";
      case AudioDeviceInfo.TYPE_BLE_SPEAKER:            return "Bluetooth low-energy speaker";
      case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:         return "Bluetooth A2DP";
      case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:          return "Bluetooth SCO";
      case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:       return "built-in earpiece";
      case AudioDeviceInfo.TYPE_BUILTIN_MIC:            return "built-in microphone";
      case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:        return "built-in speaker";
      case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE:   return "built-in speaker alert";
      case AudioDeviceInfo.TYPE_BUS:                    return "BUS";
      case AudioDeviceInfo.TYPE_DOCK:                   return "DOCK";
      case AudioDeviceInfo.TYPE_FM:                     return "FM";
      case AudioDeviceInfo.TYPE_FM_TUNER:               return "FM tuner";
      case AudioDeviceInfo.TYPE_HDMI:                   return "HDMI";
      case AudioDeviceInfo.TYPE_HDMI_ARC:               return "HDMI ARC";
      case AudioDeviceInfo.TYPE_HEARING_AID:            return "hearing aid";
      case AudioDeviceInfo.TYPE_IP:                     return "IP";
      case AudioDeviceInfo.TYPE_LINE_ANALOG:            return "line analog";
      case AudioDeviceInfo.TYPE_LINE_DIGITAL:           return "line digital";
      case AudioDeviceInfo.TYPE_REMOTE_SUBMIX:          return "remote submix";
      case AudioDeviceInfo.TYPE_TELEPHONY:              return "telephony";
      case AudioDeviceInfo.TYPE_TV_TUNER:               return "TV tuner";
      case AudioDeviceInfo.TYPE_USB_ACCESSORY:          return "USB accessory";
      case AudioDeviceInfo.TYPE_USB_DEVICE:             return "USB device";
      case AudioDeviceInfo.TYPE_USB_HEADSET:            return "USB headset";
      case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:       return "wired headphones";
      case AudioDeviceInfo.TYPE_WIRED_HEADSET:          return "wired headset";
      case AudioDeviceInfo.TYPE_HDMI_EARC:              return "HDMI EARC";
    }
    return "unknown." + type;
  }
}
