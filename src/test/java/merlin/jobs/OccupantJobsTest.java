/*
 * Drives the running application through its Swing user interface to check occupant jobs: placing
 * single occupants and rectangular groups, adding occupants to a selected room, editing profiles
 * and group distributions, randomizing seeds with undo, and building behavior actions with tools.
 * Each test starts from TestApp.fresh(), builds rooms through Build, then acts through tools, UI
 * hooks and dialogs before checking the model. Modal dialogs block the caller, so each answer is
 * armed before the action that opens it. answerTitledLater notes the windows already showing, then
 * a daemon thread waits for a new dialog with that title and answers it on the Swing thread.
 */
package merlin.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import merlin.MerlinApp;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.scripting.GotoElevators;
import merlin.gui.ExitChooser;
import merlin.mv.tools.behaviors.GotoElevatorsTool;
import merlin.TestApp;
import merlin.actions.AMerlinOp;
import merlin.actions.AddOccupants;
import merlin.actions.EditProfiles;
import merlin.actions.EditProps;
import merlin.actions.NewAgentSeeds;
import merlin.actions.NewBehavior;
import merlin.actions.NewProfile;
import merlin.actions.Undo;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.Wait;
import merlin.data.stat.ConstantCurve;
import merlin.data.stat.UniformCurve;
import merlin.gui.DistributionEditor;
import merlin.gui.OccupancyPanel;
import merlin.gui.stat.UniformPnl;
import merlin.gui.stat.VerboseCurvePnl;
import merlin.mv.ModelView;
import merlin.util.MerlinUtil;
import merlin.mv.tools.NewAgentRectTool;
import merlin.mv.tools.NewAgentTool;
import merlin.mv.tools.behaviors.BehaviorActionTool;
import merlin.mv.tools.behaviors.GotoRoomsTool;
import merlin.mv.tools.behaviors.GotoWaypointTool;
import merlin.mv.gui.NewAgentRectPanel;
import merlin.mv.gui.behaviors.NewWaitActionPnl;

import merlin.gui.MerlinUDF;
import thunderheadeng.gui.guiIntField;
import org.jscience.physics.units.Unit;
import thunderheadeng.gui.tool.Tool;
import org.jscience.physics.units.SI;
import thunderheadeng.scene3d.nativebuffered.RenderComponent;

/** Occupant jobs: occupants, groups, profiles, behaviors and their actions. */
class OccupantJobsTest {

    @Test
    void addsAnOccupantWhereTheMouseClicksInARoom() {
        // A fresh model per test; the room is 10 x 8 m on the ground, so the click at 5,4 lands
        // near its middle.
        MerlinData data = TestApp.fresh();
        EgressRoom room = room(data, 0, 0, 10, 8);
        // The top view comes before choosing the tool and clicking, as in every test here that
        // clicks in the view.
        topView();
        useTool(NewAgentTool.class);
        click(new Point3d(5, 4, 0));
        List<EgressAgent> agents = agents(data);
        assertEquals(1, agents.size());
        assertEquals(room, agents.get(0).getRoom());
        // The expected point takes the occupant's own z, so only x and y are compared, within 0.1
        // m.
        assertTrue(agents.get(0).getLocation().distance(new Point3d(5, 4, agents.get(0).getLocation().z)) < 0.1, agents.get(0).getLocation().toString());
    }

    @Test
    void addsARectangularGroupByCount() {
        // Count mode is typed into a plain integer field, while density mode uses a unit field
        // (MerlinUDF).
        MerlinData data = rectGroup("Count:", guiIntField.class, "10");
        List<EgressAgent> agents = agents(data);
        assertEquals(10, agents.size());
        for (EgressAgent a : agents) {
            Point3d p = a.getLocation();
            // Each occupant must lie strictly inside the dragged rectangle, 1..6 by 1..5.
            assertTrue(p.x > 1 && p.x < 6 && p.y > 1 && p.y < 5, p.toString());
        }
    }

    @Test
    void addsARectangularGroupByDensity() {
        // 5 m x 4 m at 4 m2 per occupant
        MerlinData data = rectGroup("Density:", MerlinUDF.class, "4");
        // The 20 m2 rectangle divided by 4 m2 per occupant gives 5.
        assertEquals(5, agents(data).size());
    }

