package com.datatests.utility;

public class IpUtil {

    /**
     * Dotted form of an IPv4 address held as DhcpInfo holds it, lowest byte first.
     */
    public static String ip2str(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >>> 24) & 0xFF);
    }
}
