/*
 * Builds single items of an IPP request and turns each into bytes. The constants supply the
 * delimiter and value tag numbers. string and integer convert a Java value into the value bytes,
 * and toBytes writes either just the tag, for a delimiter, or the full tag, name length, name,
 * value length and value layout with big-endian 2-byte lengths.
 */
package com.pelrinex.android.encoding;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * One tag-length-value item of an IPP message (RFC 8010, 3.1): a group delimiter tag on its own,
 * or an attribute value as value-tag, name-length, name, value-length, value. An additional value
 * of a 1setOf attribute has an empty name. EncodableTable writes these in the order of {@link #order}.
 */
public class TlvElement {

    // Delimiter tags
    public static final byte OPERATION_ATTRIBUTES_TAG = 0x01;
    public static final byte JOB_ATTRIBUTES_TAG = 0x02;
    public static final byte END_OF_ATTRIBUTES_TAG = 0x03;
    public static final byte PRINTER_ATTRIBUTES_TAG = 0x04;

    // Value tags
    public static final byte INTEGER = 0x21;
    public static final byte BOOLEAN = 0x22;
    public static final byte ENUM = 0x23;
    public static final byte TEXT = 0x41;
    public static final byte NAME = 0x42;
    public static final byte KEYWORD = 0x44;
    public static final byte URI = 0x45;
    public static final byte CHARSET = 0x47;
    public static final byte NATURAL_LANGUAGE = 0x48;
    public static final byte MIME_MEDIA_TYPE = 0x49;

    /**
     * This field is public and not final, so a holder can reorder the element after it is built.
     */
    public int order;
    private final byte tag;
    private final String name;
    private final byte[] value;

    /** A group delimiter. */
    public TlvElement(int order, byte groupTag) {
        this(order, groupTag, null, null);
    }

    public TlvElement(int order, byte valueTag, String name, byte[] value) {
        this.order = order;
        this.tag = valueTag;
        this.name = name;
        this.value = value;
    }

    /**
     * The value is encoded as UTF-8, so its byte length, not its character count, is what the
     * 0x7FFF limit checks. A null value throws NullPointerException.
     */
    public static TlvElement string(int order, byte valueTag, String name, String value) {
        return new TlvElement(order, valueTag, name, value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The value is written big-endian in two's complement: 300 gives 00 00 01 2C, and -1 gives FF
     * FF FF FF.
     */
    public static TlvElement integer(int order, byte valueTag, String name, int value) {
        return new TlvElement(order, valueTag, name,
                new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
    }

    public byte[] toBytes() throws EncodingException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        // An element is treated as a delimiter only when both name and value are null; it is then
        // a single tag byte.
        if (name == null && value == null) {
            return out.toByteArray();
        }
        // A null name with a value present is written with a zero name length, which marks an
        // additional value of the previous attribute.
        byte[] nameBytes = name == null ? new byte[0] : name.getBytes(StandardCharsets.UTF_8);
        byte[] valueBytes = value == null ? new byte[0] : value;
        // The limit of 32767 bytes keeps each length within a positive signed 16-bit number.
        if (nameBytes.length > 0x7FFF || valueBytes.length > 0x7FFF) {
            throw new EncodingException("Attribute too long: " + name);
        }
        writeShort(out, nameBytes.length);
        out.write(nameBytes, 0, nameBytes.length);
        writeShort(out, valueBytes.length);
        out.write(valueBytes, 0, valueBytes.length);
        return out.toByteArray();
    }

    /**
     * ByteArrayOutputStream.write keeps only the low 8 bits of each call, so this writes the low
     * 16 bits of value, high byte first.
     */
    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value >> 8);
        out.write(value);
    }
}
