package zensaren;

import java.net.NetworkInterface;

public class P2PSActivate {
    /** The hardware address of the named interface as "aa:bb:...", or null when it has none. */
    public static String getMac(String iface) {
        try {
            NetworkInterface ni = NetworkInterface.getByName(iface);
            byte[] mac = ni == null ? null : ni.getHardwareAddress();
            if (mac == null || mac.length == 0) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mac.length; i++) {
                sb.append(i == 0 ? "" : ":").append(String.format("%02x", mac[i] & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
