package servers;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the message server (stubs/): listens for the app's IM and NM links on this machine.
 * Each packet is a 4-byte big-endian length and a flat UTF-8 JSON object with a "type".
 * Registrations are answered with an opstatus, heartbeats with a heartbeat, and an "im" sync
 * request (channelid, msgid) with that channel's messages after msgid. Lines on standard input
 * push messages:
 *   nm CHANNELID TITLE MESSAGE...   a notification to every NM link
 *   im CHANNELID MESSAGE...         a chat message to every IM link, kept for sync
 *
 * Run: java stubs/servers/MessageServer.java [IMPORT (32134) NMPORT (32135)]
 */
public class MessageServer {
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)");
    private final List<ServerSocket> listeners = new ArrayList<>();
    private final List<DataOutputStream> imLinks = new CopyOnWriteArrayList<>();
    private final List<DataOutputStream> nmLinks = new CopyOnWriteArrayList<>();
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private final Map<String, List<Map<String, String>>> channels = new LinkedHashMap<>();
    private int lastMsgid = 0;
    /** Every packet received and answered, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    public static MessageServer start(int imPort, int nmPort) throws IOException {
        MessageServer server = new MessageServer();
        server.listen(imPort, server.imLinks);
        server.listen(nmPort, server.nmLinks);
        return server;
    }

    private void listen(int port, List<DataOutputStream> links) throws IOException {
        ServerSocket listener = new ServerSocket();
        // Started again at once after a stop, while the dropped links still linger.
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(InetAddress.getByName("localhost"), port));
        listeners.add(listener);
        new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket socket = listener.accept();
                    new Thread(() -> serve(socket, links)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }

    private void serve(Socket socket, List<DataOutputStream> links) {
        DataOutputStream out = null;
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            sockets.add(socket);
            links.add(out);
            while (true) {
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                String packet = new String(body, StandardCharsets.UTF_8);
                System.out.println("message server got: " + packet);
                Map<String, String> fields = parse(packet);
                String type = fields.get("type");
                if ("notifyregister".equals(type) || "imregister".equals(type)) {
                    send(out, Map.of("type", type, "opstatus", "success"));
                } else if ("heartbeat".equals(type)) {
                    send(out, Map.of("type", "heartbeat"));
                } else if ("im".equals(type)) {
                    int after = Integer.parseInt(fields.getOrDefault("msgid", "0"));
                    for (Map<String, String> message : messages(fields.get("channelid"))) {
                        if (Integer.parseInt(message.get("msgid")) > after) send(out, message);
                    }
                }
                // Kept once answered, so that what is pushed after it reaches the app after the answer.
                received.add(packet);
            }
        } catch (IOException e) {
            // the link dropped
        } finally {
            links.remove(out);
            sockets.remove(socket);
        }
    }

    private synchronized List<Map<String, String>> messages(String channelid) {
        return new ArrayList<>(channels.getOrDefault(channelid, List.of()));
    }

    /** Handles one input line: "nm CHANNELID TITLE MESSAGE..." or "im CHANNELID MESSAGE...". */
    public void push(String line) {
        String[] words = line.trim().split(" ", 4);
        Map<String, String> packet = new LinkedHashMap<>();
        if (words[0].equals("nm") && words.length == 4) {
            packet.put("type", "nm");
            packet.put("channelid", words[1]);
            packet.put("title", words[2]);
            packet.put("msg", words[3]);
            for (DataOutputStream link : nmLinks) send(link, packet);
        } else if (words[0].equals("im") && words.length >= 3) {
            synchronized (this) {
                packet.put("type", "im");
                packet.put("channelid", words[1]);
                packet.put("msg", line.trim().split(" ", 3)[2]);
                packet.put("msgid", String.valueOf(++lastMsgid));
                channels.computeIfAbsent(words[1], k -> new ArrayList<>()).add(packet);
            }
            for (DataOutputStream link : imLinks) send(link, packet);
        } else {
            System.out.println("usage: nm CHANNELID TITLE MESSAGE... | im CHANNELID MESSAGE...");
        }
    }

    public void stop() throws IOException {
        for (ServerSocket listener : listeners) listener.close();
        for (Socket socket : sockets) socket.close();
    }

    static Map<String, String> parse(String json) {
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher m = FIELD.matcher(json);
        while (m.find()) {
            String value = m.group(3) != null ? m.group(3).replaceAll("\\\\(.)", "$1") : m.group(2);
            fields.put(m.group(1), value);
        }
        return fields;
    }

    private static void send(DataOutputStream out, Map<String, String> packet) {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> field : packet.entrySet()) {
            if (json.length() > 1) json.append(',');
            json.append('"').append(field.getKey()).append("\":\"")
                .append(field.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        byte[] body = json.append('}').toString().getBytes(StandardCharsets.UTF_8);
        synchronized (out) {
            try {
                out.writeInt(body.length);
                out.write(body);
                out.flush();
            } catch (IOException e) {
                // the link dropped; its reader removes it
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int imPort = args.length > 1 ? Integer.parseInt(args[0]) : 32134;
        int nmPort = args.length > 1 ? Integer.parseInt(args[1]) : 32135;
        MessageServer server = start(imPort, nmPort);
        System.out.println("message server on localhost: IM " + imPort + ", NM " + nmPort);
        BufferedReader lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = lines.readLine(); line != null; line = lines.readLine()) {
            if (!line.isBlank()) server.push(line);
        }
    }
}
