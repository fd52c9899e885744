package com.elrelix.security.util;

import com.elrelix.security.model.ConnectionStatus;
import com.elrelix.security.model.ServerConfig;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Tests whether a server answers: a TCP connect to its host and port.
 */
public class ServerPinger {
    /**
     * start holds the time the attempt took, in whole milliseconds rounded up; end is the time of
     * the connection, set only when one was made.
     */
    public static ConnectionStatus ping(ServerConfig config, int connectTimeout, int readTimeout) {
        ConnectionStatus status = new ConnectionStatus();
        status.setConfig(config);
        long begin = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.setSoTimeout(readTimeout);
            socket.connect(new InetSocketAddress(config.getHost(), config.getPort()), connectTimeout);
            status.setEnd(System.currentTimeMillis());
        } catch (Exception e) {
            Logger.debug("ServerPinger", "unreachable " + config.getHost() + ":" + config.getPort());
        }
        status.setStart((System.nanoTime() - begin + 999_999) / 1_000_000);
        return status;
    }
}
