/*
 * Turns the bytes of an IPP response into a version, a status code, a request id and a list of
 * Group objects from the XML tree classes. decode walks a big-endian ByteBuffer: an 8-byte header,
 * then one tag at a time until the end-of-attributes tag. A delimiter tag opens a new Group. A
 * value tag is followed by a length-prefixed name and value, and becomes an Attribute whose text
 * comes from valueText and whose syntax label comes from syntaxName. A value with an empty name is
 * added to the previous Element, so every value of a 1setOf ends up under one name. Any short read
 * surfaces as EncodingException.
 */
package com.pelrinex.android.encoding;

import com.pelrinex.android.xml.tree.Attribute;
import com.pelrinex.android.xml.tree.Element;
import com.pelrinex.android.xml.tree.Group;

import java.nio.ByteBuffer;
import java.nio.BufferUnderflowException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An IPP response (RFC 8010, 3.1.1): version, status code, request id and the attribute groups.
 */
public class IppResponse {

    private final int majorVersion;
    private final int minorVersion;
    private final short statusCode;
    private final int requestId;
    private final List<Group> groups;

    private IppResponse(int majorVersion, int minorVersion, short statusCode, int requestId, List<Group> groups) {
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.statusCode = statusCode;
        this.requestId = requestId;
        this.groups = groups;
    }

    public int getRequestId() {
        return requestId;
    }

    public short getStatusCode() {
        return statusCode;
    }

    public String getVersion() {
        return majorVersion + "." + minorVersion;
    }

    public List<Group> getGroups() {
        return groups;
    }

    /**
     * Reads a response; anything after the end-of-attributes tag is data and is ignored.
     */
    public static IppResponse decode(byte[] data) throws EncodingException {
        try {
            ByteBuffer in = ByteBuffer.wrap(data);
            // The mask reads the byte as unsigned (0 to 255). ByteBuffer defaults to big-endian,
            // which is the byte order IPP uses.
            int major = in.get() & 0xFF;
            int minor = in.get() & 0xFF;
            // The code is kept as a signed short; IppStatusUtil masks it back to the range 0 to
            // 65535.
            short status = in.getShort();
            int requestId = in.getInt();
            List<Group> groups = new ArrayList<>();
            Group group = null;
            Element element = null;
            while (true) {
                // The mask keeps tags of 0x80 and above positive, so the int comparisons below
                // hold.
                int tag = in.get() & 0xFF;
                // The end tag (0x03) is checked before the delimiter range below, so it ends the
                // loop instead of opening a group.
                if (tag == TlvElement.END_OF_ATTRIBUTES_TAG) {
                    break;
                }
                // Tags 0x00 to 0x0F are delimiters. Clearing element means the first value in the
                // new group always starts a new Element, even if its name is empty.
                if (tag < 0x10) {
                    group = new Group(groupName(tag));
                    groups.add(group);
                    element = null;
                    continue;
                }
                String name = readString(in);
                // The length is read as unsigned, so a value can be up to 65535 bytes.
                byte[] value = new byte[in.getShort() & 0xFFFF];
                in.get(value);
                if (tag == 0x7F) {
                    // extended value tag: the 4-byte tag sits in the value
                    ByteBuffer ext = ByteBuffer.wrap(value);
                    // If the value is shorter than 4 bytes, this throws BufferUnderflowException,
                    // which is reported as a truncated response.
                    ext.getInt();
                    value = new byte[ext.remaining()];
                    ext.get(value);
                }
                // The name and value are read before this check, so the message can name the stray
                // attribute.
                if (group == null) {
                    throw new EncodingException("Attribute outside a group: " + name);
                }
                // Example: the values "a" and "b" of one attribute arrive as ("media", "a") then
                // ("", "b"); both become Attributes of the single Element "media".
                if (!name.isEmpty() || element == null) {
                    element = new Element(name);
                    group.getElements().add(element);
                }
                // For an extended tag 0x7F, the original tag is passed on, so the syntax reads
                // "tag-0x7f" and the text is the bytes after the 4-byte tag, decoded as UTF-8.
                element.getAttributes().add(new Attribute(valueText(tag, value), syntaxName(tag)));
            }
            return new IppResponse(major, minor, status, requestId, groups);
        } catch (BufferUnderflowException e) {
            throw new EncodingException("Truncated IPP response");
        }
    }

