/*
 * Stand-in for the live-video SDK's DNS helper (no live-video service here): resolves through the system resolver, keeping the
 * addresses of the asked IP version (4 or 6; any other value keeps both).
 */
package com.privonix.smartdns;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class SmartDns {
    public static class DNS_RES {
        public boolean success;
        public List<String> IPList = new ArrayList<String>();
        public String errMsg;
    }

    public static void setDefaultHttpDnsAddr(boolean isNam) {
    }

    public static DNS_RES getByName(String host, int ipv, int ipvPrior) {
        DNS_RES res = new DNS_RES();
        try {
            for (InetAddress a : InetAddress.getAllByName(host)) {
                if (ipv == 4 ? a instanceof Inet4Address : ipv != 6 || a instanceof Inet6Address) {
                    res.IPList.add(a.getHostAddress());
                }
            }
            res.success = !res.IPList.isEmpty();
            res.errMsg = res.success ? null : "no address of IPv" + ipv;
        } catch (Exception e) {
            res.errMsg = e.toString();
        }
        return res;
    }
}
