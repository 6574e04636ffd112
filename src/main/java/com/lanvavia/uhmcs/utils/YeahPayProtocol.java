/*
 * Converts JSON messages to and from the terminal's byte framing. encodeFrame wraps a UTF-8 body
 * with header, version, big-endian length, CRC32 and trailer. FrameParser turns a stream of
 * received chunks into RxEvents for single-byte ACK/NAK, heartbeats and complete frames. The CRC
 * covers the two length bytes plus the body; crc32Value computes it once, it can be laid out in
 * either byte order, and verifyCrc accepts both. FrameParser keeps unconsumed bytes between feed
 * calls, so a frame split across several reads is reported once its last byte arrives.
 */
package com.lanvavia.uhmcs.utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * YeahPay POS serial framing.
 *
 * Frame layout:
 * AA 55 [version:1] [len:2 BE] [json …] [crc32:4] EB 90
 *
 * Heartbeat:
 * BB 5A … CC 80 (end marker within 8 bytes after BB 5A)
 *
 * ACK: 06, NAK: 21
 */
public final class YeahPayProtocol {

    public static final byte ACK = 0x06;
    public static final byte NAK = 0x21;

    public static final byte PROTOCOL_VERSION = 0x02;

    private static final int HDR0 = 0xAA;
    private static final int HDR1 = 0x55;
    private static final int TLR0 = 0xEB;
    private static final int TLR1 = 0x90;

    private static final int HB0 = 0xBB;
    private static final int HB1 = 0x5A;
    private static final int HB_END0 = 0xCC;
    private static final int HB_END1 = 0x80;

    private YeahPayProtocol() {
    }

    public static byte[] encodeFrame(String json) {
        return encodeFrame(PROTOCOL_VERSION, json);
    }

    public static byte[] encodeFrame(byte version, String json) {
        byte[] body = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        // The length field is two bytes, so a body over 65535 UTF-8 bytes cannot be framed. A null
        // json is sent as an empty body.
        if (body.length > 0xFFFF) {
            throw new IllegalArgumentException("YeahPay body too large: " + body.length);
        }
        // Example: a 300-byte body gives length bytes 01 2C. The frame is then 311 bytes (5
        // header, 300 body, 4 CRC, 2 trailer), which is the body.length + 11 capacity reserved
        // below.
        byte[] len = new byte[] {
                (byte) ((body.length >> 8) & 0xFF),
                (byte) (body.length & 0xFF)
        };
        // The CRC is taken over the length bytes followed by the body; the header and version
        // bytes are excluded.
        byte[] crc = crc32Be(len, body);
        ByteArrayOutputStream out = new ByteArrayOutputStream(body.length + 11);
        out.write(HDR0);
        out.write(HDR1);
        out.write(version & 0xFF);
        out.write(len, 0, len.length);
        out.write(body, 0, body.length);
        out.write(crc, 0, crc.length);
        out.write(TLR0);
        out.write(TLR1);
        return out.toByteArray();
    }

    /** Big-endian CRC32 bytes over length and body. */
    public static byte[] crc32Be(byte[] len, byte[] body) {
        long crc32 = crc32Value(len, body);
        return new byte[] {
                (byte) ((crc32 >> 24) & 0xFF),
                (byte) ((crc32 >> 16) & 0xFF),
                (byte) ((crc32 >> 8) & 0xFF),
                (byte) (crc32 & 0xFF)
        };
    }

    /** Little-endian CRC32 bytes over length and body. */
    public static byte[] crc32Le(byte[] len, byte[] body) {
        long crc32 = crc32Value(len, body);
        return new byte[] {
                (byte) (crc32 & 0xFF),
                (byte) ((crc32 >> 8) & 0xFF),
                (byte) ((crc32 >> 16) & 0xFF),
                (byte) ((crc32 >> 24) & 0xFF)
        };
    }

    /**
     * Updating with len and then body equals one CRC32 over their concatenation. A null part is
     * skipped, so both endian layouts and the parser's check hash the same bytes.
     */
    public static long crc32Value(byte[] len, byte[] body) {
        CRC32 crc = new CRC32();
        if (len != null) {
            crc.update(len);
        }
        if (body != null && body.length > 0) {
            crc.update(body);
        }
        return crc.getValue();
    }

    /**
     * Accepts the wire CRC in either byte order, so a peer that writes it little-endian still
     * verifies. Fewer than 4 wire bytes always fails, and only the first four are compared.
     */
    public static boolean verifyCrc(byte[] len, byte[] body, byte[] crcWire) {
        if (crcWire == null || crcWire.length < 4) {
            return false;
        }
        byte[] be = crc32Be(len, body);
        if (be[0] == crcWire[0] && be[1] == crcWire[1] && be[2] == crcWire[2] && be[3] == crcWire[3]) {
            return true;
        }
        byte[] le = crc32Le(len, body);
        return le[0] == crcWire[0] && le[1] == crcWire[1] && le[2] == crcWire[2] && le[3] == crcWire[3];
    }

    /** Last 4 wire bytes before tail (the CRC) as hex. */
    public static String frameCrcHex(byte[] frame) {
        // 11 bytes is the size of a frame with an empty body. The trailer takes the last 2 bytes,
        // so the CRC sits at length-6 through length-3.
        if (frame == null || frame.length < 11) {
            return "";
        }
        return String.format("%02x%02x%02x%02x",
                frame[frame.length - 6] & 0xFF,
                frame[frame.length - 5] & 0xFF,
                frame[frame.length - 4] & 0xFF,
                frame[frame.length - 3] & 0xFF);
    }