    @Test
    void clickWhereNoOccupantFitsOrOutsideAnyRoomAddsNone() {
        MerlinData data = TestApp.fresh();
        // A 0.2 x 0.2 m room: the first click lands inside it but no occupant fits, and the second
        // click at 0.5,0.5 is outside every room.
        room(data, 0, 0, 0.2, 0.2);
        topView();
        useTool(NewAgentTool.class);
        click(new Point3d(0.1, 0.1, 0));
        click(new Point3d(0.5, 0.5, 0));
        assertEquals(0, agents(data).size());
    }

    @Test
    void addOccupantsToSelectedRoomByCountWithProfileAndBehaviorDistributions() {
        MerlinData data = TestApp.fresh();
        EgressRoom room = room(data, 0, 0, 10, 8);
        OccProfile p2 = profile(data, "P2");
        Behavior b2 = newBehavior("B2");
        // Add Occupants works on the current selection, so the room is selected first.
        Build.select(data, room);
        addOccupants(pnl -> {
            TestApp.click(pnl, "By Number:");
            TestApp.find(pnl, guiIntField.class, f -> true).setText("20");
            TestApp.click(pnl, "Random");
            // Distribution editor 0 is the profile one and 1 is the behavior one; the map keys are
            // the row names.
            editDistribution(pnl, 0, Map.of("Default", 50.0, "P2", 50.0));
            editDistribution(pnl, 1, Map.of("Goto Any Exit", 0.0, "B2", 100.0));
        });
        List<EgressAgent> agents = agents(data);
        assertEquals(20, agents.size());
        long onP2 = agents.stream().filter(a -> a.getProfile().getProfParent() == p2).count();
        // Profiles are assigned at random at 50% each, so the test only requires some occupants on
        // each profile, not an exact split.
        assertTrue(onP2 > 0 && onP2 < 20, "P2: " + onP2);
        assertTrue(agents.stream().allMatch(a -> a.getBehavior() == b2 && a.getRoom() == room));
    }

    @Test
    void countFollowsRoomAreaByDensityAndByRoomType() {
        MerlinData data = TestApp.fresh();
        EgressRoom room = room(data, 0, 0, 10, 8);
        Build.select(data, room);
        addOccupants(pnl -> {
            TestApp.click(pnl, "Uniform");
            TestApp.click(pnl, "By Density:");
            MerlinUDF fld = TestApp.find(pnl, MerlinUDF.class, f -> true);
            // 80 m2 at 4 m2 per occupant gives 20, checked just below.
            fld.setText("4");
        });
        assertEquals(20, agents(data).size());
        // the new occupants are selected now: select the room again
        Build.select(data, room);
        addOccupants(pnl -> {
            TestApp.click(pnl, "By Room Type:");
            // Only an enabled combo box is taken, which skips any disabled combo box elsewhere in
            // the panel.
            JComboBox<?> cb = TestApp.find(pnl, JComboBox.class, c -> c.isEnabled());
            for (int i = 0; i < cb.getItemCount(); i++)
                if (cb.getItemAt(i).toString().startsWith("Residential")) cb.setSelectedIndex(i);
        });
        // 80 m2 at 200 ft2 per occupant
        assertEquals(24, agents(data).size());
    }

    @Test
    void tooSmallRoomPromptsAndAddsAsManyAsFit() {
        MerlinData data = TestApp.fresh();
        // A 2 x 2 m room cannot hold 500 occupants, which brings up the Occupant Error prompt.
        EgressRoom room = room(data, 0, 0, 2, 2);
        Build.select(data, room);
        // This answer is armed before addOccupants arms its own; both waiters run at once, and
        // each answers only its own title.
        answerTitled("Occupant Error", w -> {
            JComboBox<?> cb = TestApp.find(w, JComboBox.class, c -> true);
            for (int i = 0; i < cb.getItemCount(); i++)
                if (cb.getItemAt(i).toString().startsWith("Uniformly")) cb.setSelectedIndex(i);
            TestApp.click(w, "OK");
        });
        addOccupants(pnl -> {
            TestApp.click(pnl, "Random");
            TestApp.click(pnl, "By Number:");
            TestApp.find(pnl, guiIntField.class, f -> true).setText("500");
        });
        int n = agents(data).size();
        // Some occupants are placed, but fewer than the 500 asked for.
        assertTrue(n > 0 && n < 500, "placed " + n);
    }

