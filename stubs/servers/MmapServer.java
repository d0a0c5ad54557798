/*
 * Stand-in for the mmap cell-location server that CellTracker's mmapUrl names, which can't be had
 * here. It reads each POSTed request field by field as CellTracker.writeMmapData writes it, looks
 * the cell up in a CSV cell table and answers in the layout CellTracker.readMmapData reads:
 * status 0 with the position for a cell it holds, status 1 (NOT FOUND) otherwise.
 *
 * Cell table, one cell a line: kind,mcc,mnc,lac,cid,latitude,longitude,s
 * kind is gsm or cdma; a cdma line holds SID, NID and BID in the mnc, lac and cid columns, as the
 * request carries them. Latitude and longitude are degrees; s is the value shown after "s".
 *
 * Start: java stubs/servers/MmapServer.java PORT CELLS.csv   (listens on 127.0.0.1:PORT/mmap)
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MmapServer {
    private final Map<String, String[]> cells = new HashMap<>();

    private MmapServer(List<String> tableLines) {
        for (String line : tableLines) {
            String[] f = line.trim().split(",");
            if (f.length == 8 && (f[0].equals("gsm") || f[0].equals("cdma"))) {
                cells.put(key(f[0].equals("gsm") ? 0 : 4, f[1], f[2], f[3], f[4]), f);
            }
        }
    }

    private static String key(int deviceMode, Object mcc, Object mnc, Object lac, Object cid) {
        return deviceMode + ":" + mcc + ":" + mnc + ":" + lac + ":" + cid;
    }

    /** Starts the server on 127.0.0.1 (port 0 picks a free one); the path is /mmap. */
    public static HttpServer start(int port, String cellTableFile) throws IOException {
        MmapServer table = new MmapServer(Files.readAllLines(Paths.get(cellTableFile), StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/mmap", table::answer);
        server.start();
        return server;
    }

    private void answer(HttpExchange exchange) throws IOException {
        byte[] reply;
        int code = 200;
        try (DataInputStream in = new DataInputStream(exchange.getRequestBody())) {
            short version = in.readShort();
            in.readLong();
            in.readUTF();                        // country
            in.readUTF();                        // device
            in.readUTF();                        // app version
            in.readUTF();                        // platform
            byte revision = in.readByte();
            in.readInt();
            in.readInt();
            int deviceMode = in.readInt();       // 0 GSM, 4 CDMA
            in.readUTF();
            int cid = in.readInt();
            int lac = in.readInt();
            int mnc = in.readInt();
            int mcc = in.readInt();
            in.readInt();
            in.readInt();
            String[] cell = cells.get(key(deviceMode, mcc, mnc, lac, cid));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(version);
            out.writeByte(revision);
            if (cell == null) {
                out.writeInt(1);
            } else {
                out.writeInt(0);
                out.writeInt((int) Math.round(Double.parseDouble(cell[5]) * 1e6));
                out.writeInt((int) Math.round(Double.parseDouble(cell[6]) * 1e6));
                out.writeInt(Integer.parseInt(cell[7]));
                out.writeInt(0);
                out.writeUTF("");
            }
            reply = bytes.toByteArray();
        } catch (IOException e) {
            code = 400;
            reply = ("bad request: " + e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(code, reply.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(reply);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("mmap server on http://127.0.0.1:" + server.getAddress().getPort() + "/mmap");
    }
}
