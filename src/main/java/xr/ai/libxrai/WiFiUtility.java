/*
 * Wi-Fi helpers that each take an Activity only to reach the WifiManager system service, which
 * they fetch again on every call, and keep no state. They cover listing scanned SSIDs,
 * reconnecting, enabling Wi-Fi and three ways of adding a WPA2 network. connectBestEffort combines
 * connectToNetwork and addNetworkSuggestion into a single int code. connectToNetworkPrivileged
 * first checks by reflection that addNetworkPrivileged exists. The connect methods report failure
 * as 17 instead of throwing.
 */
package xr.ai.libxrai;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;

import java.util.ArrayList;
import java.util.List;

public class WiFiUtility {
    public String scanForNetworks(Activity a)
    {
        WifiManager wifiManager = (WifiManager) a.getSystemService(Context.WIFI_SERVICE);
        // startScan only requests a scan, so getScanResults returns the latest results available,
        // which may come from an earlier scan. The output puts a newline after each SSID, as in
        // "a\nb\n", and is "" when there are no results.
        wifiManager.startScan();
        String ssids = "";
        for (ScanResult result : wifiManager.getScanResults()) {
            ssids = ssids + result.SSID + "\n";
        }
        return ssids;
    }

    public boolean reconnect(Activity a)
    {
        WifiManager wifi = (WifiManager) a.getSystemService(Context.WIFI_SERVICE);
        return wifi.reconnect();
    }

    public boolean enableWifi(Activity a)
    {
        WifiManager wifi = (WifiManager) a.getSystemService(Context.WIFI_SERVICE);
        return wifi.setWifiEnabled(true);
    }

    /**
     * Looks the method up by reflection, so the result is true only when WifiManager declares
     * addNetworkPrivileged with a WifiConfiguration parameter.
     */
    private boolean checkAddNetworkPrivilegedMethod()
    {
        boolean exist = false;
        try {
            exist = Class.forName("android.net.wifi.WifiManager").getDeclaredMethod("addNetworkPrivileged",  WifiConfiguration.class) != null;
        } catch (ClassNotFoundException e) {
            // method not available
        } catch (NoSuchMethodException e) {
            // method not available
        }
        return exist;
    }

    /**
     * Adds one suggestion using the password as a WPA2 passphrase. It returns true only for the
     * success status.
     */
    public boolean addNetworkSuggestion(String ssid, String password, Activity a)
    {
        WifiManager wifiManager =
                (WifiManager)  a.getSystemService(Context.WIFI_SERVICE);

        WifiNetworkSuggestion suggestion =
                new WifiNetworkSuggestion.Builder()
                        .setSsid(ssid)
                        .setWpa2Passphrase(password)
                        .build();

        List<WifiNetworkSuggestion> suggestionsList = new ArrayList<>();
        suggestionsList.add(suggestion);
        int suggestionResult = wifiManager.addNetworkSuggestions(suggestionsList);
        return suggestionResult == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS;
    }

    // connectBestEffort tries add network first and falls back to a network suggestion.
    //
    // 0 if add network succeeds, otherwise 1000 x addnetwork result,
    // plus 1000000 if the network suggestion also fails
    public int connectBestEffort(String ssid, String password, Activity a)
    {
        // connectToNetwork returns only 0 or 17, so the results here are 0, 17000 when the
        // suggestion works, or 1017000 when it fails as well (1000 × 17 + 1000000).
        int addNetworkResult = connectToNetwork(ssid,password,a);

        if (addNetworkResult == 0)
        {
            return 0;
        }

        // add network failed, try network suggestion 
        int returnVal = 1000 * addNetworkResult;
        boolean addNetworkSuggestionSuccess = addNetworkSuggestion(ssid,password,a);

        if (!addNetworkSuggestionSuccess)
        {
            returnVal += 1000000;
        }
        
        return returnVal;
    }

    public int connectToNetwork(String ssid, String password, Activity a)
    {
        try 
        {
            WifiManager wifi = (WifiManager) a.getSystemService(Context.WIFI_SERVICE);

            WifiConfiguration newNetwork = new WifiConfiguration();
            // WifiConfiguration expects text values inside double quotes, so the SSID home is
            // stored as "\"home\"", and the key is quoted the same way.
            newNetwork.SSID = String.format("\"%s\"", ssid);
            newNetwork.preSharedKey = String.format("\"%s\"", password);		

            int netId = wifi.addNetwork(newNetwork);
            // addNetwork returns -1 when it rejects the configuration; control then reaches the
            // final return 17.
            if (netId != -1)
            {
                // Disconnect, then enable the new network with disableOthers true, then reconnect,
                // so that the device switches to the added network.
                wifi.disconnect();
                wifi.enableNetwork(netId, true);
                wifi.reconnect();
                return 0; 
            }  
        } catch (Exception e) {
            return 17;
        } 
        return 17;
    }

    public int connectToNetworkPrivileged(String ssid, String password, Activity a)
    {
        if (!checkAddNetworkPrivilegedMethod())
        {
            return 17; // addNetworkPrivileged is not available
        }

        try {

            WifiManager wifi = (WifiManager) a.getSystemService(Context.WIFI_SERVICE);

            WifiConfiguration newNetwork = new WifiConfiguration();
            newNetwork.SSID = String.format("\"%s\"", ssid);
            newNetwork.preSharedKey = String.format("\"%s\"", password);		
    
            /*
            * An error code that indicates the result of adding the network configuration.
            */
            WifiManager.AddNetworkResult result = wifi.addNetworkPrivileged(newNetwork);
    
            // Only STATUS_SUCCESS switches to the added network; any other code is passed back to
            // the caller unchanged.
            if (result.statusCode == WifiManager.AddNetworkResult.STATUS_SUCCESS) {
                wifi.disconnect();
                wifi.enableNetwork(result.networkId, true);
                wifi.reconnect();
            }
    
            return result.statusCode;
        } catch (Exception e)
        {
            return 17;
        }
    }
}
