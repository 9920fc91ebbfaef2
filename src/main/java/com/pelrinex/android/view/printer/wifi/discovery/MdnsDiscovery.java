package com.pelrinex.android.view.printer.wifi.discovery;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds the services of one type on the local network with mDNS (RFC 6762) and DNS-SD
 * (RFC 6763): every few seconds it sends a one-shot PTR query for the type and collects the
 * PTR, SRV, TXT and A records that come back. The listener hears of every change on the main
 * thread; a service that stops answering is dropped after the debounce time.
 *
 * The address and port queried are settings: the system properties {@value #ADDRESS_PROPERTY}
 * and {@value #PORT_PROPERTY}, by default the mDNS group 224.0.0.251 and port 5353. Runs and
 * tests set them to 127.0.0.1 and the port of a local responder.
 */
public class MdnsDiscovery {

    public static final String ADDRESS_PROPERTY = "pelrinex.mdns.address";
    public static final String PORT_PROPERTY = "pelrinex.mdns.port";
    public static final String DEFAULT_ADDRESS = "224.0.0.251";
    public static final int DEFAULT_PORT = 5353;
    static final int QUERY_INTERVAL_MS = 2000;

    public interface Listener {
        void onServicesChanged(Map<String, MdnsServices.ServiceEntry> services);
    }

    private final String serviceName;
    private final Listener listener;
    private final int debounceMs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, MdnsServices.ServiceEntry> services = new HashMap<>();
    private ExpiringMap<String, MdnsServices.ServiceEntry> expiring;
    private Set<String> lastSeen = new HashSet<>();
    private volatile Thread thread;
    private volatile MulticastSocket socket;

    public MdnsDiscovery(Context context, String serviceType, Listener listener, int debounceMs) {
        this.serviceName = serviceType.endsWith(".local") ? serviceType : serviceType + ".local";
        this.listener = listener;
        this.debounceMs = debounceMs;
    }

    public synchronized void start() {
        if (thread != null) {
            return;
        }
        Thread worker = new Thread(this::run, "mdns-discovery");
        worker.setDaemon(true);
        thread = worker;
        worker.start();
    }

    public synchronized void stop() {
        Thread worker = thread;
        thread = null;
        if (socket != null) {
            socket.close();
        }
        if (worker != null) {
            worker.interrupt();
        }
        handler.post(() -> {
            if (expiring != null) {
                expiring.clear();
            }
            services.clear();
            lastSeen = new HashSet<>();
        });
    }

    private void run() {
        Thread self = Thread.currentThread();
        try (MulticastSocket s = new MulticastSocket(0)) {
            socket = s;
            // RFC 6762, 11: mDNS packets go out with an IP TTL of 255.
            s.setTimeToLive(255);
            InetAddress address = InetAddress.getByName(System.getProperty(ADDRESS_PROPERTY, DEFAULT_ADDRESS));
            int port = Integer.parseInt(System.getProperty(PORT_PROPERTY, String.valueOf(DEFAULT_PORT)));
            byte[] query = MdnsServices.query(serviceName);
            byte[] buffer = new byte[9000];
            while (thread == self) {
                try {
                    s.send(new DatagramPacket(query, query.length, address, port));
                } catch (IOException e) {
                    // the network is gone for now; listen out this round and query again next
                }
                List<MdnsServices.Record> records = new ArrayList<>();
                long end = System.currentTimeMillis() + QUERY_INTERVAL_MS;
                long left;
                while ((left = end - System.currentTimeMillis()) > 0 && thread == self) {
                    s.setSoTimeout((int) left);
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        s.receive(packet);
                    } catch (SocketTimeoutException e) {
                        break;
                    }
                    try {
                        records.addAll(MdnsServices.parse(packet.getData(), packet.getLength()));
                    } catch (RuntimeException e) {
                        // a malformed or truncated answer from another device; skip it
                    }
                }
                final Map<String, MdnsServices.ServiceEntry> found = MdnsServices.collect(serviceName, records);
                if (thread == self) {
                    handler.post(() -> apply(self, found));
                }
            }
        } catch (IOException | RuntimeException e) {
            // the socket was closed by stop(), or the network is gone; nothing more to find
        } finally {
            synchronized (this) {
                // a round ended by a network fault lets the next start() begin again
                if (thread == self) {
                    thread = null;
                }
            }
        }
    }

    /**
     * On the main thread: passes what one round of queries found to the expiring map, which
     * hands it on to the listener (removals after the debounce time).
     */
    private void apply(Thread round, Map<String, MdnsServices.ServiceEntry> found) {
        if (thread != round) {
            return;
        }
        if (expiring == null) {
            expiring = new ExpiringMap<>(debounceMs, (key, value) -> {
                if (value == null) {
                    services.remove(key);
                } else {
                    services.put(key, value);
                }
                listener.onServicesChanged(new HashMap<>(services));
            });
        }
        Set<String> seen = new HashSet<>();
        for (Map.Entry<String, MdnsServices.ServiceEntry> entry : found.entrySet()) {
            if (entry.getValue() != null) {
                seen.add(entry.getKey());
            }
            expiring.put(entry.getKey(), entry.getValue());
        }
        // Only a service that went missing in this round gets its removal scheduled; a
        // repeated null would push the removal back.
        for (String key : lastSeen) {
            if (!found.containsKey(key)) {
                expiring.put(key, null);
            }
        }
        lastSeen = seen;
    }
}
