/*
 * Launches an external results-viewer executable for a model file, keeping at most one child
 * process per model filename. A later request for the same file asks the running child for its
 * process id and sends it a refresh command instead of starting another one. A static initializer
 * binds a loopback server socket on a free port and starts a thread that accepts connections. A
 * connection whose first int matches the random id given to a launched process is attached to that
 * process's ResultsProcess. Commands then travel as int ids over that socket. Access to the
 * process map is synchronized on the map, and a watcher thread per child drops its entry and
 * closes its socket when the process exits.
 */
package merlin.actions;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.Version;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;

import thunderheadeng.gui.Application;
import thunderheadeng.util.Win32Native;

public class Behemoth extends AMerlinOp {
    public final static UIHook UI_HOOK = new UIHook(
            new Behemoth(),
            Intl.intl("View 3D &Results...") + ",-," + Intl.intl("View 3D Results"),
            guiUtil.loadMerlinIcon("pf_results_16.png"));

    /**
     * Port of the loopback listener, or -1 if the socket could not be bound. In that case no
     * -commport/-commid arguments are passed, no socket is ever attached, and reopening a running
     * file does nothing.
     */
    private final static int s_commPort;

    /**
     * Keyed by model filename. Entries are added in run(String) and removed by each child's
     * watcher thread. Every read or change happens while synchronized on this map.
     */
    private final static Map<String, ResultsProcess> s_runningBehemoths = new HashMap<String, ResultsProcess>();
    /**
     * Pairs a launched process with its comm id and, once a connection is accepted, the socket and
     * its streams. Methods synchronize on the instance, so a command's write and its reply read
     * cannot interleave with connect or close.
     */
    private static class ResultsProcess {
        public final Process process;
        public final int commId;

        public Socket resultsSocket;
        public DataOutputStream out;
        public DataInputStream in;

        public ResultsProcess(Process proc, int commId) {
            this.process = proc;
            this.commId = commId;
            resultsSocket = null;
            out = null;
            in = null;
        }

        /**
         * Only the first socket is kept: returns false if one is already attached or if opening
         * its streams fails, and the socket is stored only on success. The output is buffered, so
         * every command must flush.
         */
        public synchronized boolean connect(Socket sock) {
            if(resultsSocket != null)
                return false;
            try {
                out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
                in = new DataInputStream(sock.getInputStream());
                resultsSocket = sock;
                return true;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                out = null;
                in = null;
                return false;
            }
        }

        /**
         * Repeated calls do nothing. Afterwards run ignores commands and call returns null.
         */
        public synchronized void close() {
            if(resultsSocket != null) {
                try {
                    resultsSocket.close();
                }
                catch(IOException ex) {
                    ex.printStackTrace();
                }
                resultsSocket = null;
                out = null;
                in = null;
            }
        }

