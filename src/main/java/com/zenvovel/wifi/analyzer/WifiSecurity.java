/*
 * Turns a capabilities string into a display security name and an ad-hoc (IBSS) flag, stored in a
 * WifiSecurity that parseSecurityFlags resets and then fills. Below API level 8 the first
 * substring found in a fixed list becomes the name. On newer levels the key type is detected
 * first, and PSK is then split into WPA or WPA2. equals and hashCode compare both fields.
 */
package com.zenvovel.wifi.analyzer;

import android.os.Build;

/**
 * The security type of a Wi-Fi network, detected from a capabilities string.
 */
public class WifiSecurity {
	private boolean ibss;
	private String securityName = "";
	
	private enum WpaMode {
		UNKNOWN, WPA, WPA2, WPA_WPA2
	}
	private static WpaMode detectWpaMode(String caps) {
		boolean hasWpa = caps.contains("WPA-PSK");
		// "WPA2-PSK" does not contain "WPA-PSK", so "[WPA2-PSK-CCMP]" alone gives WPA2, and both
		// strings together give WPA_WPA2.
		boolean hasRsn = caps.contains("WPA2-PSK");
		if (hasRsn && hasWpa) {
			return WpaMode.WPA_WPA2;
		} else if (hasRsn) {
			return WpaMode.WPA2;
		} else if (hasWpa) {
			return WpaMode.WPA;
		} else
			return WpaMode.UNKNOWN;
	}
	
	private enum KeyType {
			NONE, WEP, PSK, EAP
	}
	/**
	 * WEP is checked first, then PSK, then EAP, so a string containing both PSK and EAP is classed
	 * as PSK.
	 */
	private static KeyType detectKeyType(String caps) {
		if (caps.contains("WEP")) return KeyType.WEP;
		if (caps.contains("PSK")) return KeyType.PSK;
		if (caps.contains("EAP")) return KeyType.EAP;
		return KeyType.NONE;
	}
	
	private static final String[] KNOWN_SECURITY_TYPES = new String[] {
		"IEEE8021X", "WPA-EAP",  "WPA2", "WPA", "WEP"
	};
	
	static void parseSecurityFlags(String caps, WifiSecurity security) {
		security.reset();
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			// Below API level 8, the first known type name found in the capabilities is used
			for (String type : KNOWN_SECURITY_TYPES) {
				// The array order decides the result. "[WPA2-PSK-CCMP]" contains both "WPA2" and
				// "WPA", and yields "WPA2".
				if (caps.contains(type)) {
					security.securityName = type;
					break;
				}
			}
		} else {
			KeyType keyType = detectKeyType(caps);
			if (keyType == KeyType.PSK) {
				WpaMode wpaMode = detectWpaMode(caps);
				switch (wpaMode) {
					case UNKNOWN:
						// PSK with neither "WPA-PSK" nor "WPA2-PSK" in the string gets "?".
						security.securityName = "?";
						break;
					case WPA:
						security.securityName = "WPA";
						break;
					case WPA_WPA2:
					case WPA2:
						// Mixed WPA/WPA2 networks are shown as WPA2.
						security.securityName = "WPA2";
						break;
				}
			} else {
				switch (keyType) {
					case EAP:
						security.securityName = "EAP";
						break;
					case NONE:
						// No recognized key type leaves the name empty, as reset set it.
						break;
					case WEP:
						security.securityName = "WEP";
						break;
					default:
						security.securityName = "?";
						break;	
				}
			}
		}
		
		// Checked at every API level and independent of the name; it is never cleared here, but
		// the reset above makes it false first.
		if (caps.contains("IBSS")) {
			security.ibss = true;
		}
	}
	
	private void reset() {
		ibss = false;
		securityName = "";
	}
	
	public boolean isIbss() {
		return ibss;
	}
	
	public String getSecurityName() {
		return securityName;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof WifiSecurity)) return false;
		WifiSecurity other = (WifiSecurity) obj;
		return (ibss == other.ibss) && securityName.equals(other.securityName);
	}
	
	@Override
	public int hashCode() {
		return 31 * securityName.hashCode() + (ibss ? 1 : 0);
	}
}