    @Test
    void groupDistributionsDialogReassignsBehaviors() {
        MerlinData data = TestApp.fresh();
        EgressRoom room = room(data, 0, 0, 10, 8);
        Behavior b2 = newBehavior("B2");
        Build.select(data, room);
        addOccupants(pnl -> {
            TestApp.click(pnl, "By Number:");
            TestApp.find(pnl, guiIntField.class, f -> true).setText("6");
            // All 6 start on Goto Any Exit, so the later check shows that the group dialog is what
            // moved them to B2.
            editDistribution(pnl, 1, Map.of("Goto Any Exit", 100.0, "B2", 0.0));
        });
        assertTrue(agents(data).stream().noneMatch(a -> a.getBehavior() == b2));
        // Selecting the agents group makes Edit Props open the group distributions dialog, not a
        // single occupant's properties.
        Build.select(data, data.agents);
        answerTitled("Edit Group Distributions", w -> {
            editDistribution(w, 1, Map.of("Goto Any Exit", 0.0, "B2", 100.0));
            TestApp.click(w, "OK");
        });
        TestApp.fire(EditProps.UI_HOOK);
        assertTrue(agents(data).stream().allMatch(a -> a.getBehavior() == b2));
    }

    @Test
    void profilesDialogCreatesACopyAndStoresTypedSpeedAndSize() {
        MerlinData data = TestApp.fresh();
        // One-element arrays let the dialog callbacks, which run on other threads, pass results
        // back to the test body.
        Unit<?>[] sizeUnit = new Unit<?>[1];
        boolean[] done = new boolean[1];
        answerTitled("Edit Profiles", w -> {
            // Armed inside the Edit Profiles answer, so the New Profile dialog is answered as soon
            // as New... opens it.
            answerTitled("New Profile", n -> {
                TestApp.find(n, JTextField.class, f -> true).setText("Fast");
                TestApp.click(n, "Based On:");
                TestApp.click(n, "OK");
            });
            TestApp.click(w, "New...");
            List<VerboseCurvePnl> curves = new ArrayList<>();
            // Curve panels are gathered in component order: index 0 is the speed curve and index 1
            // is the size curve.
            collect(w, VerboseCurvePnl.class, curves);
            // speed: uniform 1.0 .. 1.5 m/s, typed in the distribution editor that the type choice opens later
            answerTitled("Uniform Distribution", u -> {
                UniformPnl up = TestApp.find(u, UniformPnl.class, p -> true);
                // The speed bounds must show in metres per second, so the typed 1.0 and 1.5 mean
                // m/s.
                assertEquals(SI.METER.divide(SI.SECOND), up.d_min.getDisplayUnit());
                up.d_min.setText("1.0");
                up.d_max.setText("1.5");
                TestApp.click(u, "OK");
                // size: constant 50 cm, once the editor has taken the speed
                afterClosed(u, () -> {
                    curveType(curves.get(1), "Constant");
                    MerlinUDF size = TestApp.find(curves.get(1), MerlinUDF.class, f -> f.isShowing());
                    // The display unit is recorded so that the assertion reads 50 back in whatever
                    // unit the field showed.
                    sizeUnit[0] = size.getDisplayUnit();
                    size.setText("50");
                    TestApp.click(w, "OK");
                    done[0] = true;
                });
            });
            // Choosing Uniform for speed opens the Uniform Distribution dialog armed above, which
            // starts the chain of answers.
            curveType(curves.get(0), "Uniform");
        });
        // the dialog opens later on the Swing thread: wait until it was answered
        TestApp.fire(EditProfiles.UI_HOOK);
        TestApp.waitFor(() -> done[0], "profiles dialog answered");
        // Lets pending Swing work finish before the model is read.
        TestApp.sync();
        OccProfile fast = profileNamed(data, "Fast");
        // The cast requires that the speed was stored as a uniform curve, not the default kind.
        UniformCurve speed = (UniformCurve) fast.getProperty(OccProfile.PROP_MAXVEL);
        assertEquals(1.0, speed.getMin().getValue(SI.METER.divide(SI.SECOND)), 1e-9);
        assertEquals(1.5, speed.getMax().getValue(SI.METER.divide(SI.SECOND)), 1e-9);
        ConstantCurve size = (ConstantCurve) fast.getProperty(OccProfile.PROP_DIAMETER);
        assertEquals(50, size.getMax().getValue(sizeUnit[0]), 1e-9);
    }

