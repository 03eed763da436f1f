// STAND-IN for a drone, not a drone. A machine without a drone uses it to reach the program's real
// serial path: it answers the flight controller's frames (unlock, table fingerprints, item
// attributes, get and set value, serial number) and the battery blocks for ONE catalogue model,
// keeping written values in memory. Frames are cut, parsed and built by the project's own frame
// layer (FrameSplitter, Protocol) and answered by the program's demo-drone responder
// (ru.valnodex.dron.okno.DroneResponder), so the values are the model table's factory values.
// The battery values and the serial number below are made up.
//
// It talks through one end of a socat pseudo-terminal pair; the other end, /dev/ttyUSB77, is listed
// by jSerialComm as a port (no VID/PID, so connect it with "Подключить"). Start from the project root:
//     sh stubs/drone/start.sh [model code (mini-2) or model table file] [serial number (STANDIN0001)]
// Every frame received and sent is printed as hex ("<-" received, "->" sent).
//
// It also plays the REMOTE CONTROLLER, another device this machine lacks: it listens on
// 127.0.0.1:40009 (TCP) and answers the program's keep-alive handshake (a "ping" frame, command set 0,
// command 0). Every frame received on the port or over TCP is recorded, one hex line each with its
// source, in kadry.txt beside the pty end, so a run can read what the Remote screen sent.
import ru.valnodex.dron.Model;
import ru.valnodex.dron.ModelParserKt;
import ru.valnodex.dron.FrameSplitter;
import ru.valnodex.dron.Protocol;
import ru.valnodex.dron.okno.CatalogData;
import ru.valnodex.dron.okno.DroneResponder;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class DroneStandIn {
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java -cp <project classes> stubs/drone/DroneStandIn.java <pty end> [model code] [serial]");
            System.exit(2);
        }
        String peer = args[0];
        String code = args.length > 1 ? args[1] : "mini-2";
        String serial = args.length > 2 ? args[2] : "STANDIN0001";

        CatalogData catalog = CatalogData.Companion.loadDefault();
        // A model table file (the catalogue's format) in place of a code plays a drone the catalogue
        // may not know.
        Model model = Files.isRegularFile(Path.of(code))
            ? ModelParserKt.parseModel(Files.readString(Path.of(code)))
            : catalog.getModels().stream()
                .filter(m -> m.getKod().equals(code))
                .findFirst()
                .orElse(null);
        if (model == null) {
            System.err.println("no model " + code + " in the catalogue; models: "
                + catalog.getModels().stream().map(Model::getKod).collect(Collectors.joining(", ")));
            System.exit(2);
        }
        DroneResponder drone = new DroneResponder(model, serial, batteryBlocks());
        FrameSplitter splitter = new FrameSplitter();
        System.out.println("drone stand-in: " + model.getNazvanie() + " (" + code + "), serial " + serial + ", on " + peer);
        record = new PrintWriter(Files.newBufferedWriter(Path.of(peer).resolveSibling("kadry.txt")), true);
        Thread remote = new Thread(DroneStandIn::remoteOverTcp, "remote-tcp");
        remote.setDaemon(true);
        remote.start();

        try (FileInputStream in = new FileInputStream(peer); FileOutputStream out = new FileOutputStream(peer)) {
            byte[] buf = new byte[4096];
            while (true) {
                int n = in.read(buf);
                if (n < 0) break;
                for (byte[] frame : splitter.split(Arrays.copyOf(buf, n))) {
                    System.out.println("<- " + Protocol.INSTANCE.toHex(frame));
                    record("port", frame);
                    byte[] reply = drone.answer(frame);
                    if (reply == null) continue;
                    out.write(reply);
                    out.flush();
                    System.out.println("-> " + Protocol.INSTANCE.toHex(reply));
                }
            }
        }
    }

    static PrintWriter record;

    static synchronized void record(String source, byte[] frame) {
        record.println(source + " " + Protocol.INSTANCE.toHex(frame));
    }

    // The remote's TCP side: each connection's ping frames are answered with a reply of the same
    // command set, command and frame number, from the remote to the sender.
    static void remoteOverTcp() {
        try (ServerSocket server = new ServerSocket(40009, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("remote stand-in: TCP 127.0.0.1:40009");
            while (true) {
                try (Socket s = server.accept(); InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
                    FrameSplitter splitter = new FrameSplitter();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        for (byte[] frame : splitter.split(Arrays.copyOf(buf, n))) {
                            record("tcp", frame);
                            Protocol.Frame f = Protocol.INSTANCE.parseFrame(frame);
                            if (!f.isValid() || f.isReply() || f.getCmdSet() != 0 || f.getCmdId() != 0) continue;
                            out.write(Protocol.INSTANCE.buildFrame(f.getReceiver(), f.getSender(), 0, 0, 0x80, new byte[] {0}, f.getSeq()));
                            out.flush();
                        }
                    }
                } catch (IOException e) {
                    System.out.println("remote stand-in: " + e.getMessage());
                }
            }
        } catch (IOException e) {
            System.out.println("remote stand-in: no TCP side (" + e.getMessage() + ")");
        }
    }

    // Battery blocks 1-4 in the layouts the program parses (status word 0 first).
    static Map<Integer, byte[]> batteryBlocks() {
        Map<Integer, byte[]> blocks = new HashMap<>();
        int date = ((2021 - 1980) << 9) | (3 << 5) | 15;          // 2021-03-15
        blocks.put(1, le(14).putShort((short) 0).putInt(2250).putShort((short) 37).putInt(7700).putShort((short) date).array());
        blocks.put(2, le(22).putShort((short) 0).putInt(7912).putInt(-1250).putInt(2180).putInt(1420)
            .putShort((short) 312).put((byte) 2).put((byte) 65).array());
        blocks.put(3, le(7).putShort((short) 0).put((byte) 2).putShort((short) 3955).putShort((short) 3957).array());
        byte[] text = "STANDIN-BAT-0001".getBytes(StandardCharsets.US_ASCII);
        blocks.put(4, le(2 + text.length).putShort((short) 0).put(text).array());
        return blocks;
    }

    static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }
}
