/*
 * Stand-in for the vendor's Behemoth 3D results viewer (not available): a console program, no
 * window. It reads the results index (.pfr) given with -r and prints what the result files hold,
 * and speaks the editor's socket protocol (sends its commid, answers GET_PID, handles REFRESH,
 * exits when the socket closes).
 */
package behemoth;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BehemothStandIn {
    private static final int REFRESH = 0, GET_PID = 1;
    /** Exit after this long without a command, so a forgotten viewer does not linger. */
    private static final int IDLE_TIMEOUT_MS = 30 * 60 * 1000;

    private final PrintStream d_out;
    private File d_results;

    public BehemothStandIn(PrintStream out) {
        d_out = out;
    }

    public static void main(String[] args) {
        String results = null;
        int port = -1, commId = 0;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            String next = i + 1 < args.length ? args[i + 1] : null;
            try {
                if (a.equals("-r") && next != null) {
                    results = next;
                    i++;
                } else if (a.equals("-commport") && next != null) {
                    port = Integer.parseInt(next);
                    i++;
                } else if (a.equals("-commid") && next != null) {
                    commId = Integer.parseInt(next);
                    i++;
                } else if (a.equals("-locale") && next != null) {
                    i++;
                }
            } catch (NumberFormatException ex) {
                System.err.println("Bad value for " + a + ": " + next);
            }
        }
        BehemothStandIn viewer = new BehemothStandIn(System.out);
        System.out.println("Results viewer stand-in (no 3D view in this build).");
        if (results != null)
            viewer.load(new File(results));
        else
            System.out.println("No results file given.");
        System.out.flush();
        if (port > 0)
            System.exit(viewer.serve(port, commId));
    }

    /** Connects to the editor and answers its commands until the socket closes. */
    public int serve(int port, int commId) {
        try (Socket sock = new Socket(InetAddress.getLoopbackAddress(), port)) {
            sock.setSoTimeout(IDLE_TIMEOUT_MS);
            DataOutputStream out = new DataOutputStream(sock.getOutputStream());
            DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
            out.writeInt(commId);
            out.flush();
            while (true) {
                int cmd = in.readInt();
                if (cmd == GET_PID) {
                    out.writeInt((int) ProcessHandle.current().pid());
                    out.flush();
                } else if (cmd == REFRESH) {
                    if (d_results != null)
                        load(d_results);
                    d_out.println("refreshed");
                    d_out.flush();
                } else {
                    d_out.println("Unknown command " + cmd);
                }
            }
        } catch (EOFException ex) {
            return 0;
        } catch (SocketTimeoutException ex) {
            d_out.println("No command for " + IDLE_TIMEOUT_MS / 60000 + " minutes; exiting.");
            return 0;
        } catch (IOException ex) {
            System.err.println("Connection to the editor failed: " + ex.getMessage());
            return 1;
        }
    }

    /** Reads the .pfr and prints a line about each result file. */
    public void load(File pfr) {
        d_results = pfr;
        if (!pfr.isFile()) {
            d_out.println("Results file not found: " + pfr);
            return;
        }
        Map<String, String> props = new LinkedHashMap<>();
        try {
            for (String line : Files.readAllLines(pfr.toPath(), StandardCharsets.UTF_8)) {
                int eq = line.indexOf('=');
                if (eq > 0)
                    props.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        } catch (IOException ex) {
            d_out.println("Could not read " + pfr + ": " + ex.getMessage());
            return;
        }
        File dir = pfr.getAbsoluteFile().getParentFile();
        d_out.println("Results: " + pfr.getAbsolutePath() + " (version " + props.getOrDefault("Version", "?") + ")");
        describe("Occupant history", resolve(dir, props.get("AnimFile")), this::describePfd);
        describe("Geometry history", resolve(dir, props.get("GeomAnimFile")), this::describePfg);
        describe("Simulator input", resolve(dir, props.get("MeshFile")), this::describeInput);
        describe("Imported geometry", resolve(dir, props.get("ImportedGeomFile")), null);
        String name = pfr.getName();
        String base = name.endsWith(".pfr") ? name.substring(0, name.length() - 4) : name;
        File summary = new File(dir, base + "_summary.txt");
        if (summary.isFile()) {
            d_out.println("Summary (" + summary.getName() + "):");
            try {
                for (String line : Files.readAllLines(summary.toPath(), StandardCharsets.UTF_8))
                    d_out.println("  " + line);
            } catch (IOException ex) {
                d_out.println("  unreadable: " + ex.getMessage());
            }
        }
        d_out.flush();
    }

    private interface Describer {
        String describe(File f) throws IOException;
    }

    private static File resolve(File dir, String path) {
        if (path == null || path.isEmpty())
            return null;
        File f = new File(path.replace('\\', '/'));
        return f.isAbsolute() ? f : new File(dir, f.getPath());
    }

    private void describe(String what, File f, Describer d) {
        if (f == null) {
            d_out.println(what + ": none");
            return;
        }
        if (!f.isFile()) {
            d_out.println(what + ": " + f.getPath() + " (missing)");
            return;
        }
        String extra = "";
        if (d != null)
            try {
                extra = ", " + d.describe(f);
            } catch (IOException | RuntimeException ex) {
                extra = ", unreadable: " + ex.getMessage();
            }
        d_out.println(what + ": " + f.getPath() + " (" + f.length() + " bytes" + extra + ")");
    }

    private String describePfd(File f) throws IOException {
        try (BufferedReader r = reader(f)) {
            String magic = r.readLine();
            if (magic == null || !magic.startsWith("PFD-STANDIN"))
                return "unknown format";
            String[] occ = r.readLine().trim().split("\\s+");
            int n = Integer.parseInt(occ[1]);
            for (int i = 0; i < n; i++)
                r.readLine();
            int frames = 0, inside = 0;
            String last = null, line;
            while ((line = r.readLine()) != null)
                if (!line.isEmpty()) {
                    frames++;
                    last = line;
                }
            double tEnd = 0;
            if (last != null) {
                String[] t = last.trim().split("\\s+");
                tEnd = Double.parseDouble(t[0]);
                for (int i = 4; i < t.length; i += 4)
                    if (!t[i].equals("0"))
                        inside++;
            }
            return String.format("%d occupants, %d frames to t=%.2f s, %d inside at the end", n, frames, tEnd, inside);
        }
    }

    private String describePfg(File f) throws IOException {
        List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
        if (lines.isEmpty() || !lines.get(0).startsWith("PFG-STANDIN"))
            return "unknown format";
        return (lines.size() - 1) + " events";
    }

    private String describeInput(File f) throws IOException {
        Map<String, Integer> counts = new LinkedHashMap<>();
        String section = null;
        try (BufferedReader r = reader(f)) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("[") && line.endsWith("]"))
                    section = line.substring(1, line.length() - 1);
                else if (!line.isEmpty() && section != null)
                    counts.merge(section, 1, Integer::sum);
            }
        }
        return counts.getOrDefault("nodes", 0) + " nodes, " + counts.getOrDefault("navmesh", 0) + " triangles, "
                + counts.getOrDefault("occupants", 0) + " occupants";
    }

    private static BufferedReader reader(File f) throws IOException {
        return new BufferedReader(new InputStreamReader(Files.newInputStream(f.toPath()), StandardCharsets.UTF_8));
    }
}
