package app.util;

import java.util.ArrayList;
import java.util.List;

public class NetUtil {

    /**
     * Every address of the IPv4 subnet of ip with this prefix length ("24" gives the 256 addresses
     * x.y.z.0 to x.y.z.255); a prefix that is not 1 to 32 counts as 24. Empty for an address that
     * is not dotted IPv4.
     */
    public static List<String> getSubnetHosts(String ip, String prefixLength) {
        List<String> hosts = new ArrayList<>();
        String[] parts = ip == null ? new String[0] : ip.split("\\.");
        if (parts.length != 4) {
            return hosts;
        }
        int prefix;
        try {
            prefix = Integer.parseInt(prefixLength);
        } catch (NumberFormatException e) {
            prefix = 24;
        }
        if (prefix < 1 || prefix > 32) {
            prefix = 24;
        }
        long address = 0;
        for (String part : parts) {
            try {
                address = (address << 8) | (Integer.parseInt(part) & 0xFF);
            } catch (NumberFormatException e) {
                return hosts;
            }
        }
        long mask = (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
        long first = address & mask;
        long last = first | (~mask & 0xFFFFFFFFL);
        for (long next = first; next <= last; next++) {
            hosts.add(((next >> 24) & 0xFF) + "." + ((next >> 16) & 0xFF) + "." + ((next >> 8) & 0xFF) + "." + (next & 0xFF));
        }
        return hosts;
    }
}