    @Test
    void renameRefusesADuplicateNameAndDeleteRemovesTheProfile() {
        MerlinData data = TestApp.fresh();
        OccProfile p2 = profile(data, "P2");
        // The name of the first stored profile; renaming P2 to it must be refused as a duplicate.
        String firstName = data.profiles.getMembers(OccProfile.class).iterator().next().getName();
        answerTitled("Edit Profiles", w -> {
            JListSelect(w, "P2");
            answerTitled("Input", in -> {
                answerTitled("Invalid Entry", err -> TestApp.choose(err, JOptionPane.OK_OPTION));
                // Armed while the first Input dialog is already showing, so that dialog is in the
                // seen set and only the second Input dialog after the error matches.
                answerTitledLater("Input", in2 -> { inputValue(in2, "Runner"); });
                // OK with the duplicate name brings up the Invalid Entry message armed above.
                inputValue(in, firstName);
            });
            TestApp.click(w, "Rename...");
            answerTitled("Remove?", r -> TestApp.choose(r, JOptionPane.YES_OPTION));
            TestApp.click(w, "Delete...");
        });
        TestApp.fire(EditProfiles.UI_HOOK);
        // The dialog is not modal toward the test thread, so the test waits until it appears and
        // then until the deletion has happened.
        TestApp.waitFor(() -> TestApp.findWindow(Dialog.class, d -> "Edit Profiles".equals(d.getTitle())) != null, "profiles dialog");
        TestApp.waitFor(() -> !data.profiles.getMembers().contains(p2), "profile deleted");
        // Cancel closes the profiles dialog; the rename and delete have already been applied.
        TestApp.onEdt(() -> TestApp.click(TestApp.findWindow(Dialog.class, d -> "Edit Profiles".equals(d.getTitle())), "Cancel"));
        assertEquals("Runner", p2.getName());
        // Only the first profile is left once P2 is deleted.
        assertEquals(1, data.profiles.getMembers().size());
    }

    @Test
    void randomizeGivesSelectedOccupantsNewSeedsUndoably() {
        MerlinData data = TestApp.fresh();
        EgressRoom room = room(data, 0, 0, 10, 8);
        Build.select(data, room);
        addOccupants(pnl -> {
            TestApp.click(pnl, "By Number:");
            TestApp.find(pnl, guiIntField.class, f -> true).setText("3");
        });
        List<EgressAgent> agents = agents(data);
        List<Long> before = new ArrayList<>();
        // Seeds are recorded in list order, so each occupant is compared with its own earlier
        // value.
        agents.forEach(a -> before.add(a.getProfileSeed()));
        Build.select(data, agents.toArray());
        TestApp.fire(NewAgentSeeds.UI_HOOK);
        for (int i = 0; i < agents.size(); i++)
            assertTrue(before.get(i) != agents.get(i).getProfileSeed());
        // A single undo must restore every seed, so the randomizing is one undoable step.
        TestApp.fire(Undo.UI_HOOK_UNDO);
        for (int i = 0; i < agents.size(); i++)
            assertEquals(before.get(i), agents.get(i).getProfileSeed());
    }

    @Test
    void newBehaviorIsAddedAndSelected() {
        MerlinData data = TestApp.fresh();
        Behavior b = newBehavior("Late");
        assertTrue(data.behaviors.getMembers().contains(b));
        // A new behavior is both added to the model and selected.
        assertTrue(data.selection.isSelected(b));
    }

