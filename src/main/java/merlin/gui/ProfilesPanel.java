/*
 * Edits one occupant profile in a Swing form: a read-only name, an editable description, a
 * read-only list of chosen 3D models with an Edit button, a color button, and five tabbed
 * sub-panels for the agent parameters. init reads every value from the profile while holding the
 * data read lock, and each sub-panel fills its own controls. commit runs one operation through
 * UIHook that opens an undo group and takes the write lock. It then records a restore entry,
 * writes the header fields and each sub-panel's values back, and calls updateProps on every agent
 * whose profile parent is this profile. The nested Op repeats that agent refresh whenever the undo
 * entry is performed. Each sub-panel except Output has a reset button that reloads its controls
 * from a newly constructed OccProfile after the user confirms.
 */
package merlin.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3f;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.stat.IUrn;
import merlin.data.stat.Urn;
import merlin.data.stat.UrnUtil;
import merlin.gui.stat.ACurvePnl;
import merlin.gui.stat.VerboseCurvePnl;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.IntVR;

/**
 * Panel for an {@link OccProfile}.
 *
 */
public class ProfilesPanel extends guiPanel implements IEditor<OccProfile> {

    /* ---- Instance Data ---------------------------------------------------------- */

    private final guiTextField d_name;
    /**
     * Holds the profile's description, the only header text field that commit writes back as
     * typed.
     */
    private final guiTextField d_desc;
    private final guiTextField d_model;
    /**
     * Shows the profile color; init converts the stored 0..1 float triple into this button's
     * color, and commit converts it back.
     */
    private final ColorButton d_colorBtn;

    /**
     * Created by getModelChooser on first use and then reused, so the selection made here carries
     * between init, the Edit button and commit.
     */
    private OccModelChooser d_modelChooser = null;

    // Agent parameters
    private final CharPanel d_propsPnl;
    private final MovementPanel d_behaviorPnl;
    private final DoorChoicePanel d_doorChoicePnl;
    private final OutputPanel d_outputPnl;
    private final AdvancedPanel d_advancedPnl;

    /* ---- Construction ------------------------------------------------------- */

