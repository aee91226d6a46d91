/*
 * Stand-in for the Wi-Fi LED bulb, which is a device and is not rebuilt here: it listens for the
 * app's UDP datagrams on 127.0.0.1:8888 and prints the text of each on a line of its own.
 * Start it with `java stubs/Bulb.java`.
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class Bulb {
    public static void main(String[] args) throws Exception {
        try (DatagramSocket socket = new DatagramSocket(8888, InetAddress.getByName("127.0.0.1"))) {
            byte[] buffer = new byte[1024];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                System.out.println(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            }
        }
    }
}
