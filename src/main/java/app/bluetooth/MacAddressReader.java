/*
 * Reads the Wi-Fi interface's hardware address by running the ip shell command and parsing its
 * output. It returns only the leading prefix, or an empty string on any failure.
 */
package app.bluetooth;

import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import kotlin.io.TextStreamsKt;
import kotlin.text.StringsKt;

public abstract class MacAddressReader {
	public static final String readMacAddress() {
		Runtime runtime = Runtime.getRuntime();
		String macAddress = "";
		try {
			Process processExec = runtime.exec("ip addr show dev wlan0 scope link");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// On older API levels, waitFor has no timeout and may block indefinitely. Here, if
				// the process is still running after three seconds, exitValue throws, and the
				// catch turns that into an empty result.
				processExec.waitFor(3, TimeUnit.SECONDS);
			} else {
				processExec.waitFor();
			}
			if (processExec.exitValue() == 0) {
				for (String str : TextStreamsKt.readLines(new BufferedReader(new InputStreamReader(processExec.getInputStream())))) {
					// The match is case-sensitive, and a later matching line overwrites an earlier
					// one.
					if (StringsKt.contains(str, "ether", false)) {
						StringTokenizer stringTokenizer = new StringTokenizer(str, " ");
						if (stringTokenizer.countTokens() >= 2) {
							// Skips the first token. For example, "link/ether aa:bb:cc:dd:ee:ff
							// brd …" yields "aa:bb:cc:dd:ee:ff"; leading spaces are skipped by the
							// tokenizer.
							stringTokenizer.nextToken();
							macAddress = stringTokenizer.nextToken();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Keep only the first 8 characters of the address.
		if (macAddress.length() > 0 && macAddress.length() > 8) {
			// Eight characters keep the first three octets with their colons, for example
			// "aa:bb:cc".
			macAddress = macAddress.substring(0, 8);
		}
		return macAddress;
	}
}