    @Test
    void behaviorActionsAreAddedInOrderThroughTheirTools() {
        MerlinData data = TestApp.fresh();
        EgressRoom room = room(data, 0, 0, 10, 8);
        // A second room, 12..16 by 0..8, apart from the first, to be the Goto Rooms target.
        EgressRoom other = room(data, 12, 0, 16, 8);
        topView();
        Behavior b = newBehavior("Tour");
        // Wait: typed time, then Create
        useTool(BehaviorActionTool.class);
        TestApp.onEdt(() -> {
            // The Wait tool puts its settings panel into the model view's tool properties panel.
            NewWaitActionPnl pnl = TestApp.find(mv().getToolPropsPanel(), NewWaitActionPnl.class, p -> true);
            JTextField fld = TestApp.find(pnl, MerlinUDF.class, f -> true);
            // The wait time field shows seconds, so the typed 5 means 5 s.
            assertEquals(SI.SECOND, ((MerlinUDF) fld).getDisplayUnit());
            fld.setText("5");
            // the field takes what is typed on key release
            fld.dispatchEvent(new KeyEvent(fld, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_5, '5'));
            TestApp.click(pnl, "Create");
        });
        TestApp.sync();
        // Goto Waypoint: a click in a room
        useTool(GotoWaypointTool.class);
        click(new Point3d(5, 4, 0));
        // Goto Rooms: left click picks a room, right click ends
        useTool(GotoRoomsTool.class);
        // 14,4 lies inside the second room.
        pickThenEnd(new Point3d(14, 4, 0));
        // The actions are read in member order, and the checks below expect the order in which the
        // tools added them.
        List<IBehaviorAction> acts = new ArrayList<>(b.getMembers(IBehaviorAction.class));
        assertEquals(3, acts.size(), acts.toString());
        // The first action must be the 5 s Wait, the second the waypoint and the third Goto Rooms
        // with only the second room.
        assertEquals(5.0, ((Wait) acts.get(0)).getWaitTime().getValue(SI.SECOND), 1e-9);
        assertTrue(acts.get(1) instanceof GotoWaypoint);
        assertEquals(Set.of(other), ((GotoRooms) acts.get(2)).getRooms());
    }

    @Test
    void exitChoiceAndGotoElevatorsThroughTheToolOnAnElevatorOfCreateElevator() {
        MerlinData data = TestApp.fresh();
        // A 10 x 4 m room with doors on the west wall at 0,2 and on the south wall at 5,0.
        Build.room(data, 0, 0, 10, 4, 0);
        EgressDoor west = Build.door(data, 0, 2, 0);
        EgressDoor south = Build.door(data, 5, 0, 0);
        Elevator elev = elevator(data);
        // Both doors count as exits before the behavior narrows its choice.
        assertTrue(west.isExit() && south.isExit());
        topView();
        Behavior b = newBehavior("Lift");
        // Exits: the chooser in the property panel, "Choose" with only the south door
        JEditorPane link = TestApp.onEdt(() -> TestApp.find(TestApp.find(Build.sep(), ExitChooser.class, c -> true), JEditorPane.class, x -> true));
        answerTitled("Exits", w -> {
            TestApp.click(w, "Choose");
            JTable t = TestApp.find(w, JTable.class, x -> true);
            // Column 0 is the check mark and column 1 the door, so only the row holding the south
            // door is ticked.
            for (int i = 0; i < t.getRowCount(); i++) t.setValueAt(t.getValueAt(i, 1) == south, i, 0);
            TestApp.click(w, "OK");
        });
        // Activating the chooser's link opens the Exits dialog armed above.
        TestApp.onEdt(() -> link.fireHyperlinkUpdate(new HyperlinkEvent(link, HyperlinkEvent.EventType.ACTIVATED, null)));
        TestApp.sync();
        assertEquals(Set.of(south), b.getExits());
        // Goto Elevators: left click picks the elevator, right click ends
        useTool(GotoElevatorsTool.class);
        // 11,1 lies inside the elevator's base room, 10..12 by 0..2.
        pickThenEnd(new Point3d(11, 1, 0));
        List<IBehaviorAction> acts = new ArrayList<>(b.getMembers(IBehaviorAction.class));
        assertEquals(1, acts.size(), acts.toString());
        assertEquals(Set.of(elev), ((GotoElevators) acts.get(0)).getElevators());
    }

