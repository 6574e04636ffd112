/*
 * Stand-in for the NETS payment terminal, a device that can't be had here: a TCP server on 127.0.0.1
 * speaking the ECR frames of the app's EcrSocketManager (its frame codec, shared, with the ACK/NAK
 * handshake). It keeps the purchases it approved, voids them (FC 13 by STAN, I1 by card transaction
 * id), refunds card sales (I4, up to what is left) and answers FC 56 with the last approved purchase.
 * Purchases are made on it with purchase(...) / cardSale(...), as a customer paying at the terminal.
 */
package standin;

import com.lanvavia.uhmcs.utils.EcrSocketManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class NetsTerminal {

    /** One approved purchase: FC 30 (NETS Pay / QR, by STAN) or I0 (card, by transaction id). */
    public static final class Txn {
        public final String fc;
        public final String t2;
        public final String id;
        public final String gateway;
        public final String hd;
        public final long cents;
        public final Date at = new Date();
        public boolean voided;
        public long refundedCents;

        Txn(String fc, String t2, String id, String gateway, String hd, long cents) {
            this.fc = fc;
            this.t2 = t2;
            this.id = id;
            this.gateway = gateway;
            this.hd = hd;
            this.cents = cents;
        }
    }

    private final ServerSocket server;
    private final List<Txn> approved = new ArrayList<>();
    private int counter = 123400;

    private NetsTerminal() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "nets-terminal");
        thread.setDaemon(true);
        thread.start();
    }

    public static NetsTerminal start() throws IOException {
        return new NetsTerminal();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    /** A NETS Pay (or, with qr, NETS QR) purchase; returns its STAN. */
    public synchronized String purchase(boolean qr, long cents, String hd) {
        Txn txn = new Txn("30", qr ? "04" : "01", String.valueOf(++counter), "", hd, cents);
        approved.add(txn);
        return txn.id;
    }

    /** A card sale through the gateway; returns its transaction id. */
    public synchronized String cardSale(long cents, String gateway, String hd) {
        Txn txn = new Txn("I0", "", "C" + (++counter), gateway, hd, cents);
        approved.add(txn);
        return txn.id;
    }

    /** The approved purchase with this STAN or transaction id, or null. */
    public synchronized Txn find(String id) {
        for (Txn txn : approved) {
            if (txn.id.equals(id)) {
                return txn;
            }
        }
        return null;
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                exchange(socket.getInputStream(), socket.getOutputStream());
            } catch (IOException e) {
                // the link closed or broke; wait for the next one
            }
        }
    }

    private void exchange(InputStream in, OutputStream out) throws IOException {
        byte[] request = EcrSocketManager.readFrame(in);
        while (!EcrSocketManager.lrcValid(request)) {
            out.write(EcrSocketManager.NAK);
            request = EcrSocketManager.readFrame(in);
        }
        out.write(EcrSocketManager.ACK);
        Map<String, String> fields = EcrSocketManager.parseFrame(request);
        String fc = fields.get("FunctionCode");
        Map<String, String> answer = new LinkedHashMap<>();
        String code = answer(fc, fields, answer);
        byte[] response = EcrSocketManager.buildFrame(
                new String(request, 3, 12, StandardCharsets.US_ASCII), fc, code, answer);
        for (int tries = 0; tries < 3; tries++) {
            out.write(response);
            out.flush();
            if (in.read() != EcrSocketManager.NAK) {
                return;
            }
        }
    }

    /** Fills the answer's fields and returns its response code: "00" approved, else declined. */
    private synchronized String answer(String fc, Map<String, String> request, Map<String, String> answer) {
        String hd = request.getOrDefault("HD", "");
        if ("56".equals(fc)) {
            if (approved.isEmpty()) {
                return "25";
            }
            Txn last = approved.get(approved.size() - 1);
            answer.put("FC", last.fc);
            if (!last.t2.isEmpty()) {
                answer.put("T2", last.t2);
                answer.put("65", last.id);
            } else {
                answer.put("A1", last.id);
                answer.put("D7", last.gateway);
            }
            answer.put("02", "APPROVED");
            answer.put("03", new SimpleDateFormat("yyMMdd", Locale.US).format(last.at));
            answer.put("04", new SimpleDateFormat("HHmmss", Locale.US).format(last.at));
            answer.put("40", String.format(Locale.US, "%012d", last.cents));
            answer.put("HD", last.hd);
            return "00";
        }
        boolean byStan = "13".equals(fc);
        if (!byStan && !"I1".equals(fc) && !"I4".equals(fc)) {
            return "12";
        }
        String id = request.getOrDefault(byStan ? "65" : "A1", "");
        Txn txn = find(id);
        // 按 STAN 只能作废 NETS 交易，按交易号只能作废/退款卡交易
        if (txn == null || txn.voided || byStan == txn.t2.isEmpty()) {
            return "25";
        }
        if ("I4".equals(fc)) {
            long cents = Long.parseLong(request.getOrDefault("40", "0"));
            if (cents <= 0 || txn.refundedCents + cents > txn.cents) {
                return "13";
            }
            txn.refundedCents += cents;
            answer.put("40", request.get("40"));
        } else {
            if (txn.refundedCents > 0) {
                return "25";
            }
            txn.voided = true;
        }
        answer.put(byStan ? "65" : "A1", id);
        answer.put("02", "APPROVED");
        answer.put("HD", hd);
        return "00";
    }
}