    public ProfilesPanel() {
        // Every row in the header and in each sub-panel is added through a GridBagHelper bound to
        // its panel.
        setLayout(new GridBagLayout());
        
        d_name = new guiTextField();
        // The name is shown only; commit never writes PROP_NAME back to the profile.
        d_name.setEditable(false);

        d_desc = new guiTextField();
        d_desc.getDocument().addDocumentListener(d_comm);

        d_colorBtn = new ColorButton(1);

        d_model = new guiTextField();
        // Display only: commit takes the models from the chooser's selection, not from this text.
        d_model.setEditable(false);

        JButton modelBtn = new JButton(Intl.intl("Edit..."));
        modelBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                // The current selection is taken before the dialog opens so that a cancelled
                // dialog can put it back unchanged.
                OccModelChooser dlg = getModelChooser();
                Collection curr = dlg.getSelectedModels();
                // A return of 1 is taken as acceptance; any other result restores the earlier
                // selection through the else branch, so cancelling leaves the models and the
                // modified flag as they were.
                if (dlg.doModal() == 1) {
                    setModified(true);
                    // Arrays.toString renders the chosen models as a bracketed, comma-separated
                    // list, for example two models shown as "[a, b]".
                    d_model.setText(Arrays.toString(dlg.getSelectedModels().toArray()));
                    // Long lists would otherwise leave the field showing their end.
                    d_model.setCaretPosition(0); // scroll to beginning
                } else
                    dlg.selectModels(curr, false);
            }
        });

        // Agent parameters
        d_propsPnl = new CharPanel();
        // Each tab page gets the same 12-pixel empty margin on all four sides.
        d_propsPnl.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        d_behaviorPnl = new MovementPanel();
        d_behaviorPnl.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        d_advancedPnl = new AdvancedPanel();
        d_advancedPnl.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        d_doorChoicePnl = new DoorChoicePanel();
        d_doorChoicePnl.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        d_outputPnl = new OutputPanel();
        d_outputPnl.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        // Tab labels come from each sub-panel's TITLE, and the tabs appear in the order they are
        // added here.
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab(CharPanel.TITLE, d_propsPnl);
        tabs.addTab(MovementPanel.TITLE, d_behaviorPnl);
        tabs.addTab(DoorChoicePanel.TITLE, d_doorChoicePnl);
        tabs.addTab(OutputPanel.TITLE, d_outputPnl);
        tabs.addTab(AdvancedPanel.TITLE, d_advancedPnl);

        GridBagHelper gbc = new GridBagHelper(this);
        // Each header row is a label, a field with horizontal weight 1.0, and a trailing slot; the
        // model row puts the Edit button in that slot.
        gbc.addRow(Intl.intl("Name:"), d_name, 1.0, GridBagHelper.REMAINING);
        gbc.addRow(Intl.intl("Description:"), d_desc, 1.0, GridBagHelper.REMAINING);
        gbc.addRow(Intl.intl("3D Model:"), d_model, 1.0, modelBtn);
        gbc.addRow(Intl.intl("Color:"), d_colorBtn);
        gbc.addFilledRow(tabs);
    }

    // Creates a label with an HTML tooltip, line breaks in the tip becoming <br>
    private static guiLabel newLbl(String text, String tip)
    {
        // The tip is wrapped in html only when it is non-empty. For example, "A\nB" becomes
        // "<html>A<br>B</html>". Markup such as <b> already in the text then renders as well.
        // Callers always pass an Intl.intl result, and a null tip would fail at isEmpty.
        guiLabel lbl = new guiLabel(text);
        if (!tip.isEmpty()) {
            tip = tip.replace("\n", "<br>");
            tip = "<html>" + tip + "</html>";
        }
        lbl.setToolTipText(tip);
        return lbl;
    }

    protected OccModelChooser getModelChooser()
    {
        // The chooser's owner window is looked up on this first call, and the list of 3D model
        // choices is read from MerlinUtil at the same moment.
        if (d_modelChooser == null)
            d_modelChooser = new OccModelChooser(SwingUtilities.getWindowAncestor(this), MerlinUtil.get3dModelChoices());
        return d_modelChooser;
    }

    /** 
     * Since the edited object is a profile, the preview is always that object.
     */
    @Override
    public OccProfile preview(OccProfile obj)
    {
        return obj; // Always the profile
    }
    
    /** 
     * Returns this panel.
     */
    @Override
    public guiPanel getEditorPanel()
    {
        return this;
    }

    /**
     * Initializes panel for specified profile.
     * @param prof the profile to initialize for
     */
    @Override
    public void init(OccProfile prof)
    {
        // With a null profile nothing is loaded, but the modified flag is still cleared below.
        if (prof != null) {
            MerlinData data = MerlinApp.getApp().getData();
            // All reads happen under the data read lock; the finally block releases it even when a
            // sub-panel's init throws.
            data.beginRead();
            try {
                d_name.setText(prof.getProperty(OccProfile.PROP_NAME));
                d_desc.setText(prof.getProperty(OccProfile.PROP_DESC));
                Point3f col = prof.getProperty(OccProfile.PROP_COLOR);
                // The stored color is a Point3f with each component in 0..1, as the float Color
                // constructor requires. For example, (1, 0.5, 0) gives red 255, green 128 and blue
                // 0.
                d_colorBtn.setColor(new Color(col.x, col.y, col.z, 1.f));
                d_model.setText(prof.getProperty(OccProfile.PROP_OCCMODEL).toString());

                IUrn prop;
                HashSet set;
                
                // The distinct model values in the urn are gathered into a set so that the chooser
                // preselects exactly those models.
                prop = prof.getProperty(OccProfile.PROP_OCCMODEL);
                set = new HashSet<>();
                prop.getUnique(set);
                getModelChooser().selectModels(set, false);

                // Each sub-panel's init clears its own modified flag after loading.
                d_propsPnl.init(prof);
                d_behaviorPnl.init(prof);
                d_advancedPnl.init(prof);
                d_outputPnl.init(prof);
                d_doorChoicePnl.init(prof);
            } finally {
                data.endRead();
            }
        }
        
        // Loading values is not an edit, so the panel reports itself unmodified afterwards.
        setModified(false);
    }

    /**
     * Commits panel to specified profile.
     * @param prof the profile to commit to
     */
    @Override
    public OccProfile commit(final OccProfile prof)
    {
        // A null profile skips the write entirely; the method still clears the flag and returns
        // null.
        if (prof != null) {
            UIHook.run(
                this,
                "ProfilesPanel.commit",
                new AMerlinOp()
                {
                    @Override
                    public void run(MerlinApp app, MerlinData data)
                    {
                        // The undo group opens before the write lock is taken. In the finally
                        // block the group is closed before the lock is released, so the entry is
                        // finished whether or not a write throws.
                        Undo.begin(Intl.intl("Edit Profile"));
                        data.beginWrite();
                        try {
                            // This must run before any setProperty, because prof.getRestoreObj()
                            // has to capture the profile as it was before this edit for undo to
                            // restore it.
                            insertUndoOp(data, prof);

                            prof.setProperty(OccProfile.PROP_DESC, d_desc.getText());
                            Color col = d_colorBtn.getColor();
                            // Each 0-255 channel is scaled to 0..1, the inverse of init. For
                            // example, red 255 becomes 1.0 and 128 becomes about 0.502; alpha is
                            // not stored.
                            Point3f colVec = new Point3f(col.getRed()/255f, col.getGreen()/255f, col.getBlue()/255f);
                            prof.setProperty(OccProfile.PROP_COLOR, colVec);
                            // The model property becomes a new urn built from the chooser's
                            // current selection.
                            prof.setProperty(OccProfile.PROP_OCCMODEL, new Urn(getModelChooser().getSelectedModels()));
                            d_propsPnl.commit(prof);
                            d_behaviorPnl.commit(prof);
                            d_advancedPnl.commit(prof);
                            d_outputPnl.commit(prof);
                            d_doorChoicePnl.commit(prof);
                            // Agents are looked up after all properties are written, so
                            // updateProps on each of them runs against the new values.
                            updateAgents(getAgentsUsing(data, prof));
                        } finally {
                            Undo.end(MerlinApp.getApp().getData());
                            data.endWrite();
                        }
                    }
                },
                UIHook.WAIT_FOR_OP);
        }
        setModified(false);
        return prof;
    }

    /**
     * Pushes an undo entry holding the profile, its restore object, whether it is currently
     * selected, and the agents that use it, so that undoing can refresh those agents.
     */
    private static void insertUndoOp(MerlinData data, OccProfile prof)
    {
        Collection<EgressAgent> agents = getAgentsUsing(data, prof);
        Undo.insertEntry(
            data,
            new Op(
                prof,
                prof.getRestoreObj(),
                data.selection.isSelected(prof),
                agents));
    }

    /**
     * Scans every EgressAgent found deep under data.agents and keeps those whose profile's
     * getProfParent() is this very object; the test is reference equality, not equals. The result
     * is an empty list when no agent matches.
     */
    private static Collection<EgressAgent> getAgentsUsing(MerlinData data, OccProfile prof)
    {
        List<EgressAgent> agents = new ArrayList<EgressAgent>();
        for (EgressAgent agent : data.agents.getDeepMembers(EgressAgent.class))
            if (agent.getProfile().getProfParent() == prof)
                agents.add(agent);
        return agents;
    }

    private static void updateAgents(Collection<EgressAgent> agents)
    {
        // updateProps is called once per agent, in the collection's order; an empty collection
        // does nothing.
        for (EgressAgent agent : agents)
            agent.updateProps();
    }

    private static boolean checkReset(Component comp, String title)
    {
        // The section title is inserted in bold, for example "<b>Advanced</b>". Only a Yes answer
        // returns true; No and closing the dialog both return false.
        int rc =
            JOptionPane.showConfirmDialog(
                SwingUtilities.getWindowAncestor(comp),
                String.format(
                    "<html>" +
                    Intl.intl("Are you sure you want to reset to the default <b>%s</b> values?") +
                    "</html>",
                    title),
                Intl.intl("Confirm Reset"),
                JOptionPane.YES_NO_OPTION
            );
        return rc == JOptionPane.YES_OPTION;
    }

    /* ---- AdvancedPanel ---------------------------------------------------------- */

    private static class AdvancedPanel extends guiPanel {
        /**
         * Holds seven curve editors for collision and steering parameters, each loaded from and
         * written to its own profile property.
         */
        private static final String TITLE = Intl.intl("Advanced");
        private final ACurvePnl d_squeeze, d_persist, d_collResponseTime, d_comfortDist, d_slowFactor, d_height, d_accelTime;
        private final JButton d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));

        public AdvancedPanel() {
            d_resetBtn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae)
                {
                    // On confirmation, init loads the values of a new OccProfile and clears the
                    // modified flag, so the flag is set again afterwards to mark the reset as an
                    // edit; swapping these two calls would lose that mark.
                    if (!checkReset(AdvancedPanel.this, TITLE))
                        return;
                    init(new OccProfile());
                    setModified(true);
                }
            });

            guiLabel squeezeLbl = newLbl(
                    Intl.intl("Reduction Factor:"),
                    Intl.intl("The fraction by which an occupant can reduce his/her radius to move past others."));
            d_squeeze = new VerboseCurvePnl(11, false);

            guiLabel accelTimeLbl = newLbl(
                    Intl.intl("Acceleration Time:"),
                    Intl.intl("The amount of time for an occupant to accelerate from standing to moving at maximum velocity."));
            d_accelTime = new VerboseCurvePnl(1, false);

            guiLabel persistLbl = newLbl(
                    Intl.intl("Persist Time:"),
                    Intl.intl("Amount of time an occupant keeps elevated priority to resolve conflicts when no progress is being made."));
            d_persist = new VerboseCurvePnl(1, false);

            guiLabel collRespLbl = newLbl(
                    Intl.intl("Collision Response Time:"),
                    Intl.intl("Time used by an occupant to determine the critical stopping distance to avoid hitting other occupants."));
            d_collResponseTime = new VerboseCurvePnl(1, false);

            guiLabel comfortLbl = newLbl(
                    Intl.intl("Comfort Distance:"),
                    Intl.intl("The desired separation distance to maintain with other occupants."));
            d_comfortDist = new VerboseCurvePnl(0, false);

            guiLabel slowLbl = newLbl(
                    Intl.intl("Slow Factor:"),
                    Intl.intl("The fraction of an occupant's maximum speed that determines if the occupant is slow,\n"
                            + "allowing the occupant to consider more travel directions."));
            d_slowFactor = new VerboseCurvePnl(11, false);

            guiLabel heightLbl = newLbl(
                    Intl.intl("Height:"),
                    Intl.intl("The height used when performing collisions with other occupants."));
            d_height = new VerboseCurvePnl(0, false);

            GridBagHelper gbc = new GridBagHelper(this);

            // Height sits under its own heading, and the steering parameters are indented under a
            // second heading.
            gbc.addFilledRow(new TitleSeparator(Intl.intl("General Parameters")));
            gbc.indent();
            gbc.addRow(heightLbl, d_height, 1.0, 0);
            gbc.unindent();

            gbc.addFilledRow(new TitleSeparator(Intl.intl("Steering Mode Parameters")));
            gbc.indent();
            gbc.addRow(accelTimeLbl, d_accelTime, 1.0, 0);
            gbc.addRow(squeezeLbl, d_squeeze, 1.0, 0);
            gbc.addRow(comfortLbl, d_comfortDist, 1.0, 0);
            gbc.addRow(persistLbl, d_persist, 1.0, 0);
            gbc.addRow(collRespLbl, d_collResponseTime, 1.0, 0);
            gbc.addRow(slowLbl, d_slowFactor, 1.0, 0);

            gbc.addRow(Box.createGlue(), new double[]{ 0, 1 });
            gbc.unindent();

            gbc.addRow(d_resetBtn, 0);
        }

        public void init(OccProfile prof)
        {
            // The assert is checked only when assertions are enabled; otherwise a null profile
            // fails at the first getProperty.
            assert prof != null;
            d_accelTime.init(prof.getProperty(OccProfile.PROP_ACCEL_TIME));
            d_collResponseTime.init(prof.getProperty(OccProfile.PROP_COLLISION_RESPONSE_TIME));
            d_comfortDist.init(prof.getProperty(OccProfile.PROP_COMFORT_DIST));
            d_height.init(prof.getProperty(OccProfile.PROP_HEIGHT));
            d_persist.init(prof.getProperty(OccProfile.PROP_PERSIST_TIME));
            d_slowFactor.init(prof.getProperty(OccProfile.PROP_SLOW_FACTOR));
            d_squeeze.init(prof.getProperty(OccProfile.PROP_MIN_SQUEEZE_FACTOR));
            setModified(false);
        }

        /**
         * Writes the current curve of each of the seven editors to its property, clears this
         * panel's flag and returns the same profile.
         */
        public OccProfile commit(OccProfile prof)
        {
            assert prof != null;
            prof.setProperty(OccProfile.PROP_ACCEL_TIME, d_accelTime.getCurve());
            prof.setProperty(OccProfile.PROP_COLLISION_RESPONSE_TIME, d_collResponseTime.getCurve());
            prof.setProperty(OccProfile.PROP_COMFORT_DIST, d_comfortDist.getCurve());
            prof.setProperty(OccProfile.PROP_HEIGHT, d_height.getCurve());
            prof.setProperty(OccProfile.PROP_PERSIST_TIME, d_persist.getCurve());
            prof.setProperty(OccProfile.PROP_SLOW_FACTOR, d_slowFactor.getCurve());
            prof.setProperty(OccProfile.PROP_MIN_SQUEEZE_FACTOR, d_squeeze.getCurve());
            setModified(false);
            return prof;
        }
    }

    /* ---- DoorChoicePanel ---------------------------------------------------------- */

    private static class DoorChoicePanel extends guiPanel {
        /**
         * Holds five curve editors for the door cost factors and the two door-choice tuning
         * values.
         */
        private static final String TITLE = Intl.intl("Door Choice");
        private final ACurvePnl d_localTime, d_queueTime, d_tailTime, d_currDoorPref, d_doubleDist;
        private final JButton d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));

        public DoorChoicePanel() {
            d_resetBtn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae)
                {
                    // The reset works as in the other panels: init from a new OccProfile clears
                    // the flag, and setModified(true) then marks the reset as a change.
                    if (!checkReset(DoorChoicePanel.this, TITLE))
                        return;
                    init(new OccProfile());
                    setModified(true);
                }
            });

            guiLabel localTimeLbl = newLbl(
                    Intl.intl("Current Room Travel Time:"), 
                    Intl.intl("This value affects the cost of travelling to a door in the occupant's\n"
                            + "current room.  Higher values increase a door's cost in this category."));
            d_localTime = new VerboseCurvePnl(11, false);

            guiLabel queueTimeLbl = newLbl(
                    Intl.intl("Current Room Queue Time:"),
                    Intl.intl("This value affects the cost of waiting in a queue at a door in the\n"
                            + "occupant's current room.  Higher values increase a door's cost in\n"
                            + "this category."));
            d_queueTime = new VerboseCurvePnl(11, false);

            guiLabel tailTimeLbl = newLbl(
                    Intl.intl("Global Travel Time:"), 
                    Intl.intl("This value affects the cost of travelling from a door in the occupant's\n"
                            + "current room to an exit or the occupant's next goal. Higher values increase\n"
                            + "a door's cost in this category."));
            d_tailTime = new VerboseCurvePnl(11, false);

            guiLabel currDoorLbl = newLbl(
                    Intl.intl("Current Door Preference:"), 
                    Intl.intl("This value is used to help occupants stick to their currently chosen\n"
                            + "doors, preventing excessive switching.  A value of 100 % will cause\n"
                            + "occupants to never switch doors, and a value of 0 % will allow occupants\n"
                            + "to freely change their selected doors."));
            d_currDoorPref = new VerboseCurvePnl(10, false);

            // This tip mixes newline characters with a literal <br>; newLbl turns the newlines
            // into <br> as well, so each becomes a line break in the rendered html.
            guiLabel doubleDistLbl = newLbl(
                    Intl.intl("Current Room Distance Penalty:"), 
                    Intl.intl(
                            "<b>NOTE: Enter <i>0</i> to turn off.</b>\n"
                            + "This value is used as a simple way to model fatigue.  The further an occupant\n"
                            + "travels in a room, the more the occupant prefers shorter distances over shorter\n"
                            + "times.<br>"
                            + "More precisely, every time the occupant travels this distance in the current\n"
                            + "room, the overall travel time cost will have doubled."));
            d_doubleDist = new VerboseCurvePnl(0, false);

            GridBagHelper gbc = new GridBagHelper(this);

            // The three cost factors sit under one heading, and the door preference and distance
            // penalty sit under an "Advanced" heading.
            gbc.addFilledRow(new TitleSeparator(Intl.intl("Cost Factors")));
            gbc.indent();
            gbc.addRow(localTimeLbl, d_localTime, 1.0, 0);
            gbc.addRow(queueTimeLbl, d_queueTime, 1.0, 0);
            gbc.addRow(tailTimeLbl, d_tailTime, 1.0, 0);
            gbc.unindent();
                        
            gbc.addFilledRow(new TitleSeparator(Intl.intl("Advanced")));
            gbc.indent();
            gbc.addRow(currDoorLbl, d_currDoorPref, 1.0, 0);
            gbc.addRow(doubleDistLbl, d_doubleDist, 1.0, 0);
            gbc.addRow(Box.createGlue(), new double[]{ 0, 1 });
            gbc.unindent();

            gbc.addRow(d_resetBtn, 0);
        }

        public void init(OccProfile prof)
        {
            assert prof != null;
            d_localTime.init(prof.getProperty(OccProfile.PROP_LOCAL_TRAVEL_TIME_FACTOR));
            d_queueTime.init(prof.getProperty(OccProfile.PROP_LOCAL_QUEUE_TIME_FACTOR));
            d_tailTime.init(prof.getProperty(OccProfile.PROP_TAIL_TIME_FACTOR));
            d_currDoorPref.init(prof.getProperty(OccProfile.PROP_CURR_DOOR_PREF));
            d_doubleDist.init(prof.getProperty(OccProfile.PROP_CURRENT_ROOM_DIST_PENALTY));
            setModified(false);
        }

        /**
         * Writes all five curves back, clears the flag and returns the same profile.
         */
        public OccProfile commit(OccProfile prof)
        {
            assert prof != null;
            prof.setProperty(OccProfile.PROP_LOCAL_TRAVEL_TIME_FACTOR, d_localTime.getCurve());
            prof.setProperty(OccProfile.PROP_LOCAL_QUEUE_TIME_FACTOR, d_queueTime.getCurve());
            prof.setProperty(OccProfile.PROP_TAIL_TIME_FACTOR, d_tailTime.getCurve());
            prof.setProperty(OccProfile.PROP_CURR_DOOR_PREF, d_currDoorPref.getCurve());
            prof.setProperty(OccProfile.PROP_CURRENT_ROOM_DIST_PENALTY, d_doubleDist.getCurve());

            setModified(false);
            return prof;
        }
    }

    /* ---- OutputPanel ---------------------------------------------------------- */

    private static class OutputPanel extends guiPanel {
        /**
         * Holds a single checkbox for the print-extra-output property.
         */
        private static final String TITLE = Intl.intl("Output");
        private final guiCheckBox d_extraOutput;

        public OutputPanel() {
            d_extraOutput = new guiCheckBox(Intl.intl("Print CSV Data"), false);

            GridBagHelper gbc = new GridBagHelper(this);

            gbc.addRow(d_extraOutput, 0);
            gbc.finalizeRows();
        }

        public void init(OccProfile prof)
        {
            assert prof != null;
            // The property is an urn of booleans; the checkbox shows the dominant value that
            // UrnUtil picks from it.
            boolean isSelected = UrnUtil.getDominant(prof.getProperty(OccProfile.PROP_PRINT_EXTRA_OUTPUT));
            d_extraOutput.setSelected(isSelected);
            setModified(false);
        }

        public OccProfile commit(OccProfile prof)
        {
            assert prof != null;
            // The checkbox state is wrapped in a single-value urn, which replaces whatever urn the
            // property held before.
            prof.setProperty(OccProfile.PROP_PRINT_EXTRA_OUTPUT, toUrn(d_extraOutput.isSelected()));

            setModified(false);
            return prof;
        }

        /**
         * Scans controls to see if data is fully valid
         * @param interactive true if being called interactively
         * @param strict true to include empty fields as errors 
         * @return true if data is valid.
         */
        @Override
        public boolean validateData(boolean interactive, boolean strict)
        {
            // The inherited checks run first, and any failure there returns false before the
            // warning is considered.
            if (!super.validateData(interactive, strict))
                return false;

            // The warning appears only when the box was changed, is now checked, and the call is
            // interactive. A non-interactive call, or an unchanged box, passes without a prompt.
            if (d_extraOutput.isModified() && d_extraOutput.isSelected() && interactive) {
                String msg =
                    Intl.intl("WARNING: Enabling CSV output for many occupants may use significant computing\n"
                            + "resources and/or disk space during simulation. Are you sure you want to enable\n"
                            + "this feature?");
                int rc = JOptionPane.showConfirmDialog(
                    SwingUtilities.getWindowAncestor(this), 
                    msg, 
                    Intl.intl("CSV Output"), 
                    JOptionPane.YES_NO_OPTION, 
                    JOptionPane.WARNING_MESSAGE);
                // Answering No or closing the dialog makes validation fail.
                if (rc != JOptionPane.YES_OPTION)
                    return false;
            }
            return true;
        }
    }

    /* ---- MovementPanel ---------------------------------------------------------- */

    private static class MovementPanel extends guiPanel {
        private static final String TITLE = Intl.intl("Movement");
        /**
         * This box is always built, read and written, but it is added to the layout only when
         * MerlinApp.isFP() is true.
         */
        private final guiCheckBox d_assisted = new guiCheckBox(Intl.intl("Requires Assistance"), false);
        private final JButton d_resetBtn;
        private final guiCheckBox d_canUseStairs;
        private final guiCheckBox d_ignoreOnewayDoors;
        private final guiCheckBox d_walkOnEscalators;

        public MovementPanel() {
            d_assisted.setToolTipText(Intl.intl("Controls whether the occupants require assistance from others to reach their desired exits."));

            d_canUseStairs = new guiCheckBox(Intl.intl("Use Stairs"), true);
            d_canUseStairs.setToolTipText(Intl.intl("Controls whether occupants can use stairs."));

            // The checkbox shows the inverse of the stored property: checked means one-way
            // restrictions are ignored.
            d_ignoreOnewayDoors = new guiCheckBox(Intl.intl("Ignore Oneway Door Restrictions"), true);
            String tip = Intl.intl(
                "Controls whether occupants observe directionality of one-way doors,<br>"
                + "stairs, and ramps. If they ignore it, they will go through in either <br>"
                + "direction; if not, they will go only in the required direction.");
            // The tip is wrapped in html by hand here, because the text already contains its own
            // <br> tags and does not go through newLbl.
            tip = "<html>" + tip + "</html>";
            d_ignoreOnewayDoors.setToolTipText(tip);

            d_walkOnEscalators = new guiCheckBox(Intl.intl("Walk on Escalators"));
            tip = Intl.intl(
                "Controls whether occupants prefer to walk or stand on moving geometry<br>"
                + "such as escalators.");
            tip = "<html>" + tip + "</html>";
            d_walkOnEscalators.setToolTipText(tip);

            d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
            d_resetBtn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae)
                {
                    if (!checkReset(MovementPanel.this, TITLE))
                        return;
                    init(new OccProfile());
                    setModified(true);
                }
            });

            GridBagHelper gbc = new GridBagHelper(this);
            // When isFP() is false, the assistance box is never shown, but init and commit still
            // carry its value through unchanged.
            if (MerlinApp.isFP())
                gbc.addRow(d_assisted, 1.0, 0);
            gbc.addRow(d_canUseStairs, 1.0, 0);
            gbc.addRow(d_ignoreOnewayDoors, 1.0, 0);
            gbc.addRow(d_walkOnEscalators, 1.0, 0);

            gbc.addRow(Box.createGlue(), new double[]{ 0, 1 });
            gbc.addRow(d_resetBtn, 0);
        }

        public void init(OccProfile prof)
        {
            assert prof != null;
            d_assisted.setSelected(UrnUtil.getDominant(prof.getProperty(OccProfile.PROP_ASSIST)));
            d_canUseStairs.setSelected(UrnUtil.getDominant(prof.getProperty(OccProfile.PROP_CAN_USE_STAIRS)));
            // This is the inversion on load: a dominant obey value of true leaves the box
            // unchecked.
            d_ignoreOnewayDoors.setSelected(!UrnUtil.getDominant(prof.getProperty(OccProfile.PROP_OBEY_ONEWAY_DOORS)));
            d_walkOnEscalators.setSelected(UrnUtil.getDominant(prof.getProperty(OccProfile.PROP_WALK_ON_ESCALATORS)));
            setModified(false);
        }

        /**
         * Writes the four boolean properties as single-value urns and clears the flag; unlike the
         * curve panels, it returns nothing.
         */
        public void commit(OccProfile prof)
        {
            assert prof != null;
            prof.setProperty(OccProfile.PROP_ASSIST, toUrn(d_assisted.isSelected()));
            prof.setProperty(OccProfile.PROP_CAN_USE_STAIRS, toUrn(d_canUseStairs.isSelected()));
            // The inversion is applied again on save, so loading and then committing without
            // changes stores the same obey value.
            prof.setProperty(OccProfile.PROP_OBEY_ONEWAY_DOORS, toUrn(!d_ignoreOnewayDoors.isSelected()));
            prof.setProperty(OccProfile.PROP_WALK_ON_ESCALATORS, toUrn(d_walkOnEscalators.isSelected()));
            setModified(false);
        }
    }

    /* ---- CharPanel ---------------------------------------------------------- */

    private static class CharPanel extends guiPanel {
        private static final String TITLE = Intl.intl("Characteristics");
        private final ACurvePnl d_speed;
        private final ACurvePnl d_size;
        private final guiIntField d_priorityFld;
        private final JButton d_resetBtn;

        public CharPanel() {
            // User interface elements
            guiLabel speedLbl = newLbl(Intl.intl("Speed:"), Intl.intl("The occupant's maximum velocity"));
            d_speed = new VerboseCurvePnl(5, false);

            guiLabel sizeLbl = newLbl(Intl.intl("Shoulder Width:"), Intl.intl("The occupant diameter"));
            d_size = new VerboseCurvePnl(6, false);

            guiLabel priorityLbl = newLbl(Intl.intl("Priority Level:"), Intl.intl("The priority of the occupant.  Higher values indicate higher priority."));
            // The priority field accepts only integers in the range given by IntVR.above(0, true).
            d_priorityFld = new guiIntField(IntVR.above(0, true));
            d_priorityFld.setColumns(6);

            d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
            d_resetBtn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae)
                {
                    if (!checkReset(CharPanel.this, TITLE))
                        return;
                    init(new OccProfile());
                    setModified(true);
                }
            });

            GridBagHelper gbc = new GridBagHelper(this);

            // Add rows
            gbc.addRow(priorityLbl, d_priorityFld, 0);
            gbc.addRow(speedLbl, d_speed, 1.0, 0);
            gbc.addRow(sizeLbl, d_size, 1.0, 0);

            gbc.addRow(Box.createGlue(), new double[]{ 0, 1 });
            gbc.addRow(d_resetBtn, 0);
        }

        public void init(OccProfile prof)
        {
            assert prof != null;
            d_speed.init(prof.getProperty(OccProfile.PROP_MAXVEL));
            d_size.init(prof.getProperty(OccProfile.PROP_DIAMETER));
            // The dominant integer from the priority urn fills the field.
            d_priorityFld.setValue(UrnUtil.getDominant(prof.getProperty(OccProfile.PROP_PRIORITY_LEVEL)));
            setModified(false);
        }

        /**
         * Writes speed and diameter as curves and the priority as a single-value urn, then clears
         * the flag.
         */
        public void commit(OccProfile prof)
        {
            assert prof != null;
            prof.setProperty(OccProfile.PROP_MAXVEL, d_speed.getCurve());
            prof.setProperty(OccProfile.PROP_DIAMETER, d_size.getCurve());
            prof.setProperty(OccProfile.PROP_PRIORITY_LEVEL, toUrn(d_priorityFld.getValue()));
            setModified(false);
        }
    }

    /* ---- Op ---------------------------------------------------------- */

    private static class Op extends Undo.RestoreOp {
        /**
         * This is the list of agents found when the entry was recorded; it is not searched again
         * when the entry is performed.
         */
        private Collection<EgressAgent> d_agentsUsing;
        public Op(OccProfile prof,
                  Object oldMomento,
                  boolean select,
                  Collection<EgressAgent> agents)
        {
            super(prof, oldMomento, select);
            d_agentsUsing = agents;
        }

        @Override
        public Undo.RestoreOp perform(MerlinSelectionModel selection)
        {
            // The base class restores the profile and returns its inverse entry. The agents are
            // refreshed only after that restore, so they see the restored values. The inverse is
            // wrapped in a new Op with the same agent list, so redoing also refreshes them. The
            // cast assumes the restored object is an OccProfile.
            Undo.RestoreOp inv = super.perform(selection);
            updateAgents(d_agentsUsing);
            return new Op((OccProfile)inv.getObj(), inv.getMomento(), inv.getSelect(), d_agentsUsing);
        }
    }

    /**
     * Wraps one value in a new Urn; the boolean and integer properties in this panel are all
     * stored this way.
     */
    private static <T> IUrn<T> toUrn(T val) {
        return new Urn<>(val);
    }
}