    // ---- helpers ----

    private static OccProfile profile(MerlinData data, String name) {
        OccProfile[] out = new OccProfile[1];
        TestApp.run(new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData d) {
                // endWrite sits in finally, so the lock is released even if addProfile throws.
                d.beginWrite();
                try {
                    out[0] = NewProfile.addProfile(d, null, name);
                } finally {
                    d.endWrite();
                }
            }
        });
        return out[0];
    }

    /**
     * Finds a profile by exact name and throws AssertionError if none has it, so a missing profile
     * fails the test the way an assertion would.
     */
    private static OccProfile profileNamed(MerlinData data, String name) {
        for (OccProfile p : data.profiles.getMembers(OccProfile.class))
            if (name.equals(p.getName())) return p;
        throw new AssertionError("no profile " + name);
    }

    /** Model > Add a Behavior..., answering its dialog with a name. */
    private static Behavior newBehavior(String name) {
        // Finds the new behavior by comparing the behavior list before and after the menu action;
        // exactly one new behavior with the given name must appear.
        MerlinData data = TestApp.get().getData();
        List<Behavior> before = new ArrayList<>(data.behaviors.getMembers(Behavior.class));
        answerTitled("New Behavior", w -> {
            TestApp.find(w, JTextField.class, f -> true).setText(name);
            TestApp.click(w, "OK");
        });
        TestApp.fire(NewBehavior.MENU_HOOK);
        List<Behavior> after = new ArrayList<>(data.behaviors.getMembers(Behavior.class));
        after.removeAll(before);
        assertEquals(1, after.size());
        assertEquals(name, after.get(0).getName());
        return after.get(0);
    }

    /** Model > Add Occupants... on the selection, filling its panel, then OK. */
    private static void addOccupants(Consumer<OccupancyPanel> fill) {
        // The answer fills the panel and presses OK; it is armed before the hook fires because the
        // dialog blocks.
        answerTitled("Add Occupants", w -> {
            fill.accept(TestApp.find(w, OccupancyPanel.class, p -> true));
            TestApp.click(w, "OK");
        });
        TestApp.fire(AddOccupants.UI_HOOK);
    }

    /** Opens the index-th distribution editor under root through its link and types the percentages by name. */
    @SuppressWarnings("rawtypes")
    private static void editDistribution(java.awt.Container root, int index, Map<String, Double> percents) {
        // Finds the distribution editors in component order and opens the one at the given index
        // through its link, typing the percentages by row name into the dialog.
        List<DistributionEditor> eds = new ArrayList<>();
        collect(root, DistributionEditor.class, eds);
        DistributionEditor ed = eds.get(index);
        // Editor 0 opens the Profile dialog and any other index opens the Behavior dialog.
        answerTitledLater(index == 0 ? "Profile" : "Behavior", d -> {
            JTable t = TestApp.find(d, JTable.class, x -> true);
            // named stays true only when the map has as many entries as the table has rows and
            // every row name is found in it; otherwise the unmatched rows get null.
            boolean named = percents.size() == t.getRowCount();
            for (int i = 0; i < t.getRowCount(); i++) {
                Double v = percents.get(MerlinUtil.getName((IMerlinObj) t.getValueAt(i, 1)));
                named &= v != null;
                t.setValueAt(v, i, 0);
            }
            // rows other than the named ones (a slip of the test) leave the dialog through Cancel, not a hang
            TestApp.click(d, named ? "OK" : "Cancel");
        });
        JEditorPane link = TestApp.find(ed, JEditorPane.class, x -> true);
        // Activating the editor's link opens its dialog, which the answer above handles.
        link.fireHyperlinkUpdate(new HyperlinkEvent(link, HyperlinkEvent.EventType.ACTIVATED, null));
    }

    /** Enter typed in a field, as the keyboard gives it. */
    /** Drags a rectangular group over 1,1-6,5 in a 10 x 8 room, the tool's panel set to the mode and its field's value. */
    private static <T extends JTextField> MerlinData rectGroup(String mode, Class<T> field, String value) {
        // Drags a rectangular group over 1,1 to 6,5 (a 5 x 4 m area) in a fresh 10 x 8 m room,
        // after setting the tool panel's mode and field value.
        MerlinData data = TestApp.fresh();
        room(data, 0, 0, 10, 8);
        topView();
        useTool(NewAgentRectTool.class);
        // the tool's panel keeps its settings between uses: choose the mode
        TestApp.onEdt(() -> {
            NewAgentRectPanel pnl = TestApp.find(mv().getToolPropsPanel(), NewAgentRectPanel.class, p -> true);
            TestApp.click(pnl, mode);
            T fld = TestApp.find(pnl, field, f -> f.isEnabled());
            fld.setText(value);
            // The value is committed with Enter before the drag uses it.
            enter(fld);
        });
        // Waits for the panel change to be handled before the mouse events are sent.
        TestApp.sync();
        drag(new Point3d(1, 1, 0), new Point3d(6, 5, 0));
        return data;
    }

    /** A left click that picks at the point, then the right click that ends the tool's list. */
    private static void pickThenEnd(Point3d p) {
        // A left click that picks at the point, then a right-button press and release at the same
        // point that ends the tool's list.
        click(p);
        Build.mouse(MouseEvent.MOUSE_PRESSED, p, MouseEvent.BUTTON3);
        Build.mouse(MouseEvent.MOUSE_RELEASED, p, MouseEvent.BUTTON3);
        TestApp.sync();
    }

    /**
     * Sends an Enter key press and release straight to the field, after asking for focus.
     */
    private static void enter(JTextField fld) {
        fld.requestFocusInWindow();
        for (int id : new int[] {KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED})
            fld.dispatchEvent(new KeyEvent(fld, id, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
    }

    /** Runs r on the Swing thread once the window w is gone. */
    private static void afterClosed(Window w, Runnable r) {
        // The wait runs on its own thread, because waiting on the Swing thread would stop the
        // window from closing. A daemon thread does not keep the JVM alive if the wait never ends.
        Thread t = new Thread(() -> {
            TestApp.waitFor(() -> !w.isShowing(), "closed " + w.getName());
            TestApp.onEdt(r);
        });
        t.setDaemon(true);
        t.start();
    }

    private static void curveType(VerboseCurvePnl pnl, String type) {
        JComboBox<?> cb = TestApp.find(pnl, JComboBox.class, c -> true);
        // The item is matched by equality with the given string; in a combo box that is not
        // editable, an item that is not listed leaves the selection unchanged.
        cb.setSelectedItem(type);
    }

    private static void inputValue(Window w, String text) {
        // Types into the first text field found in the window and presses OK.
        JTextField f = TestApp.find(w, JTextField.class, x -> true);
        f.setText(text);
        TestApp.click(w, "OK");
    }

    @SuppressWarnings("unchecked")
    private static void JListSelect(Window w, String name) {
        // Every item whose text contains the name is selected in turn, so the last match is the
        // one left selected.
        javax.swing.JList<Object> list = TestApp.find(w, javax.swing.JList.class, l -> true);
        for (int i = 0; i < list.getModel().getSize(); i++)
            if (String.valueOf(list.getModel().getElementAt(i)).contains(name)) list.setSelectedIndex(i);
    }

    /**
     * Collects components of the given type in depth-first pre-order; the order of the list
     * follows the component tree.
     */
    private static <T extends java.awt.Component> void collect(java.awt.Container root, Class<T> type, List<T> out) {
        for (java.awt.Component c : root.getComponents()) {
            if (type.isInstance(c)) out.add(type.cast(c));
            if (c instanceof java.awt.Container) collect((java.awt.Container) c, type, out);
        }
    }

    /** Answers the next showing dialog with the given title, from another thread. */
    private static void answerTitled(String title, Consumer<Window> answer) {
        // Arms an answer for the next new dialog with this title; both names run the same code.
        answerTitledLater(title, answer);
    }

    private static void answerTitledLater(String title, Consumer<Window> answer) {
        // An identity set records the windows showing now, so an earlier dialog with the same
        // title cannot be answered by mistake.
        java.util.Set<Window> seen = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        TestApp.onEdt(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing()) seen.add(w);
        });
        Thread t = new Thread(() -> {
            Window[] found = new Window[1];
            // The predicate stores each lookup in found, so the dialog that ended the wait is the
            // one passed to the answer.
            TestApp.waitFor(() -> (found[0] = TestApp.findWindow(Dialog.class, w -> !seen.contains(w) && title.equals(w.getTitle()))) != null, title);
            TestApp.onEdt(() -> answer.accept(found[0]));
        });
        t.setDaemon(true);
        t.start();
    }

    /** An elevator through two floors, made by Model > Create Elevator on a small room beside the room 0,0-10,4 of the ground. */
    private static Elevator elevator(MerlinData data) {
        // The base room, 10..12 by 0..2, touches the main room's east wall at x = 10, with a door
        // at 10,1 on that wall.
        EgressRoom base = Build.room(data, 10, 0, 12, 2, 0);
        Build.door(data, 10, 1, 0);
        Build.floor(data, 3);
        // A second floor at 3 with a room of the same outline as the ground room, so the elevator
        // joins two floors.
        Build.room(data, 0, 0, 10, 4, 3);
        return Build.createElevator(data, base);
    }

    private static ModelView mv() {
        return TestApp.get().getModelView();
    }

    /** A rectangular room on the ground. */
    private static EgressRoom room(MerlinData data, double x1, double y1, double x2, double y2) {
        return Build.room(data, x1, y1, x2, y2, 0);
    }

    private static List<EgressAgent> agents(MerlinData data) {
        // Deep members include occupants inside nested groups, and the copy gives callers a plain
        // list.
        return new ArrayList<>(data.agents.getDeepMembers(EgressAgent.class));
    }

    /** Switches to the top view (view toolbar) and fits the model in it. */
    private static void topView() {
        MerlinApp app = TestApp.get();
        // Presses the toolbar button whose action is named Top, then fires the reset view
        // operation so the whole model fits in the view.
        TestApp.onEdt(() -> TestApp.find(app.getMainFrame(), AbstractButton.class,
                b -> b.getAction() != null && "Top".equals(b.getAction().getValue(Action.NAME))).doClick());
        TestApp.fire(mv().getResetViewOp());
    }

    /** Makes the tool of the given class current, as its toolbar button does. */
    @SuppressWarnings("unchecked")
    private static <T extends Tool> T useTool(Class<T> type) {
        // Matches the exact class, so a subclass of the type does not match. It fires the tool's
        // own action on the Swing thread and throws AssertionError if no such tool is registered.
        return TestApp.onEdt(() -> {
            for (Tool t : mv().getTools().getTools()) {
                if (type == t.getClass()) {
                    mv().getTools().getToolAction(t).actionPerformed(null);
                    return (T) t;
                }
            }
            throw new AssertionError("no tool " + type);
        });
    }

    /** A left click at a world point of the main view. */
    private static void click(Point3d world) {
        // A move before the press lets the view see the pointer at that point first, and sync
        // waits for the events to be handled.
        Build.mouse(MouseEvent.MOUSE_MOVED, world, MouseEvent.NOBUTTON);
        Build.mouse(MouseEvent.MOUSE_PRESSED, world, MouseEvent.BUTTON1);
        Build.mouse(MouseEvent.MOUSE_RELEASED, world, MouseEvent.BUTTON1);
        TestApp.sync();
    }

    /** A left-button drag between two world points of the main view. */
    private static void drag(Point3d from, Point3d to) {
        Point3d mid = new Point3d();
        // The drag passes through the midpoint; for 1,1 to 6,5 that is 3.5,3.
        mid.interpolate(from, to, 0.5);
        Build.mouse(MouseEvent.MOUSE_MOVED, from, MouseEvent.NOBUTTON);
        Build.mouse(MouseEvent.MOUSE_PRESSED, from, MouseEvent.BUTTON1);
        Build.mouse(MouseEvent.MOUSE_DRAGGED, mid, MouseEvent.BUTTON1);
        Build.mouse(MouseEvent.MOUSE_DRAGGED, to, MouseEvent.BUTTON1);
        Build.mouse(MouseEvent.MOUSE_RELEASED, to, MouseEvent.BUTTON1);
        TestApp.sync();
    }
}
