/*
 * Holds one camera's name, IP address, MAC address and description. The three DateTime fields are
 * transient, so Gson and Java serialization leave them out.
 */
package com.Zenritro.Roscopei2000.Models;

import org.joda.time.DateTime;

public class CameraDescriptor {
    public String name;
    public String ip;
    public String mac;
    public String description;
    public transient DateTime lastConnection;
    public transient DateTime lastSeen;
    public transient DateTime lastSocketConnection;
}