    public static String bytesToHex(byte[] data) {
        if (data == null || data.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * One decoded unit from the stream. Only FRAME events carry a version, a body and a meaningful
     * crcOk; the other kinds use version 0, a null body and crcOk true. A FRAME with crcOk false
     * is still delivered, so the receiver decides what to do with it.
     */
    public static final class RxEvent {
        public enum Kind {ACK, NAK, FRAME, HEARTBEAT}

        public final Kind kind;
        public final byte version;
        public final String jsonBody;
        public final boolean crcOk;

        private RxEvent(Kind kind, byte version, String jsonBody, boolean crcOk) {
            this.kind = kind;
            this.version = version;
            this.jsonBody = jsonBody;
            this.crcOk = crcOk;
        }

        public static RxEvent ack() {
            return new RxEvent(Kind.ACK, (byte) 0, null, true);
        }

        public static RxEvent nak() {
            return new RxEvent(Kind.NAK, (byte) 0, null, true);
        }

        public static RxEvent heartbeat() {
            return new RxEvent(Kind.HEARTBEAT, (byte) 0, null, true);
        }

        public static RxEvent frame(byte version, String json, boolean crcOk) {
            return new RxEvent(Kind.FRAME, version, json, crcOk);
        }
    }

    /**
     * Keeps state, so one parser belongs to one byte stream; feed and clear are synchronized on
     * the same buffer.
     */
    public static final class FrameParser {
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream(4096);

        /**
         * Re-scans everything buffered from its start on each call and emits events in stream
         * order. A byte that fits no pattern is skipped on its own. A scan that stops on an
         * incomplete pattern keeps the bytes from that point for the next call.
         */
        public synchronized List<RxEvent> feed(byte[] data) {
            List<RxEvent> events = new ArrayList<>();
            if (data == null || data.length == 0) {
                return events;
            }
            buf.write(data, 0, data.length);
            byte[] all = buf.toByteArray();
            int i = 0;
            while (i < all.length) {
                int b = all[i] & 0xFF;
                if (b == ACK) {
                    events.add(RxEvent.ack());
                    i++;
                    continue;
                }
                if (b == NAK) {
                    events.add(RxEvent.nak());
                    i++;
                    continue;
                }
                if (b == HB0) {
                    // Wait for more data before deciding on a lone start byte
                    if (i + 1 >= all.length) {
                        break;
                    }
                    if ((all[i + 1] & 0xFF) == HB1) {
                        int end = indexOfHeartbeatEnd(all, i + 2);
                        if (end < 0) {
                            // Wait for more data only while the end marker's 8-byte window is not
                            // all in; without the marker there, the start pair is skipped.
                            if (all.length < i + 11) {
                                break;
                            }
                            i++;
                            continue;
                        }
                        events.add(RxEvent.heartbeat());
                        // Resumes after the two end-marker bytes; any bytes between BB 5A and CC
                        // 80 are discarded.
                        i = end + 2;
                        continue;
                    }
                    i++;
                    continue;
                }
                if (b == HDR0) {
                    if (i + 1 >= all.length) {
                        break;
                    }
                    if ((all[i + 1] & 0xFF) == HDR1) {
                        int hdr = i;
                        // Waits until the two length bytes at hdr+3 and hdr+4 are buffered; the
                        // check also requires the byte at hdr+5.
                        if (hdr + 5 >= all.length) {
                            break;
                        }
                        byte version = all[hdr + 2];
                        byte[] len = new byte[] {all[hdr + 3], all[hdr + 4]};
                        int bodyLen = ((len[0] & 0xFF) << 8) | (len[1] & 0xFF);
                        int bodyStart = hdr + 5;
                        int crcStart = bodyStart + bodyLen;
                        int tailStart = crcStart + 4;
                        // The frame ends at crcStart+5, so every byte through that index must be
                        // buffered. Example: a 10-byte body at i=0 puts the CRC at 15..18 and the
                        // trailer at 19..20, so 21 bytes are needed. In general a frame is held
                        // until bodyLen + 11 bytes from its header are present.
                        if (crcStart + 6 > all.length) {
                            break;
                        }
                        // If the trailer is not at the computed position, the AA is treated as
                        // noise and scanning resumes at the next byte. This way a false header
                        // never swallows the bytes behind it.
                        if ((all[tailStart] & 0xFF) == TLR0
                                && (all[tailStart + 1] & 0xFF) == TLR1) {
                            byte[] wireCrc = new byte[] {
                                    all[crcStart],
                                    all[crcStart + 1],
                                    all[crcStart + 2],
                                    all[crcStart + 3]
                            };
                            byte[] body = new byte[bodyLen];
                            System.arraycopy(all, bodyStart, body, 0, bodyLen);
                            boolean crcOk = verifyCrc(len, body, wireCrc);
                            String json = new String(body, StandardCharsets.UTF_8);
                            events.add(RxEvent.frame(version, json, crcOk));
                            i = tailStart + 2;
                            continue;
                        }
                    }
                    i++;
                    continue;
                }
                i++;
            }
            // When nothing was consumed (i is 0), the buffer already holds exactly the pending
            // bytes and is left alone; otherwise it is rebuilt from the unconsumed tail.
            if (i > 0) {
                buf.reset();
                if (i < all.length) {
                    buf.write(all, i, all.length - i);
                }
            }
            return events;
        }

        public synchronized void clear() {
            buf.reset();
        }

        /**
         * Looks for CC within the 8 positions after BB 5A, and the 80 that follows may sit one
         * byte past that window. Returns the index of CC, or -1 when the marker is absent or the
         * data ends first.
         */
        private static int indexOfHeartbeatEnd(byte[] data, int from) {
            for (int j = from; j + 1 < data.length && j - from < 8; j++) {
                if ((data[j] & 0xFF) == HB_END0 && (data[j + 1] & 0xFF) == HB_END1) {
                    return j;
                }
            }
            return -1;
        }
    }
}
