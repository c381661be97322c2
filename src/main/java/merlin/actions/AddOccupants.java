/*
 * Reads the deep-selected occupiable objects under a read lock, then shows OccupancyPanel in a
 * modal dialog without holding any lock. On confirmation, occupants are generated by OccGenerator
 * under a read lock, and only then distributed among the containing models under a write lock
 * inside one undo group. The requested count comes from a fixed count or an area per occupant and
 * is checked against the generator's capacity; dialogs let the user choose uniform, random or
 * overlapping placement. Any cancel throws CancelledException, which addOccupants catches before
 * anything is added.
 */
package merlin.actions;

import java.awt.BorderLayout;
import java.util.Collection;
import java.util.Random;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.IOccArea;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccupancySpec;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.stat.IUrn;
import merlin.gui.OccupancyPanel;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Add occupants to the selected rooms.
 */
public class AddOccupants extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new AddOccupants(),
            Intl.intl("&Add Occupants...,-,Add occupants to the selected rooms."));

    /**
     * Seeded with 0, so each instance produces the same sequence from its start; its state carries
     * over between runs of the same instance.
     */
    private Random d_rgen = new Random(0);
    /**
     * Per-occupant search time of one eighth of a second, passed to the generator as timeMs.
     */
    public UnitDouble d_searchTimeout = new UnitDouble(1.0 / 8, SI.SECOND);
    public int d_maxNumTries = 200; // number of tries to add an occupant
    
    public AddOccupants() {
        SelectionObserver.add(this, IEgressOccupiable.class);
        update(null);
    }

    public void update(Events evts) {
        setEnabled(!MerlinApp.getApp().getData().selection.isDeepEmpty(IEgressOccupiable.class));
    }

    public void run(MerlinApp app, MerlinData data) {
        // The read lock covers only the selection query and is released before the modal dialog
        // opens.
        data.beginRead();
        Collection<IEgressOccupiable> occupiables;
        try {
            occupiables = data.selection.getDeepSelected(IEgressOccupiable.class);
            // With no occupiable objects selected, the method returns without showing a dialog.
            if (occupiables.isEmpty()) {
                return;
            }
        } finally {
            data.endRead();
        }

        OccupancyPanel occPan = OccupancyPanel.getOccupancyPanel(app, data);
        guiDialog dlg = new guiDialog(app.getMainFrame(),Intl.intl("Add Occupants"), 9);
        dlg.getDialogPane().setLayout(new BorderLayout());
        dlg.getDialogPane().add(occPan,BorderLayout.CENTER);
        // Only a dialog result of 1 proceeds; any other result closes without changes.
        if (dlg.doModal() == 1) {
            IUrn<OccProfile> profDist = occPan.getProfileDist();
            IUrn<Behavior> behDist = occPan.getBehaviorDist();
            // The allowed parents are the models that OccGenerator.getModels derives from the
            // selected occupiables.
            addOccupants(app, data, d_rgen, d_searchTimeout, d_maxNumTries, OccGenerator.getModels(occupiables), occPan.get(), profDist, behDist);
        }
    }

    /**
     * Add occupants to an area and distribute them among the containing rooms.
     * @param app the application context
     * @param data the merlin data
     * @param rgen the random number generator.
     * @param timeMs the maximum search time (for a single occupant).
     * @param maxNumTries the number of tries to add an occupant.
     * @param allowedParents the possible containing occupiable areas
     * @param occSpec the actual specification of the occupant properties
     * @param occProfs the occupant profile distribution.
     * @param behaviors the occupant behavior distribution.
     */
    public static void addOccupants(MerlinApp app, MerlinData data, Random rgen, UnitDouble timeMs, int maxNumTries, Collection<Model> allowedParents, OccupancySpec occSpec, IUrn<OccProfile> occProfs, IUrn<Behavior> behaviors) {
        // create the geometry and store it in a data structure.
        Collection occs;
        // Generation only reads the model, so a read lock suffices; the finished occupants are
        // collected by finalizeData before any write happens.
        data.beginRead();
        try {
            UnitDouble maxDiam = OccGenerator.getMaxDiam(occProfs);
            OccGenerator occGen = new OccGenerator(data, rgen, allowedParents, maxDiam, timeMs, maxNumTries, occProfs, behaviors);
            generateOccupants(app, data, occGen, occSpec);
            occs = occGen.finalizeData();
        } catch (CancelledException e) {
            return;
        } finally {
            data.endRead();
        }

        // distribute them among the occupiable parents
        data.beginWrite();
        try {
            // Distribution alone runs under the write lock, and one undo entry removes all new
            // occupants.
            Undo.begin(Intl.intl("New Occupants"));
            OccGenerator.distributeAgents(data, occs);
            Undo.end(data);
        } finally {
            data.endWrite();
        }

    }

    private static void generateOccupants(MerlinApp app, MerlinData data, OccGenerator occGen, OccupancySpec occSpec) throws CancelledException {
        int spacing = occSpec.getSpacing();
        IOccCount occCount = occSpec.getOccCount();
        long requestedNumOccs;
        // A ConstOccCount gives the count directly; any other count is treated as IOccArea.
        if (occCount instanceof ConstOccCount)
            requestedNumOccs = ((ConstOccCount) occCount).count;
        else {
            // Count is total area divided by area per occupant, in the unit from SIUS.unit(2),
            // then rounded: 100 over 2.5 gives 40, and 100 over 3 gives 33.33, which rounds to 33.
            // A zero area gives infinity, which Math.round maps to Long.MAX_VALUE; the following
            // clamp keeps the later int casts from overflowing.
            double area = ((IOccArea) occCount).getArea().getValue(SIUS.unit(2));
            double totalArea = occGen.getTotalArea();
            requestedNumOccs = Math.round(totalArea / area);
        }
        // Generating more than this number isn't feasible anyway.
        requestedNumOccs = Math.min(requestedNumOccs, Integer.MAX_VALUE);
        int maxNumOccs = occGen.getMaxNumOccs();
        // A positive request with no capacity at all shows an error and cancels.
        if (requestedNumOccs > 0 && maxNumOccs <= 0) {
            String msg = Intl.intl("There is insufficient space to place any occupants.");
            String title = Intl.intl("Insufficient space");
            JOptionPane.showMessageDialog(app.getActiveFrame(), msg, title, JOptionPane.ERROR_MESSAGE);
            throw CancelledException.INSTANCE;
            
        }
        // Never changed after this line, so every third argument derived from it is 0.
        boolean ignoreDisallowedLocs = false;
        if (requestedNumOccs > maxNumOccs) {
            // Random spacing (1) offers three choices, with overlap preselected; uniform passes
            // spacing 0, random keeps spacing 1.
            if (spacing == 1) {
                Object result;
                String title = Intl.intl("Occupant Error");
                String message = String
                        .format(Intl.intl("The specified area cannot support the requested occupant density\n" +
                                                   "without overlapping occupants. What action would you like to take?"));
                String uniform = Intl.intl("Uniformly add as many occupants as possible without overlapping");
                String rand = Intl.intl("Randomly add as many occupants as possible without overlapping");
                String dense = Intl.intl("Add at the requested density, allowing overlap");
                Object[] options = new Object[] { dense, uniform, rand };
                result = JOptionPane.showInputDialog(app.getActiveFrame(), message, title, JOptionPane.QUESTION_MESSAGE,
                        null, options, dense);
                // showInputDialog returns one of the option objects, or null when closed, so
                // identity comparison picks the choice and null falls through to the cancel
                // branch.
                if (result == rand) {
                    // Random and uniform call the generator directly and skip the helper's
                    // shortfall prompts; only the overlap choice goes through the helper with
                    // overlap set to 1.
                    occGen.generate((int) requestedNumOccs, spacing, 0);
                } else if (result == uniform) {
                    occGen.generate((int) requestedNumOccs, 0, 0);
                } else if (result == dense) {
                    generateOccupants(app, occGen, (int) requestedNumOccs, spacing, 1);
                } else {
                    throw CancelledException.INSTANCE;
                }
            } else {
                // For other spacing only uniform and overlap are offered; uniform again passes
                // spacing 0.
                Object result;
                String title = Intl.intl("Occupant Error");
                String message = String
                        .format(Intl.intl("The specified area cannot support the requested occupant density\n" +
                                "without overlapping occupants. What action would you like to take?"));
                String uniform = Intl.intl("Add as many occupants as possible without overlapping");
                String dense = Intl.intl("Add at the requested density, allowing overlap");
                Object[] options = new Object[] { dense, uniform };
                result = JOptionPane.showInputDialog(app.getActiveFrame(), message, title, JOptionPane.QUESTION_MESSAGE,
                        null, options, dense);
                if (result == uniform) {
                    occGen.generate((int) requestedNumOccs, 0, ignoreDisallowedLocs ? 1 : 0);
                } else if (result == dense) {
                    generateOccupants(app, occGen, (int) requestedNumOccs, spacing, 1);
                } else {
                    throw CancelledException.INSTANCE;
                }
            }
        } else {
            // When capacity covers the request, generation goes straight to the helper without
            // overlap.
            generateOccupants(app, occGen, (int) requestedNumOccs, spacing, ignoreDisallowedLocs ? 1 : 0);
        }
    }

    private static void generateOccupants(MerlinApp app, OccGenerator occGen, int requestedNumOccs, int spacing,
            int allowOverlap) throws CancelledException {
        // First pass with the caller's spacing and overlap flag; the prompts below run only if it
        // places fewer occupants than requested.
        occGen.generate(requestedNumOccs, spacing, allowOverlap);
        if (occGen.getNumOccupants() < requestedNumOccs) {
            // Random spacing: retrying as uniform resets the generator and recurses with spacing
            // 0, and returns so only the recursive call runs the final check. Overlap adds only
            // the shortfall, e.g. 50 requested and 42 placed gives generate(8, 1, 1).
            if (spacing == 1) {
                Object result;
                String title = Intl.intl("Occupant Error");
                String message = String.format(Intl
                        .intl("Could not randomly place %d occupants in requested area.\nWhat action would you like to take?"),
                        requestedNumOccs);
                String uniform = Intl.intl("Try again using uniform spacing");
                String dense = Intl.intl("Add remaining occupants, allowing them to overlap");
                String place = String.format(Intl.intl("Keep %d generated occupants"), occGen.getNumOccupants());
                Object[] options = new Object[] { uniform, dense, place };
                result = JOptionPane.showInputDialog(app.getActiveFrame(), message, title, JOptionPane.QUESTION_MESSAGE,
                        null, options, uniform);
                if (result == uniform) {
                    occGen.reset();
                    generateOccupants(app, occGen, requestedNumOccs, 0, 0);
                    return;
                } else if (result == dense) {
                    occGen.generate(requestedNumOccs - occGen.getNumOccupants(), spacing, 1);
                } else if (result == place) {
                    return;
                } else {
                    throw CancelledException.INSTANCE;
                }
            } else {
                // Other spacing: Yes discards the placed occupants and regenerates all of them
                // with overlap, No keeps what was placed, and Cancel or closing aborts.
                int result;
                String msg = String.format(Intl
                        .intl("Cannot uniformly place %d occupants without them overlapping.\nWould you like them to overlap?"),
                        requestedNumOccs);
                result = JOptionPane.showConfirmDialog(app.getMainFrame(), msg, Intl.intl("Overlap Occupants?"),
                        JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (result == JOptionPane.YES_OPTION) {
                    occGen.reset();
                    occGen.generate(requestedNumOccs, spacing, 1); // allow
                                                                  // overlap
                } else if (result == JOptionPane.NO_OPTION) {
                    return;
                } else {
                    throw CancelledException.INSTANCE;
                }
            }
        } // end general case
        
        // Reached after the overlap paths, or when the first pass met the count. Zero placed is an
        // error that cancels; otherwise the user must confirm keeping the partial result, and any
        // answer but Yes cancels.
        if (occGen.getNumOccupants() < requestedNumOccs) {
            if (occGen.getNumOccupants() == 0) {
                String msg = String.format(Intl.intl("There is insufficient space to place any occupants."));
                JOptionPane.showMessageDialog(MerlinApp.getApp().getMainFrame(), msg, Intl.intl("Insufficient Space"),
                        JOptionPane.ERROR_MESSAGE);
                throw CancelledException.INSTANCE;
            } else {
                String msg = String.format(
                        Intl.intl("Could not place %1$d occupants in requested area. Do you want to keep\n"
                                + "the %2$d generated occupants?"), requestedNumOccs, occGen.getNumOccupants());
                if (JOptionPane.showConfirmDialog(app.getActiveFrame(), msg, Intl.intl("Occupant Error"),
                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                    throw CancelledException.INSTANCE;
                }
            }
        }
    }
}
