/*
 * Builds the single-question PTR query that MdnsDiscovery sends, and turns response packets back
 * into service entries. parse reads a DNS message: it checks the response bit, skips the questions
 * and reads every answer, authority and additional record. Names, including compressed ones, go
 * through readName, and any fault keeps the records read so far. collect then links the records:
 * the PTR for the type names an instance, SRV and TXT are matched by that instance name, and the A
 * record is matched by the SRV target. The value classes compare by content.
 */
package com.pelrinex.android.view.printer.wifi.discovery;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * DNS-SD records (RFC 6763) as mDNS (RFC 6762) carries them: the query for a service type and the
 * PTR, SRV, TXT and A records of the answers, joined into one ServiceEntry per service instance.
 */
public class MdnsServices {

    /**
     * Standard DNS resource-record type codes; records of any other type are kept but carry no
     * data.
     */
    static final int TYPE_A = 1;
    static final int TYPE_PTR = 12;
    static final int TYPE_TXT = 16;
    static final int TYPE_SRV = 33;
    private static final int CLASS_IN = 1;
    /** Top bit of a question's class: ask for a unicast answer (RFC 6762, 5.4). */
    private static final int UNICAST_RESPONSE = 0x8000;

    /**
     * IPv4 address as dotted text, compared by value.
     */
    public static class A {
        public final String address;

        A(String address) {
            this.address = address;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof A && Objects.equals(address, ((A) o).address);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(address);
        }
    }

    /**
     * Target host name and port from an SRV record; priority and weight are not kept.
     */
    public static class SRV {
        public final String target;
        public final int port;

        SRV(String target, int port) {
            this.target = target;
            this.port = port;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof SRV && Objects.equals(target, ((SRV) o).target) && port == ((SRV) o).port;
        }

        @Override
        public int hashCode() {
            return Objects.hash(target, port);
        }
    }

    /**
     * TXT key/value pairs; an entry without '=' maps to an empty value.
     */
    public static class TXT {
        public final Map<String, String> attributes;

        TXT(Map<String, String> attributes) {
            this.attributes = attributes;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof TXT && attributes.equals(((TXT) o).attributes);
        }

        @Override
        public int hashCode() {
            return attributes.hashCode();
        }
    }

    /**
     * Complete instance: collect only builds one when the SRV and A records are present, and fills
     * in an empty TXT when none is found.
     */
    public static class ServiceEntry {
        public final A ipRecord;
        public final SRV srvRecord;
        public final TXT txtRecord;