    /**
     * Reads a 2-byte unsigned length followed by that many UTF-8 bytes. It serves for attribute
     * names and for the text part of the WithLanguage values.
     */
    private static String readString(ByteBuffer in) {
        byte[] bytes = new byte[in.getShort() & 0xFFFF];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Tags without a listed name keep their number, for example 0x08 gives "group-0x08".
     */
    private static String groupName(int tag) {
        switch (tag) {
            case 0x01: return "operation-attributes-tag";
            case 0x02: return "job-attributes-tag";
            case 0x04: return "printer-attributes-tag";
            case 0x05: return "unsupported-attributes-tag";
            case 0x06: return "subscription-attributes-tag";
            case 0x07: return "event-notification-attributes-tag";
            default: return String.format("group-0x%02x", tag);
        }
    }

    private static String syntaxName(int tag) {
        switch (tag) {
            case 0x10: return "unsupported";
            case 0x12: return "unknown";
            case 0x13: return "no-value";
            case 0x21: return "integer";
            case 0x22: return "boolean";
            case 0x23: return "enum";
            case 0x30: return "octetString";
            case 0x31: return "dateTime";
            case 0x32: return "resolution";
            case 0x33: return "rangeOfInteger";
            case 0x34: return "begCollection";
            case 0x35: return "textWithLanguage";
            case 0x36: return "nameWithLanguage";
            case 0x37: return "endCollection";
            case 0x41: return "textWithoutLanguage";
            case 0x42: return "nameWithoutLanguage";
            case 0x44: return "keyword";
            case 0x45: return "uri";
            case 0x46: return "uriScheme";
            case 0x47: return "charset";
            case 0x48: return "naturalLanguage";
            case 0x49: return "mimeMediaType";
            case 0x4A: return "memberAttrName";
            default: return String.format("tag-0x%02x", tag);
        }
    }

    /**
     * Syntaxes of fixed size give an empty string when the length does not match. Examples:
     * integer 00 00 01 2C gives "300"; a range of 1 and 5 gives "1-5"; resolution 600, 600 with
     * units byte 3 gives "600x600dpi", and any other units byte gives dpcm.
     */
    private static String valueText(int tag, byte[] value) {
        ByteBuffer v = ByteBuffer.wrap(value);
        switch (tag) {
            case 0x21:
            case 0x23:
                return value.length == 4 ? String.valueOf(v.getInt()) : "";
            case 0x22:
                return value.length == 1 ? String.valueOf(value[0] != 0) : "";
            case 0x33:
                return value.length == 8 ? v.getInt() + "-" + v.getInt() : "";
            case 0x32:
                return value.length == 9 ? v.getInt() + "x" + v.getInt() + (v.get() == 3 ? "dpi" : "dpcm") : "";
            case 0x35:
            case 0x36:
                // language and text, each with a 2-byte length
                if (value.length < 4) return "";
                // For the value 00 02 'e' 'n' 00 03 'a' 'b' 'c', the language length is 2, so the
                // position moves to 4 and readString returns "abc"; the language itself is
                // dropped.
                v.position(2 + (v.getShort() & 0xFFFF));
                return readString(v);
            case 0x31:
                StringBuilder hex = new StringBuilder();
                for (byte b : value) hex.append(String.format("%02x", b));
                return hex.toString();
            // Keywords, URIs, names, octet strings and out-of-band tags such as no-value (whose
            // value is empty, giving "") all come out as UTF-8 text.
            default:
                return new String(value, StandardCharsets.UTF_8);
        }
    }
}
