/*
 * Stand-in for a LAN printer, which can't be had here: a raw TCP listener ("port 9100" style) on
 * 127.0.0.1 that keeps the bytes of each job (one job per connection, as the app sends them) and
 * reads back what a run checks: the text of an ESC/POS receipt job (commands and rasters skipped,
 * text in GBK) and the labels a TSPL job prints. Used for the receipt printer and the label printer.
 * Run alone with: java standin.PrinterStandIn [port] [dir], which writes each job to dir as
 * job-N.bin with its receipt text in job-N.txt.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class PrinterStandIn {

    private final ServerSocket server;
    private final List<byte[]> jobs = new CopyOnWriteArrayList<>();
    private final Consumer<byte[]> onJob;

    private PrinterStandIn(int port, Consumer<byte[]> onJob) throws IOException {
        this.onJob = onJob;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "printer-standin-" + server.getLocalPort());
        accept.setDaemon(true);
        accept.start();
    }

    public static PrinterStandIn start(int port) throws IOException {
        return new PrinterStandIn(port, job -> { });
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Every job received so far, in order. */
    public List<byte[]> jobs() {
        return jobs;
    }

    public void stop() throws IOException {
        server.close();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            // The socket is only read, never written, so a status request such as DLE EOT gets no
            // reply here, unlike a real ESC/POS printer, which answers it. A job also ends only
            // when the sender closes the connection, while a raw-port printer prints the bytes as
            // they arrive.
            try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                ByteArrayOutputStream job = new ByteArrayOutputStream();
                in.transferTo(job);
                jobs.add(job.toByteArray());
                onJob.accept(job.toByteArray());
            } catch (IOException e) {
                // closed, or the peer went away: the next connection is a new job
            }
        }
    }

    /** The text of an ESC/POS job: commands and raster images are skipped, the rest is GBK text. */
    public static String receiptText(byte[] job) {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        int i = 0;
        while (i < job.length) {
            int b = job[i] & 0xFF;
            if (b == 0x1B) {
                i += escLength(job, i);
            } else if (b == 0x1D) {
                i += gsLength(job, i);
            } else if (b == 0x10 && i + 1 < job.length && job[i + 1] == 0x14) {
                i += 5;                                      // DLE DC4 n m t
            } else {
                text.write(b);
                i++;
            }
        }
        return new String(text.toByteArray(), Charset.forName("GBK"));
    }

    private static int escLength(byte[] job, int i) {
        int c = i + 1 < job.length ? job[i + 1] : 0;
        switch (c) {
            case '@': case '2':
                return 2;
            case 'p':
                return 5;
            default:                                         // ESC a / ! / M / 3 / d / E ... n
                return 3;
        }
    }

    private static int gsLength(byte[] job, int i) {
        int c = i + 1 < job.length ? job[i + 1] : 0;
        if (c == 'v' && i + 7 < job.length) {                // GS v 0 m xL xH yL yH d...
            int bytesPerRow = unsignedByte(job, i + 4) + 256 * unsignedByte(job, i + 5);
            int rows = unsignedByte(job, i + 6) + 256 * unsignedByte(job, i + 7);
            return 8 + bytesPerRow * rows;
        }
        if (c == '(' && i + 4 < job.length) {                // GS ( k pL pH ...
            return 5 + unsignedByte(job, i + 3) + 256 * unsignedByte(job, i + 4);
        }
        if (c == 'V' && i + 2 < job.length) {                // GS V m [n]
            return unsignedByte(job, i + 2) >= 65 ? 4 : 3;
        }
        if (c == 'k' && i + 2 < job.length) {                // GS k m ... (m > 6: length byte)
            int m = unsignedByte(job, i + 2);
            if (m > 6) {
                return 4 + unsignedByte(job, i + 3);
            }
            int end = i + 3;
            while (end < job.length && job[end] != 0) {
                end++;
            }
            return end + 1 - i;
        }
        return 3;
    }

    private static int unsignedByte(byte[] job, int i) {
        return job[i] & 0xFF;
    }

    /** The number of labels a TSPL job prints: the copies of each PRINT, BITMAP data skipped. */
    public static int labelCount(byte[] job) {
        int count = 0;
        int i = 0;
        while (i < job.length) {
            int eol = i;
            while (eol < job.length && job[eol] != '\n') {
                eol++;
            }
            String line = new String(job, i, Math.min(eol, job.length) - i, StandardCharsets.ISO_8859_1);
            if (line.startsWith("BITMAP ")) {
                String[] f = line.substring(7).split(",", 6);
                int start = i + 7 + f[0].length() + f[1].length() + f[2].length() + f[3].length() + f[4].length() + 5;
                i = start + Integer.parseInt(f[2].trim()) * Integer.parseInt(f[3].trim());
                continue;
            }
            if (line.startsWith("PRINT ")) {
                count += Integer.parseInt(line.substring(6).split(",")[0].trim());
            }
            i = eol + 1;
        }
        return count;
    }

    /** Writes a job's bytes and its receipt text to dir as job-N.bin and job-N.txt. */
    public static void write(Path dir, int n, byte[] job) throws IOException {
        Files.createDirectories(dir);
        Files.write(dir.resolve("job-" + n + ".bin"), job);
        Files.write(dir.resolve("job-" + n + ".txt"), receiptText(job).getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        Path dir = Paths.get(args.length > 1 ? args[1] : "printer-jobs");
        int[] n = {0};
        PrinterStandIn printer = new PrinterStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 9100, job -> {
            try {
                write(dir, ++n[0], job);
            } catch (IOException e) {
                System.err.println("could not write job: " + e);
            }
        });
        System.out.println("printer stand-in at 127.0.0.1:" + printer.port() + ", jobs to " + dir.toAbsolutePath());
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            printer.stop();
        }
    }
}