        ServiceEntry(A ipRecord, SRV srvRecord, TXT txtRecord) {
            this.ipRecord = ipRecord;
            this.srvRecord = srvRecord;
            this.txtRecord = txtRecord;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ServiceEntry)) return false;
            ServiceEntry other = (ServiceEntry) o;
            // All three parts must be non-null, which collect ensures.
            return ipRecord.equals(other.ipRecord) && srvRecord.equals(other.srvRecord) && txtRecord.equals(other.txtRecord);
        }

        @Override
        public int hashCode() {
            return Objects.hash(ipRecord, srvRecord, txtRecord);
        }

        @Override
        public String toString() {
            return ipRecord.address + " " + srvRecord.target + ":" + srvRecord.port + " " + txtRecord.attributes;
        }
    }

    /** One resource record of an answer. */
    static class Record {
        /**
         * Owner name of the record. Only the field matching the record's type is set; the rest
         * stay null.
         */
        String name;
        int type;
        long ttl;
        String ptrName;
        SRV srv;
        TXT txt;
        A a;
    }

    /**
     * A query with one question: PTR records of the service type (e.g. "_ipp._tcp.local").
     */
    static byte[] query(String serviceName) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // id 0, flags 0, one question, no records
        byte[] header = {0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0};
        out.write(header, 0, header.length);
        writeName(out, serviceName);
        // Two-byte type 0x000C (PTR), written high byte first.
        out.write(0);
        out.write(TYPE_PTR);
        // Class bytes 0x80 0x01: the unicast-response bit plus IN. write(int) keeps only the low 8
        // bits.
        out.write((UNICAST_RESPONSE | CLASS_IN) >> 8);
        out.write(CLASS_IN);
        return out.toByteArray();
    }

    private static void writeName(ByteArrayOutputStream out, String name) {
        // For example, "_ipp._tcp.local" becomes 4 "_ipp" 4 "_tcp" 5 "local" 0, with each label
        // prefixed by its byte length.
        for (String label : name.split("\\.")) {
            byte[] bytes = label.getBytes(StandardCharsets.UTF_8);
            out.write(bytes.length);
            out.write(bytes, 0, bytes.length);
        }
        out.write(0);
    }

    /**
     * The records of a response (answers, authority and additional sections). A query or a
     * malformed packet gives none.
     */
    static List<Record> parse(byte[] packet, int length) {
        List<Record> records = new ArrayList<>();
        try {
            // Positions are absolute offsets into the packet, which compression pointers need.
            ByteBuffer in = ByteBuffer.wrap(packet, 0, length);
            in.getShort();
            int flags = in.getShort() & 0xFFFF;
            // The top flag bit marks a response; a query, including one looped back from this
            // device, yields no records.
            if ((flags & 0x8000) == 0) {
                return records;
            }
            int questions = in.getShort() & 0xFFFF;
            // Answers, authority and additional records are read as one run.
            int count = (in.getShort() & 0xFFFF) + (in.getShort() & 0xFFFF) + (in.getShort() & 0xFFFF);
            for (int i = 0; i < questions; i++) {
                readName(in);
                // The question's type and class are skipped.
                in.getInt();
            }
            for (int i = 0; i < count; i++) {
                Record record = new Record();
                record.name = readName(in);
                record.type = in.getShort() & 0xFFFF;
                in.getShort();
                // The TTL is masked to an unsigned value; 0 marks a goodbye in collect.
                record.ttl = in.getInt() & 0xFFFFFFFFL;
                int dataLength = in.getShort() & 0xFFFF;
                // end is computed from the data length so the position can be reset after any
                // type, whatever the parser consumed.
                int end = in.position() + dataLength;
                switch (record.type) {
                    case TYPE_PTR:
                        record.ptrName = readName(in);
                        break;
                    case TYPE_SRV:
                        // Priority and weight are skipped.
                        in.getShort();
                        in.getShort();
                        int port = in.getShort() & 0xFFFF;
                        record.srv = new SRV(readName(in), port);
                        break;
                    case TYPE_TXT:
                        record.txt = new TXT(readTxt(in, end));
                        break;
                    case TYPE_A:
                        record.a = new A((in.get() & 0xFF) + "." + (in.get() & 0xFF) + "." + (in.get() & 0xFF) + "." + (in.get() & 0xFF));
                        break;
                    default:
                        break;
                }
                // A data length pointing past the packet throws IllegalArgumentException here,
                // which ends parsing below.
                in.position(end);
                records.add(record);
            }
        } catch (BufferUnderflowException | IllegalArgumentException e) {
            // keep the records read before the fault
        }
        return records;
    }

    private static Map<String, String> readTxt(ByteBuffer in, int end) {
        Map<String, String> attributes = new HashMap<>();
        while (in.position() < end) {
            // Each TXT string is prefixed by its length byte. A length reaching past the packet
            // throws BufferUnderflowException.
            byte[] bytes = new byte[in.get() & 0xFF];
            in.get(bytes);
            String entry = new String(bytes, StandardCharsets.UTF_8);
            // An empty string carries no attribute and is skipped.
            if (entry.isEmpty()) continue;
            int equals = entry.indexOf('=');
            if (equals < 0) {
                attributes.put(entry, "");
            } else {
                // For example, "a=b" gives key "a" and value "b". A repeated key keeps its last
                // value.
                attributes.put(entry.substring(0, equals), entry.substring(equals + 1));
            }
        }
        return attributes;
    }

    /** A name, following compression pointers (RFC 1035, 4.1.4). */
    private static String readName(ByteBuffer in) {
        StringBuilder name = new StringBuilder();
        int resume = -1;
        int jumps = 0;
        while (true) {
            int length = in.get() & 0xFF;
            if (length == 0) {
                break;
            }
            // Both top bits set mark a two-byte pointer. For example, bytes 0xC0 0x0C point to
            // offset 12, just after the header.
            if ((length & 0xC0) == 0xC0) {
                int pointer = ((length & 0x3F) << 8) | (in.get() & 0xFF);
                // Only the first jump records where to resume, so after a chain of pointers the
                // buffer continues right after the first pointer.
                if (resume < 0) resume = in.position();
                // More than 32 jumps is taken as a pointer loop and ends parsing through the
                // caller's catch.
                if (++jumps > 32) throw new IllegalArgumentException("name loop");
                in.position(pointer);
                continue;
            }
            byte[] label = new byte[length];
            in.get(label);
            if (name.length() > 0) name.append('.');
            name.append(new String(label, StandardCharsets.UTF_8));
        }
        // Without a pointer, the position already sits after the terminating zero byte.
        if (resume >= 0) in.position(resume);
        return name.toString();
    }

    /**
     * Joins the records into entries keyed by service instance name, for instances of the given
     * service that have SRV, TXT and an A record for the SRV target. Instances whose PTR has
     * a TTL of 0 (a goodbye) get a null entry.
     */
    static Map<String, ServiceEntry> collect(String serviceName, List<Record> records) {
        Map<String, ServiceEntry> entries = new HashMap<>();
        for (Record ptr : records) {
            // Only PTR records owned by the queried type are used, compared case-insensitively
            // like all names here.
            if (ptr.type != TYPE_PTR || !ptr.name.equalsIgnoreCase(serviceName)) continue;
            if (ptr.ttl == 0) {
                // A goodbye gives a null entry. A later PTR for the same instance in the list can
                // overwrite it, and a later goodbye can overwrite a complete entry.
                entries.put(ptr.ptrName, null);
                continue;
            }
            SRV srv = null;
            TXT txt = null;
            for (Record r : records) {
                if (!r.name.equalsIgnoreCase(ptr.ptrName)) continue;
                // When several records match, the last one wins.
                if (r.srv != null) srv = r.srv;
                if (r.txt != null) txt = r.txt;
            }
            A a = null;
            if (srv != null) {
                for (Record r : records) {
                    if (r.a != null && r.name.equalsIgnoreCase(srv.target)) a = r.a;
                }
            }
            // An instance without SRV or a matching A record is left out entirely, not stored as
            // null.
            if (srv != null && a != null) {
                entries.put(ptr.ptrName, new ServiceEntry(a, srv, txt != null ? txt : new TXT(new HashMap<>())));
            }
        }
        return entries;
    }
}
