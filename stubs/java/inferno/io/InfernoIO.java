/* Stand-in for the vendor's inferno simulator library (not available): reads and writes simulation snapshots (Java serialization behind a magic string). */
package inferno.io;

import inferno.sim.Engine;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class InfernoIO {
    private static final String MAGIC = "INFERNO-STANDIN-SNAPSHOT";
    private static final int VERSION = 1;

    public InfernoIO() {
    }

    /** @return an engine that continues the run stored in the snapshot. */
    public Engine openSnapshot(String path) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(path)))) {
            String magic = in.readUTF();
            if (!MAGIC.equals(magic))
                throw new IOException("Not a simulation snapshot: " + path);
            int version = in.readInt();
            if (version != VERSION)
                throw new IOException("Unsupported snapshot version " + version + ": " + path);
            Object o = in.readObject();
            if (!(o instanceof Engine.Snapshot))
                throw new IOException("Corrupt snapshot: " + path);
            return Engine.fromSnapshot((Engine.Snapshot) o);
        } catch (ClassNotFoundException | ClassCastException ex) {
            throw new IOException("Corrupt snapshot: " + path, ex);
        } catch (java.io.EOFException | java.io.StreamCorruptedException ex) {
            throw new IOException("Not a simulation snapshot: " + path, ex);
        }
    }

    /** Writes a snapshot (to a temporary file first, then renamed). */
    public static void writeSnapshot(File f, Engine.Snapshot s) throws IOException {
        File tmp = new File(f.getPath() + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
            out.writeUTF(MAGIC);
            out.writeInt(VERSION);
            out.writeObject(s);
        }
        if (f.exists() && !f.delete())
            throw new IOException("Could not replace " + f);
        if (!tmp.renameTo(f))
            throw new IOException("Could not rename " + tmp + " to " + f);
    }
}
