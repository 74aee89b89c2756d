/*
 * Looks up the MAC address for an IPv4 address by scanning the kernel's /proc/net/arp table line
 * by line. It returns null in four cases: the address is null, it is not listed, its entry has a
 * malformed hardware address, or the table cannot be read.
 */
package com.Zenritro.Roscopei2000.Utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class ARPHelper {

    public static String getMacFromArpCache(String ip) {
        if (ip == null)
            return null;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;
            while ((line = br.readLine()) != null) {
                // Columns are separated by runs of spaces. Column 0 is the IP address and column 3
                // the hardware address. The header line starts with "IP", so it never equals a
                // real address.
                String[] splitted = line.split(" +");
                // Basic sanity check
                if (splitted != null && splitted.length >= 4) {
                    String device = splitted[0];
                    if (ip.equals(device)) {
                        String mac = splitted[3];
                        // Only the first row for the address is used. If its hardware column is
                        // not six two-character groups, the result is null and no further rows are
                        // read. Each dot in the pattern matches any character.
                        if (mac.matches("..:..:..:..:..:..")) {
                            return mac;
                        } else {
                            return null;
                        }

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null)
                    br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

}
