package com.elrelix.security.util;

import java.io.BufferedReader;
import java.io.FileReader;

public class FeatureFlags {
    /**
     * TCP fast open is asked of the local proxy only when the kernel allows it for clients: bit 1
     * of /proc/sys/net/ipv4/tcp_fastopen. An unreadable value counts as off.
     */
    public static boolean isFastOpenEnabled() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/sys/net/ipv4/tcp_fastopen"))) {
            return (Integer.parseInt(reader.readLine().trim()) & 1) != 0;
        } catch (Exception e) {
            return false;
        }
    }
}