        /**
         * Fire-and-forget: writes the command id as a 4-byte big-endian int and flushes. Write
         * errors are only printed.
         */
        public synchronized void run(ClientCommand cmd) {
            if(resultsSocket == null)
                return;
            try {
                out.writeInt(cmd.id);
                out.flush();
            }
            catch(IOException ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Only Integer is supported as a reply type. For any other type the command is still sent
         * but null comes back without reading. A missing socket or an IOException also yields
         * null. The blocking readInt happens while the instance lock is held.
         */
        public synchronized <T> T call(ClientCommand cmd, Class<T> retType) {
            if(resultsSocket == null)
                return null;
            try {
                out.writeInt(cmd.id);
                out.flush();
                if(retType.equals(Integer.class)) {
                    return retType.cast(Integer.valueOf(in.readInt()));
                }
                else {
                    return null;
                }
            }
            catch(IOException ex) {
                return null;
            }
        }
    }

    /**
     * The value written on the wire is id, not the enum ordinal.
     */
    private static enum ClientCommand {
        REFRESH(0),
        GET_PID(1);

        public final int id;

        private ClientCommand(int id) {
            this.id = id;
        }
    }

    static {
        // The listener is built first to learn the port. Its thread starts only when binding
        // succeeded, because run() calls accept on the server socket.
        ClientListener lst = new ClientListener();
        s_commPort = lst.getCommPort();
        if(s_commPort != -1)
            new Thread(lst).start();
    }

    private static class ClientListener implements Runnable {
        private final ServerSocket d_serverSkt;
        private final int d_commPort;

        public ClientListener() {
            ServerSocket ss = null;
            int commPort = -1;
            try {
                // Port 0 lets the system pick a free port, backlog 0 takes the default, and
                // getByName(null) gives the loopback address, so only local connections are
                // accepted.
                ss = new ServerSocket(0, 0, InetAddress.getByName(null));
                commPort = ss.getLocalPort();
            }
            catch(IOException ex) {
                System.err.println("[0x23489f] Failed creating a ServerSocket for results refreshing.");
                ex.printStackTrace();
            }
            d_serverSkt = ss;
            d_commPort = commPort;
        }

        public int getCommPort() {
            return d_commPort;
        }

        @Override
        public void run() {
            while(true) {
                try {
                    Socket sock = d_serverSkt.accept();
                    // The first int on a new connection is the comm id. DataInputStream does not
                    // buffer, so exactly 4 bytes are consumed and the stream created later in
                    // connect starts right after them.
                    int commId = new DataInputStream(sock.getInputStream()).readInt();
                    // Holding the map lock means a process launched by run(String) is already in
                    // the map when its connection is matched. The connection goes to the first
                    // entry with this id whose connect succeeds.
                    synchronized(s_runningBehemoths) {
                        for(ResultsProcess proc : s_runningBehemoths.values()) {
                            if(proc.commId == commId) {
                                if(proc.connect(sock))
                                    break;
                            }
                        }
                    }
                }
                catch(Exception ex) {
                    // Keep the listener alive: wait a second and try again
                    // rather than leaving results clients unable to connect.
                    System.err.println("[0x6723f] Failed trying to accept a results client. Trying again in 1 second.");
                    ex.printStackTrace();
                    try {
                        Thread.sleep(1000);
                    }
                    catch(InterruptedException ex2) {
                        ex2.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Builds the results path from the model's parent directory and root name through InfernoUtil.
     * Returns null when there is no model filename.
     */
    private static File getDefaultFile(String mod) {
        if(mod != null) {
            File f = new File(mod);
            String root = InfernoUtil.rootFn(f.getPath());
            return InfernoUtil.getResultsFn(f.getParentFile(), root);
        }
        return null;
    }

    /**
     * Adds the flag and path only when the file exists, so the viewer is launched without -r until
     * results have been written.
     */
    private static void getFileArg(String arg, String fn, List<String> args) {
        if(fn == null)
            return;
        File f = new File(fn);
        if(f.exists()) {
            args.add(arg);
            args.add(fn);
        }
    }

    @Override
    public void run(MerlinApp app, final MerlinData data) {
        String tmpFilename;
        // The filename is read under the data read lock, which is released before the launch so
        // the lock is not held while a process starts.
        data.beginRead();
        try {
            tmpFilename = data.filename;
        }
        finally {
            data.endRead();
        }
        final String filename = tmpFilename;
        run(filename);
    }

    /**
     * The whole body runs under the map lock, so two calls for the same file cannot both launch a
     * process. For a running file, nothing happens unless GET_PID gets a reply. That needs a
     * connected socket.
     */
    public static void run(final String filename) {
        synchronized(s_runningBehemoths) {
            if (s_runningBehemoths.containsKey(filename)) {
                final ResultsProcess resultsProc = s_runningBehemoths.get(filename);
                final Integer pid = resultsProc.call(ClientCommand.GET_PID, Integer.class);
                if(pid != null) {
                    // Grants the child permission to take the foreground before REFRESH is sent.
                    Win32Native.allowSetForegroundWindow(pid.intValue());
                    resultsProc.run(ClientCommand.REFRESH);
                }
            } else {
                Runtime runtime = Runtime.getRuntime();
                try {
                    List<String> cmdLine = new ArrayList<String>();
                    cmdLine.add(getBehemothLoc());
                    if(MerlinApp.isDev())
                        cmdLine.add("-debug");
                    File defF = getDefaultFile(filename);
                    if(defF != null)
                        getFileArg("-r", defF.getPath(), cmdLine);
                    //std cmdline args
                    cmdLine.add("-locale");
                    cmdLine.add(Locale.getDefault().toString());
                    // Random id in [0, Integer.MAX_VALUE): for example, Math.random() = 0.5 gives
                    // (int) 1073741823.5 = 1073741823.
                    int commId = (int)(Math.random() * Integer.MAX_VALUE);
                    if(s_commPort != -1) {
                        cmdLine.add("-commport");
                        cmdLine.add(Integer.toString(s_commPort));
                        cmdLine.add("-commid");
                        cmdLine.add(Integer.toString(commId));
                    }
                    System.out.println(cmdLine);
                    // Passed as an argument array, so no shell parsing happens. Example: [exe, -r,
                    // results path, -locale, en_US, -commport, 52311, -commid, 1073741823].
                    final Process proc = runtime.exec(cmdLine.toArray(new String[cmdLine.size()]));

                    // The child's stdout and stderr are drained on their own threads into ours, so
                    // the child does not stall on a full pipe.
                    Pipe tmpPipe = new Pipe(proc.getInputStream(), System.out);
                    new Thread(tmpPipe).start();
                    tmpPipe = new Pipe(proc.getErrorStream(), System.err);
                    new Thread(tmpPipe).start();
                    s_runningBehemoths.put(filename, new ResultsProcess(proc, commId));
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                proc.waitFor();
                            }
                            catch(InterruptedException ignored) {
                            }
                            // Removing the entry lets the next run(String) for this file start a
                            // fresh process.
                            synchronized(s_runningBehemoths) {
                                ResultsProcess thisResultsProc = s_runningBehemoths.remove(filename);
                                if(thisResultsProc != null)
                                    thisResultsProc.close();
                            }
                        }
                    }.start();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Tries names in order and returns the first that exists in the install directory. For
     * example, 64-bit with -Ddebug set tries Behemoth64_d.exe, Behemoth64.exe, Behemoth_d.exe,
     * then Behemoth.exe. If none exists, the assert trips when assertions are enabled; otherwise
     * null is returned.
     */
    private static String getBehemothLoc() {
        String appDir = Application.getApp().getInstallDir();
        if (appDir == null)
            appDir = "";
        List<String> exeNames = new ArrayList<String>();
        // Debug executables depend on the "debug" system property, separately from
        // MerlinApp.isDev(), which controls the -debug flag.
        final boolean isDevMode = System.getProperty("debug") != null;
        if (Version.is64Bit()) {
            if(isDevMode)
                exeNames.add("Behemoth64_d.exe");
            exeNames.add("Behemoth64.exe");
        }

        if(isDevMode)
            exeNames.add("Behemoth_d.exe");
        exeNames.add("Behemoth.exe");
        
        for (String exeName : exeNames) {
            File f = new File(appDir, exeName);
            if (f.exists()) {
                System.out.println("Behemoth Loc: " + f.getAbsolutePath());
                return f.getAbsolutePath();
            }
        }

        assert (false);

        return null;
    }
}
