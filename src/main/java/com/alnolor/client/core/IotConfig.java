package com.alnolor.client.core;

/**
 * Where the client connects: the first "host[:port]" of the configured server list.
 */
public class IotConfig {
    public static final int DEFAULT_PORT = 9960;
    public final String host;
    public final int port;

    public IotConfig(String servers) {
        String server = servers.split(";")[0].trim();
        int colon = server.lastIndexOf(':');
        host = colon > 0 ? server.substring(0, colon) : server;
        port = colon > 0 ? Integer.parseInt(server.substring(colon + 1).trim()) : DEFAULT_PORT;
    }
}
