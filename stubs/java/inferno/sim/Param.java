/* Stand-in for the vendor's inferno simulator library (not available): simulation parameters and output file names. */
package inferno.sim;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class Param implements Serializable {
    private static final long serialVersionUID = 1L;

    public double max_time = 0d;
    public double specific_flowrate_max = 1.32d;
    public double density_max = 1.88d;
    public double boundary_layer = 0.15d;
    public double dt_csv_data = 1d;
    public double dt_init = 0.025d;
    public double dt_vis = 0.25d;
    public double dt_wall_meta = 0.5d;
    public double dt_snapshot = 0d;
    public double max_trim_error = 0.1d;
    public double low_speed_threshold = 0.1d;
    public double door_flow_density_min = 0.5d;
    public double door_flow_density_max = 1.88d;

    public boolean show_vis;
    public boolean reactive_steering;
    public boolean inertia;
    public boolean vel_from_density = true;
    public boolean door_flow_from_density;
    public boolean handle_collisions;

    public String out_occ_time_history = "";
    public String out_geom_time_history = "";
    public String out_summary = "";
    public String out_performance = "";
    public String out_room_usage = "";
    public String out_door_usage = "";
    public String out_occ_cumulative = "";
    /** Per-occupant history file; "{id}" is replaced by the occupant id. */
    public String out_occ_individual = "";
    /** Snapshot file name without extension. */
    public String out_snapshot_base = "";
    public String out_results = "";

    public transient PrintStream out = System.out;
    public transient PrintStream err = System.err;

    /** @return the value of the public field with this name (boxed), or null if there is none. */
    public Object get(String fieldName) {
        try {
            Field f = Param.class.getField(fieldName);
            return f.get(this);
        } catch (NoSuchFieldException | IllegalAccessException ex) {
            return null;
        }
    }

    /** @return the output files a run overwrites (not the per-occupant pattern nor snapshots). */
    public File[] getOuputFiles() {
        List<File> files = new ArrayList<>();
        for (String s : new String[] { out_occ_time_history, out_geom_time_history, out_summary, out_performance,
                out_room_usage, out_door_usage, out_occ_cumulative, out_results })
            if (s != null && !s.isEmpty())
                files.add(new File(s));
        return files.toArray(new File[0]);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        out = System.out;
        err = System.err;
    }
}
