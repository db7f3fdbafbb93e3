package com.rh.childcam.business.net.beans;

/**
 * The camera's Wi-Fi record: the network it joined, its address and the phone's address on it.
 */
public class WifiApBeans {
    public String ssid;
    public String bssid;
    public String devIp;
    public String clientIp;
    public boolean isAp;
    public boolean isConnected;

    @Override
    public String toString() {
        return "WifiApBeans{" +
                "ssid='" + ssid + '\'' +
                ", bssid='" + bssid + '\'' +
                ", devIp='" + devIp + '\'' +
                ", clientIp='" + clientIp + '\'' +
                ", isAp=" + isAp +
                ", isConnected=" + isConnected +
                '}';
    }
}
