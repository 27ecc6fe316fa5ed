// Stand-in for a device in AP (hotspot) mode: a UDP peer on 127.0.0.1 that takes the Wi-Fi credentials and answers with its identity.
package com.garvira.standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class WifiDeviceStandIn {
    public final String keyhash;
    public final int tenantId, devTypeId;
    /** The credentials received, once a well-formed message arrived. */
    public volatile String ssid, password;
    /** True once the phone acknowledged the identity ("0"), i.e. the device joined the network. */
    public volatile boolean online;
    private DatagramSocket socket;

    public WifiDeviceStandIn(String keyhash, int tenantId, int devTypeId) {
        this.keyhash = keyhash;
        this.tenantId = tenantId;
        this.devTypeId = devTypeId;
    }

    public WifiDeviceStandIn start(int port) throws Exception {
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread t = new Thread(this::serve, "wifi-device");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void stop() { socket.close(); }

    private void serve() {
        byte[] buf = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                if (msg.equals("1") && ssid != null) {
                    send(keyhash + "\n" + tenantId + "\n" + devTypeId, p);
                } else if (msg.equals("0") && ssid != null) {
                    online = true;
                    send("over", p);
                } else if (readCredentials(msg)) {
                    send("ok", p);
                    if (msg.endsWith("\n0")) {
                        online = true;
                        send("over", p);
                    }
                } else {
                    send("err", p);
                }
            } catch (Exception e) {
                // socket closed
            }
        }
    }

    /** "len\nssid\nlen\npassword[\n0]", each length counting the UTF-8 bytes of the next line. */
    private boolean readCredentials(String msg) {
        String[] l = msg.split("\n", -1);
        if (l.length < 4) return false;
        try {
            if (Integer.parseInt(l[0]) != l[1].getBytes(StandardCharsets.UTF_8).length
                    || Integer.parseInt(l[2]) != l[3].getBytes(StandardCharsets.UTF_8).length) return false;
        } catch (NumberFormatException e) {
            return false;
        }
        ssid = l[1];
        password = l[3];
        System.out.println("wifi device joins " + ssid);
        return true;
    }

    private void send(String text, DatagramPacket to) throws Exception {
        byte[] b = text.getBytes(StandardCharsets.US_ASCII);
        socket.send(new DatagramPacket(b, b.length, to.getSocketAddress()));
    }
}
