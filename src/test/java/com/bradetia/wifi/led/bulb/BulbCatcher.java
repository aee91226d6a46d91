package com.bradetia.wifi.led.bulb;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * Catches what the app sends to the bulb: the datagrams that reach the bulb's port on bulb.address,
 * which the pom sets to this machine for the tests.
 */
public class BulbCatcher implements AutoCloseable {

    private final DatagramSocket socket;

    public BulbCatcher() throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(System.getProperty("bulb.address"), 8888));
    }

    /** The text of the next datagram, or null when none comes within timeoutMs. */
    public String next(int timeoutMs) throws IOException {
        socket.setSoTimeout(timeoutMs);
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        try {
            socket.receive(packet);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
    }

    /** The text of the next datagram, which must come within 3 s. */
    public String next() throws IOException {
        String text = next(3000);
        assertNotNull("nothing reached the bulb", text);
        return text;
    }

    /** Passes over other datagrams until one with the expected text comes, which must be within 3 s. */
    public void await(String expected) throws IOException {
        long end = System.currentTimeMillis() + 3000;
        String text;
        do {
            text = next((int) Math.max(1, end - System.currentTimeMillis()));
            assertNotNull(expected + " did not reach the bulb", text);
        } while (!text.equals(expected));
    }

    /** Passes over what comes until nothing more does for ms; returns the last text, or null. */
    public String drain(int ms) throws IOException {
        String last = null;
        for (String text = next(ms); text != null; text = next(ms)) {
            last = text;
        }
        return last;
    }

    public void assertNothingWithin(int ms) throws IOException {
        assertNull(next(ms));
    }

    @Override
    public void close() {
        socket.close();
    }
}
