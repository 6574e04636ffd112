/*
 * Encodes NETS terminal commands into frames, sends each over its own TCP connection and decodes
 * the answer into a tag-to-value map. The command factories fill a LinkedHashMap and hand it to
 * buildFrame. executeCommand runs sendUntilAck, sets the answer timeout from the function code,
 * reads frames until lrcValid passes, then calls parseFrame, which checks nothing itself. One
 * catch turns every failure, parse errors included, into the error map.
 */
package com.lanvavia.uhmcs.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * NETS terminal ECR link over TCP (POS = client, one request per connection).
 *
 * Frame: STX [LEN: 2 bytes BCD] [MESSAGE] ETX [LRC: XOR of LEN … ETX]
 * MESSAGE: [ECR id: 12] [FC: 2] [request: version "01" / response: response code] [RFU "0"] FS,
 * then fields [tag: 2] [len: 2 bytes BCD] [value] FS.
 * Handshake: POS sends the frame, terminal ACKs (NAK → resend, max 3 tries), terminal sends its
 * answer, POS ACKs it (NAK on a bad LRC, max 3 tries).
 * The frame codec is public: the terminal side uses the same one.
 */
public class EcrSocketManager {

    public static final byte STX = 0x02;
    public static final byte ETX = 0x03;
    public static final byte ACK = 0x06;
    public static final byte NAK = 0x15;
    public static final byte FS = 0x1C;

    private static final String VERSION = "01";
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int ACK_TIMEOUT_MS = 3000;
    private static final int MAX_TRIES = 3;

    /**
     * Sends one command and waits for the terminal's answer. Never throws: a link or protocol
     * failure gives {"Error": reason, "ResponseCode": "99"}; an answer gives FunctionCode,
     * ResponseCode, 状态 and its fields by tag.
     */
    public Map<String, String> executeCommand(String ip, int port, byte[] command) {
        // Try-with-resources closes the socket on every return or exception, so each command gets
        // a fresh connection.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            sendUntilAck(socket, in, out, command);
            // 终端可能要等收银员/顾客操作：FC 56 等 60 秒，作废/退款等 120 秒
            socket.setSoTimeout("56".equals(functionCodeOf(command)) ? 60000 : 120000);
            // Each bad-LRC answer is NAKed and the next frame is read. The third bad one throws
            // into the catch below, so the loop ends only by return or exception.
            for (int tries = 1; ; tries++) {
                byte[] frame = readFrame(in);
                if (lrcValid(frame)) {
                    out.write(ACK);
                    out.flush();
                    Map<String, String> fields = parseFrame(frame);
                    String code = fields.get("ResponseCode");
                    // 状态 reads 成功 only for response code 00 and 失败 otherwise, in both cases
                    // followed by the code in parentheses.
                    fields.put("状态", ("00".equals(code) ? "成功 (" : "失败 (") + code + ")");
                    return fields;
                }
                out.write(NAK);
                out.flush();
                if (tries >= MAX_TRIES) {
                    throw new IOException("Bad LRC in terminal answer");
                }
            }
        } catch (Exception e) {
            Map<String, String> err = new HashMap<>();
            // Exceptions without a message report their class name instead, such as
            // SocketTimeoutException. Callers can test ResponseCode 99 alone.
            err.put("Error", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
            err.put("ResponseCode", "99");
            return err;
        }
    }

    private static void sendUntilAck(Socket socket, InputStream in, OutputStream out, byte[] command)
            throws IOException {
        // Each try resends the whole frame and reads one byte. Silence past 3000 ms throws
        // SocketTimeoutException, and end of stream or any byte other than NAK fails at once.
        socket.setSoTimeout(ACK_TIMEOUT_MS);
        for (int tries = 1; tries <= MAX_TRIES; tries++) {
            out.write(command);
            out.flush();
            int b = in.read();
            if (b == ACK) {
                return;
            }
            if (b != NAK) {
                throw new IOException(b < 0 ? "Terminal closed the link" : "No ACK from terminal");
            }
        }
        throw new IOException("Terminal refused the command (NAK)");
    }

    /** FC 56: get last approved transaction. */
    public static byte[] getLastApprovedCommand() {
        return buildFrame(ecrId(null), "56", VERSION, new LinkedHashMap<>());
    }

    /** FC 13: void of a NETS Pay / NETS QR purchase by STAN. */
    public static byte[] netsVoidCommand(String stan, String reference) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("65", stan);
        fields.put("HD", reference);
        return buildFrame(ecrId(reference), "13", VERSION, fields);
    }

    /** FC I1: card void by transaction id. */
    public static byte[] creditCardVoidCommand(String transactionId, String reference, String processingGateway) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("A1", transactionId);
        fields.put("HD", reference);
        putGateway(fields, processingGateway);
        return buildFrame(ecrId(reference), "I1", VERSION, fields);
    }

    /** FC I4: card refund of an amount (cents) by transaction id. */
    public static byte[] creditCardRefundCommand(int amountCents, String transactionId, String reference,
            String processingGateway) {
        Map<String, String> fields = new LinkedHashMap<>();
        // For example, 1250 cents is sent as 000000001250.
        fields.put("40", String.format(Locale.US, "%012d", amountCents));
        fields.put("A1", transactionId);
        fields.put("HD", reference);
        putGateway(fields, processingGateway);
        return buildFrame(ecrId(reference), "I4", VERSION, fields);
    }

    private static void putGateway(Map<String, String> fields, String processingGateway) {
        // A null or blank gateway leaves tag D7 out rather than sending it empty.
        if (processingGateway != null && !processingGateway.trim().isEmpty()) {
            fields.put("D7", processingGateway.trim());
        }
    }

    /** ECR id: last 12 digits of the reference (or of the clock), zero-padded. */
    private static String ecrId(String reference) {
        // Example: reference AB-12345 keeps 12345 and pads it to 000000012345. With no digits, the
        // millisecond clock is used instead and its 13 digits are cut to the last 12.
        String digits = reference == null ? "" : reference.replaceAll("\\D", "");
        if (digits.isEmpty()) {
            digits = String.valueOf(System.currentTimeMillis());
        }
        if (digits.length() > 12) {
            digits = digits.substring(digits.length() - 12);
        }
        return String.format(Locale.US, "%12s", digits).replace(' ', '0');
    }

    // ---- frame codec ----

    public static byte[] buildFrame(String ecrId, String functionCode, String code, Map<String, String> fields) {
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        // The header is 12 + 2 + 2 + 1 = 17 bytes, so after the FS the first tag starts at message
        // offset 18.
        writeAscii(msg, ecrId + functionCode + code + "0");
        msg.write(FS);
        for (Map.Entry<String, String> field : fields.entrySet()) {
            byte[] value = (field.getValue() == null ? "" : field.getValue()).getBytes(StandardCharsets.US_ASCII);
            writeAscii(msg, field.getKey());
            writeBcd(msg, value.length);
            msg.write(value, 0, value.length);
            msg.write(FS);
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(STX);
        // LEN counts only the message bytes. A frame with no fields has an 18-byte message, so LEN
        // is 0x00 0x18.
        writeBcd(frame, msg.size());
        frame.write(msg.toByteArray(), 0, msg.size());
        frame.write(ETX);
        byte[] bytes = frame.toByteArray();
        // The LRC covers the bytes written so far, from LEN through ETX, and is appended last.
        frame.write(lrc(bytes, bytes.length));
        return frame.toByteArray();
    }

    /** Reads one frame (STX … LRC), skipping any bytes before STX. */
    public static byte[] readFrame(InputStream in) throws IOException {
        int b;
        do {
            b = in.read();
            if (b < 0) {
                throw new EOFException("Terminal closed the link");
            }
        } while (b != STX);
        DataInputStream data = new DataInputStream(in);
        byte[] len = new byte[2];
        data.readFully(len);
        // rest is the message plus ETX and LRC. LEN 0x00 0x18 reads 20 more bytes, giving a
        // 23-byte frame; readFully throws EOFException if the stream ends first.
        byte[] rest = new byte[readBcd(len) + 2];
        data.readFully(rest);
        byte[] frame = new byte[3 + rest.length];
        frame[0] = STX;
        frame[1] = len[0];
        frame[2] = len[1];
        System.arraycopy(rest, 0, frame, 3, rest.length);
        return frame;
    }

    public static boolean lrcValid(byte[] frame) {
        // A valid frame has at least STX, LEN, ETX and LRC, with ETX just before the last byte and
        // that byte equal to the XOR from LEN through ETX.
        return frame.length >= 5 && frame[frame.length - 2] == ETX
                && frame[frame.length - 1] == lrc(frame, frame.length - 1);
    }

    /** FunctionCode and ResponseCode (the version, in a request) from the header, then tag → value. */
    public static Map<String, String> parseFrame(byte[] frame) {
        // ISO-8859-1 keeps one char per byte, BCD length bytes included
        String msg = new String(frame, 3, readBcd(new byte[] {frame[1], frame[2]}), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("FunctionCode", msg.substring(12, 14));
        fields.put("ResponseCode", msg.substring(14, 16));
        int pos = 18;
        // Each field spans 4 + n + 1 characters: tag, BCD length, value and FS. A tail shorter
        // than 4 ends the loop, while a length running past the end throws
        // StringIndexOutOfBoundsException.
        while (pos + 4 <= msg.length()) {
            String tag = msg.substring(pos, pos + 2);
            int n = readBcd(new byte[] {(byte) msg.charAt(pos + 2), (byte) msg.charAt(pos + 3)});
            fields.put(tag, msg.substring(pos + 4, pos + 4 + n).trim());
            pos += 4 + n + 1;
        }
        return fields;
    }

    private static String functionCodeOf(byte[] frame) {
        // STX and LEN take 3 bytes and the ECR id 12, so the function code sits at bytes 15–16.
        return new String(frame, 15, 2, StandardCharsets.US_ASCII);
    }

    private static byte lrc(byte[] frame, int end) {
        byte x = 0;
        // Starting at 1 skips STX. Passing length − 1 lets lrcValid leave the received LRC out.
        for (int i = 1; i < end; i++) {
            x ^= frame[i];
        }
        return x;
    }

    private static void writeAscii(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
    }

    private static void writeBcd(ByteArrayOutputStream out, int n) {
        // Keeps the low four decimal digits in two bytes, e.g. 123 becomes 0x01 0x23. A value of
        // 10000 or more loses its leading digits.
        out.write(((n / 1000) % 10) << 4 | (n / 100) % 10);
        out.write(((n / 10) % 10) << 4 | n % 10);
    }

    private static int readBcd(byte[] b) {
        return ((b[0] >> 4) & 0xF) * 1000 + (b[0] & 0xF) * 100 + ((b[1] >> 4) & 0xF) * 10 + (b[1] & 0xF);
    }
}
