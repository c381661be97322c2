/*
 * Builds a tabbed dialog that edits one SimParams object through five panels for time, output,
 * paths, behavior and miscellaneous settings. Each panel is a private static guiPanel with a load
 * method that copies SimParams fields into its controls and a store method that writes the
 * controls back. The dialog's own load and store pass the same SimParams object to every panel in
 * tab order. Several settings are a checkbox paired with a value, and the behavior panel switches
 * between two cards that each write a different subset of fields.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.SimParams;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiSeparator;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

/**
 * Editor for SimParam objects.
 */
public class EditSimParamsDlg extends guiDialog {
  @SuppressWarnings({"RedundantArrayCreation"})
  public EditSimParamsDlg(JFrame frapp) {
    super(frapp, Intl.intl("Simulation Parameters"),
          9);

    // Tabs appear in the order added. Each panel already exists here because field initializers
    // run after the guiDialog constructor and before this body.
    JTabbedPane p = new JTabbedPane();
    p.add(Intl.intl("Time"), d_timeEditor);
    p.add(Intl.intl("Output"), d_outputEditor);
    p.add(Intl.intl("Paths"), d_pathingEditor);
    p.add(Intl.intl("Behavior"), d_behaviorEditor);
    p.add(Intl.intl("Misc"), d_miscEditor);

    guiPanel pane = getDialogPane();
    pane.setLayout(new BorderLayout());
    pane.add(p, BorderLayout.CENTER);
  }

  /**
   * Fills every tab from params, then clears the modified flag so the dialog starts out unmodified
   * after loading.
   */
  public void load(SimParams params) {
    d_timeEditor.load(params);
    d_outputEditor.load(params);
    d_pathingEditor.load(params);
    d_behaviorEditor.load(params);
    d_miscEditor.load(params);

    setModified(false);
  }

  /**
   * Writes every tab back into params in tab order, overwriting its fields in place, and leaves
   * the modified flag alone.
   */
  public void store(SimParams params) {
    d_timeEditor.store(params);
    d_outputEditor.store(params);
    d_pathingEditor.store(params);
    d_behaviorEditor.store(params);
    d_miscEditor.store(params);
  }

  /**
   * Holds the runtime-visualization flag and the restart-file interval. A positive
   * params.dtSnapshot means restart files are on, and zero or less means off.
   */
  @SuppressWarnings({"RedundantArrayCreation"})
  private static class MiscEditor extends guiPanel {
    public MiscEditor() {
      guiLabel labSSInterval = new guiLabel(Intl.intl("Snapshot Interval:"));
      LinkStatus.link(d_autoSnapshots, new Component[] { labSSInterval,
                                                         d_ssInterval });

      setLayout(new GridBagLayout());

      int y = 0;
      GridBagUtil.add(this, Box.createVerticalStrut(12),
                         0, y, 1, 1,
                         0, 0, 0, 0);
      ++y;
      // The visualization checkbox is only placed on the panel when MerlinApp.isDev() is true, yet
      // load and store always use it. In other builds, store writes back exactly the value load
      // put there.
      if (MerlinApp.isDev()) {
        GridBagUtil.add(this, d_ckShowVis,
                           0, y, 3, 1,
                           0, 12, 6, 12,
                           0, 0, 0, 17);
        ++y;
      }
      GridBagUtil.add(this, d_autoSnapshots,
                         0, y, 3, 1,
                         0, 12, 6, 12,
                         0, 0, 0, 17);
      ++y;
      GridBagUtil.add(this, labSSInterval,
                         0, y, 1, 1,
                         0, 30, 6, 6,
                         0, 0, 0, 17);
      GridBagUtil.add(this, d_ssInterval,
                         1, y, 1, 1,
                         0, 0, 6, 12,
                         0, 0, 0, 17);

      GridBagUtil.addGlue(this);
    }

    public void load(SimParams params) {
      d_ckShowVis.setSelected(params.showVis);
      UnitDouble dtSS = params.dtSnapshot;
      // Example: 30 s ticks the box and shows 30 s. An interval of 0 s clears the box and shows 60
      // s instead, so re-ticking it offers a usable interval rather than zero.
      if (dtSS.getValueNoUnit() > 0) {
        d_autoSnapshots.setSelected(true);
        d_ssInterval.setValue(dtSS);
      } else {
        d_autoSnapshots.setSelected(false);
        d_ssInterval.setValue(new UnitDouble(60, SI.SECOND));
      }
    }

    public void store(SimParams params) {
      params.showVis = d_ckShowVis.isSelected();
      // An unticked box is saved as a 0 s interval, the same value load reads as off, and the
      // number in the field is discarded.
      params.dtSnapshot = d_autoSnapshots.isSelected() ?
          (UnitDouble)d_ssInterval.getValue() :
          new UnitDouble(0, SI.SECOND);
    }

    private guiCheckBox d_ckShowVis = new guiCheckBox(
        Intl.intl("Show Runtime Visualization"));
    private guiCheckBox d_autoSnapshots = new guiCheckBox(
        Intl.intl("Save Restart Files"), true);
    private guiUnitDoubleField d_ssInterval =
        new MerlinUDF(120, DoubleVR.above(0, false), SI.SECOND);
  }

  /**
   * Edits mesh constraints: the agent-radius trim error, an optional maximum edge length and a
   * minimum angle. One checkbox is linked to the edge-length and angle controls.
   */
  @SuppressWarnings({"RedundantArrayCreation"})
  private static class PathingEditor extends guiPanel {
    public PathingEditor() {
      d_dfMaxEdge.setEnabled(false);

      d_labLMax = new guiLabel(Intl.intl("Max Edge Length:"));
      d_labMinAngle = new guiLabel(Intl.intl("Min Angle:"));

      // The minimum angle is limited to the range 0 to 45. The degree sign is a separate label in
      // the third column.
      DoubleVR vr = DoubleVR.between(0, 45, true, true);
      d_fldMinAngle = new guiDoubleField(vr);

      d_uMinAngle = new guiLabel("<html>&deg;");

      guiLabel labMaxTrimError = new guiLabel(
          Intl.intl("Max Agent Radius Trim Error:"));
      d_dfMaxTrimError = new MerlinUDF
          (1, DoubleVR.above(
          0,
          true),
           NonSI.INCH);

      // One checkbox is linked to five components, so the minimum-angle row is grouped under the
      // edge-length constraint along with the edge field.
      LinkStatus.link(d_ckMaxEdge,
                      new Component[] {
                      d_dfMaxEdge,
                      d_labLMax,
                      d_labMinAngle,
                      d_fldMinAngle,
                      d_uMinAngle
      });

      setLayout(new GridBagLayout());

      // Rows are the trim error, then the edge checkbox spanning three columns, then the
      // edge-length and angle rows below it.
      int y = 0;
      GridBagUtil.add(this, labMaxTrimError,
                         0, y, 1, 1,
                         12, 12, 6, 12,
                         0, 0, 0, 17);
      GridBagUtil.add(this, d_dfMaxTrimError,
                         1, y, 1, 1,
                         12, 0, 6, 6,
                         0, 0, 0, 17);

      ++y;
      GridBagUtil.add(this, d_ckMaxEdge,
                         0, y, 3, 1,
                         0, 12, 6, 13,
                         0, 0, 0, 17);
      ++y;
      GridBagUtil.add(this, d_labLMax,
                         0, y, 1, 1,
                         0, 30, 6, 12,
                         0, 0, 0, 17);
      GridBagUtil.add(this, d_dfMaxEdge,
                         1, y, 1, 1,
                         0, 0, 6, 6,
                         0, 0, 0, 17);
      ++y;
      GridBagUtil.add(this, d_labMinAngle,
                         0, y, 1, 1,
                         0, 30, 12, 12,
                         0, 0, 0, 17);
      GridBagUtil.add(this, d_fldMinAngle,
                         1, y, 1, 1,
                         0, 0, 12, 6,
                         0, 0, 0, 17);
      GridBagUtil.add(this, d_uMinAngle,
                         2, y, 1, 1,
                         0, 0, 12, 12,
                         0, 0, 0, 17);

      GridBagUtil.addGlue(this);
    }

    public void load(SimParams params) {
      d_ckMaxEdge.setSelected(params.maxEdgeLengthFlag);
      d_dfMaxEdge.setValue(params.maxEdgeLength);

      d_fldMinAngle.setValue(params.minAngle);

      d_dfMaxTrimError.setValue(params.maxTrimError);
    }

    // Edge length and angle are stored even when the checkbox is off. Only maxEdgeLengthFlag
    // records whether the constraint applies, so entered values survive a round trip.
    public void store(SimParams params) {
      params.maxEdgeLengthFlag = d_ckMaxEdge.isSelected();
      params.maxEdgeLength = (UnitDouble) d_dfMaxEdge.getValue();

      params.minAngle = (Double) d_fldMinAngle.getValue();

      params.maxTrimError = (UnitDouble) d_dfMaxTrimError.getValue();
    }

    private guiCheckBox d_ckMaxEdge = new guiCheckBox(Intl.intl("Constrain Edge Length"));
    private guiUnitDoubleField d_dfMaxEdge
        = new MerlinUDF(2.5, DoubleVR.above(0, false), SI.METER);

    private guiLabel d_labLMax;
    private guiLabel d_labMinAngle;
    private guiDoubleField d_fldMinAngle;
    private guiLabel d_uMinAngle;

    private guiUnitDoubleField d_dfMaxTrimError;
  }

  /**
   * Chooses between two behavior modes, Steering and SFPE, each with its own card of controls. The
   * combo box picks the card, and store writes only the selected mode's fields plus fixed values
   * for the other mode's flags.
   */
  @SuppressWarnings({"RedundantArrayCreation"})
  private static class BehaviorEditor extends guiPanel {
    public BehaviorEditor() {
      // SIUS.unit supplies the units used by the density and boundary-layer fields below.
      final Unit density = SIUS.unit(3);
      final Unit boundaryLayer = SIUS.unit(6);

      guiPanel steeringUI = new guiPanel(new GridBagLayout());
      d_ckCollideSteering = new guiCheckBox(Intl.intl("Collision Handling"));

      d_fldSteerUpdate = new MerlinUDF(0.1, DoubleVR.above(0, true), SI.SECOND);
      d_ckLimitFlowrateSteering = new guiCheckBox(Intl.intl("Limit Door Flow Rate"));
      guiLabel labBndLayer = new guiLabel(Intl.intl("Boundary Layer:"));
      d_fldDoorBndLayerSteering = new MerlinUDF(0, DoubleVR.above(0, true),
                                                boundaryLayer);
      d_fldSpFlowSteering = new MerlinUDF(12, DoubleVR.above(0, false));
      guiLabel labSpFlow = new guiLabel(Intl.intl("Specific Flow:"));

      // The boundary-layer and specific-flow rows of the steering card are linked to the
      // flow-limit checkbox.
      LinkStatus.link(d_ckLimitFlowrateSteering,
                      new Component[] {
                      labBndLayer, d_fldDoorBndLayerSteering,
                      labSpFlow, d_fldSpFlowSteering});

      // Rows added after indent() sit under the flow-limit checkbox they depend on.
      GridBagHelper b = new GridBagHelper(steeringUI);
      b.addRow(new Object[] {Intl.intl("Steering update interval:"), d_fldSteerUpdate, 0});
      b.addRow(new Object[] {d_ckCollideSteering, 0});
      b.addRow(new Object[] {d_ckLimitFlowrateSteering});
      b.indent();
      b.addRow(new Object[] {labBndLayer, d_fldDoorBndLayerSteering, 0});
      b.addRow(new Object[] {labSpFlow, d_fldSpFlowSteering});
      b.finalizeRows();

      guiPanel sfpeUI = new guiPanel(new GridBagLayout());
      d_fldDMax = new MerlinUDF(1, DoubleVR.above(0, false), density);
      d_fldDoorBndLayerSFPE = new MerlinUDF(0, DoubleVR.above(0, true),
                                            boundaryLayer);

      d_rbUseMaxFlow = new guiRadioButton(Intl.intl("Always Use Max Specific Flow"));
      d_rbUseMaxFlow.setToolTipText(
          Intl.intl("Uses Fs=1.32 pers/sec-m even when density is above 1.88 pers/m^2."));

      d_rbFlowFromDensity = new guiRadioButton(
          Intl.intl("Use a Calculated Specific Flow"));
      d_rbFlowFromDensity.setToolTipText(
          Intl.intl("Uses Fs=(1-aD)kD when D is greater than 1.88 pers/m^2."));

      // Only the two buttons are kept in fields. Load and store read and set the choice through
      // them rather than through the group.
      new guiButtonGroup(new AbstractButton[] {d_rbFlowFromDensity, d_rbUseMaxFlow});

      GridBagHelper b2 = new GridBagHelper(sfpeUI );
      b2.addRow(new Object[] {Intl.intl("Max Room Density:"), d_fldDMax, 0});
      b2.addRow(new Object[] {Intl.intl("Boundary Layer:"), d_fldDoorBndLayerSFPE, 0});
      b2.addRow(new Object[] {Intl.intl("Door Flow Rates at High Density:"), 0});
      b2.indent();
      b2.addRow(new Object[] {d_rbFlowFromDensity, 0});
      b2.addRow(new Object[] {d_rbUseMaxFlow, 0});
      b2.finalizeRows();

      // Cards are registered under the OPTS strings, which are also the combo box items, so the
      // selected item names the card to show.
      final CardLayout cards = new CardLayout();
      final guiPanel cardsPanel = new guiPanel(cards);
      cardsPanel.add(steeringUI, OPTS[REACTIVE_OPT]);
      cardsPanel.add(sfpeUI, OPTS[SFPE_OPT]);

      setLayout(new GridBagLayout());
      GridBagHelper b3 = new GridBagHelper(this);
      b3.addBorder();
      b3.addRow(new Object[] {Intl.intl("Behavior Mode:"), d_behaviorBox, 0});
      b3.addFilledRow(new guiSeparator());
      b3.addFilledRow(cardsPanel);
      b3.finalizeRows();

      // Every item change shows the card whose name equals the current selection.
      d_behaviorBox.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          String type = (String) d_behaviorBox.getSelectedItem();
          cards.show(cardsPanel, type);
        }
      });

      // Starts in steering mode. If that item is already selected and no event fires, CardLayout
      // still shows steeringUI, the first card added.
      d_behaviorBox.setSelectedItem(OPTS[REACTIVE_OPT]);
    }

    // Only the active mode's controls come from params, and the other card gets defaults. Steering
    // mode forces the flow-from-density radio, while SFPE mode forces collision handling on and
    // flow limiting off.
    public void load(SimParams params) {
      if (params.reactiveSteering) {
        d_behaviorBox.setSelectedItem(OPTS[REACTIVE_OPT]);
        d_ckCollideSteering.setSelected(params.handleCollisions);
        d_ckLimitFlowrateSteering.setSelected(params.useDoorQueues);
        d_rbFlowFromDensity.setSelected(true);
      } else {
        d_behaviorBox.setSelectedItem(OPTS[SFPE_OPT]);
        d_ckCollideSteering.setSelected(true);
        d_ckLimitFlowrateSteering.setSelected(false);
        d_rbFlowFromDensity.setSelected(params.doorFlowDensityFlag);
        d_rbUseMaxFlow.setSelected(!params.doorFlowDensityFlag);
      }
      // These load in either mode. One doorBoundaryLayer value feeds both boundary-layer fields,
      // so switching modes in the dialog keeps the same boundary layer.
      d_fldSpFlowSteering.setValue(params.specificFlowSteering);
      d_fldDoorBndLayerSteering.setValue(params.doorBoundaryLayer);
      d_fldDoorBndLayerSFPE.setValue(params.doorBoundaryLayer);
      d_fldSteerUpdate.setValue(params.dtSteerUpdate);
      d_fldDMax.setValue(params.densityMax);
    }

    public void store(SimParams params) {
      // Compares references, relying on the selected item being the same String instance as the
      // OPTS entry. If it matches neither entry, params is left unchanged.
      if (d_behaviorBox.getSelectedItem() == OPTS[REACTIVE_OPT]) {
        params.reactiveSteering = true;
        // Steering mode clears doorFlowDensityFlag and leaves densityMax as it was.
        params.doorFlowDensityFlag = false;
        params.dtSteerUpdate = (UnitDouble)d_fldSteerUpdate.getValue();
        params.handleCollisions = d_ckCollideSteering.isSelected();
        params.useDoorQueues = d_ckLimitFlowrateSteering.isSelected();
        params.doorBoundaryLayer = (UnitDouble)d_fldDoorBndLayerSteering.getValue();
        params.specificFlowSteering = (UnitDouble)d_fldSpFlowSteering.getValue();
      } else if (d_behaviorBox.getSelectedItem() == OPTS[SFPE_OPT]) {
        // SFPE mode fixes door queues on and collision handling off, and leaves dtSteerUpdate and
        // specificFlowSteering untouched.
        params.reactiveSteering = false;
        params.useDoorQueues = true;
        params.handleCollisions = false;
        params.densityMax = (UnitDouble)d_fldDMax.getValue();
        params.doorBoundaryLayer = (UnitDouble)d_fldDoorBndLayerSFPE.getValue();
        params.doorFlowDensityFlag = d_rbFlowFromDensity.isSelected();
      }
    }

    private guiCheckBox d_ckCollideSteering;
    private guiCheckBox d_ckLimitFlowrateSteering;
    private MerlinUDF d_fldSteerUpdate;
    private MerlinUDF d_fldDoorBndLayerSteering;
    private MerlinUDF d_fldSpFlowSteering;

    private MerlinUDF d_fldDMax;
    private MerlinUDF d_fldDoorBndLayerSFPE;

    private guiRadioButton d_rbFlowFromDensity;
    private guiRadioButton d_rbUseMaxFlow;

    // Must stay declared before d_behaviorBox, because instance initializers run in text order and
    // the combo box is built from this array.
    private String[] OPTS = new String[] {
        Intl.intl("Steering"),
        Intl.intl("SFPE"),
    };
    private final int REACTIVE_OPT = 0,
        SFPE_OPT = 1;

    private guiComboBox d_behaviorBox = new guiComboBox(OPTS);
  }

  /**
   * Edits the 3D, CSV and runtime status output intervals, plus the speed at or below which
   * occupants count as jammed. Load and store map each field to one SimParams value.
   */
  @SuppressWarnings({"RedundantArrayCreation"})
  private static class OutputEditor extends guiPanel {
    public OutputEditor() {
      d_fldVisDT = new MerlinUDF(1, DoubleVR.above(0, false), SI.SECOND);

      d_fldCSVDT = new MerlinUDF(1, DoubleVR.above(0, false), SI.SECOND);

      d_fldStatusDT = new MerlinUDF(1, DoubleVR.above(0, false), SI.SECOND);

      // The jam-time label forms a heading row with no field of its own, and the jam velocity row
      // sits beneath it.
      guiLabel labJamTimes = new guiLabel(Intl.intl("Jam Time Reporting:"));
      guiLabel labJamSpeed = new guiLabel(Intl.intl("Jam Velocity:"));
      labJamSpeed.setToolTipText(
          Intl.intl("Occupants moving this speed or slower are considered jammed."));

      d_fldSlowSpeed = new MerlinUDF(1, DoubleVR.above(0, false), 5);

      // y advances once per row, with labels in column 0 and their fields in column 1.
      setLayout(new GridBagLayout());

      int y = 0;
      GridBagUtil.add(this, d_labVisDT,
                         0, y, 1, 1,
                         12, 12, 5, 12,
                         0, 0, 0, 17);
      GridBagUtil.add(this, d_fldVisDT,
                         1, y, 1, 1,
                         12, 0, 5, 5,
                         0, 0, 0, 17);
      ++y;
      GridBagUtil.add(this, d_labCSVDT,
                         0, y, 1, 1,
                         0, 12, 5, 12,
                         0, 0, 0, 17);
      GridBagUtil.add(this, d_fldCSVDT,
                         1, y, 1, 1,
                         0, 0, 5, 5,
                         0, 0, 0, 17);
      ++y;
      GridBagUtil.add(this, d_labStatusDT,
                         0, y, 1, 1,
                         0, 12, 12, 12,
                         0, 0, 0, 17);
      GridBagUtil.add(this, d_fldStatusDT,
                         1, y, 1, 1,
                         0, 0, 12, 5,
                         0, 0, 0, 17);
      ++y;
      GridBagUtil.add(this, labJamTimes,
                         0, y, 1, 1,
                         0, 12, 5, 12,
                         0, 0, 0, 17);
      ++y;
      GridBagUtil.add(this, labJamSpeed,
                         0, y, 1, 1,
                         0, 30, 5, 12,
                         0, 0, 0, 17);
      GridBagUtil.add(this, d_fldSlowSpeed,
                         1, y, 1, 1,
                         0, 0, 5, 5,
                         0, 0, 0, 17);

      GridBagUtil.addGlue(this);
    }

    public void load(SimParams params) {
      d_fldVisDT.setValue(params.dtVis);
      d_fldCSVDT.setValue(params.dtCSV);
      d_fldStatusDT.setValue(params.dtStatus);
      d_fldSlowSpeed.setValue(params.lowSpeedThreshold);
    }

    public void store(SimParams params) {
      params.dtVis = (UnitDouble) d_fldVisDT.getValue();
      params.dtCSV = (UnitDouble)d_fldCSVDT.getValue();
      params.dtStatus = (UnitDouble) d_fldStatusDT.getValue();
      params.lowSpeedThreshold = (UnitDouble)d_fldSlowSpeed.getValue();
    }

    private guiLabel d_labVisDT = new guiLabel(Intl.intl("3D Output Freq.:"));
    private guiUnitDoubleField d_fldVisDT;
    private guiLabel d_labCSVDT = new guiLabel(Intl.intl("CSV Output Freq.:"));
    private guiUnitDoubleField d_fldCSVDT;
    private guiLabel d_labStatusDT = new guiLabel(Intl.intl("Runtime Output Freq.:"));
    private guiUnitDoubleField d_fldStatusDT;

    private guiUnitDoubleField d_fldSlowSpeed;
  }

  /**
   * Edits the simulation time step and an optional run-time limit. The limit's checkbox and value
   * are kept separately as runTimeMaxFlag and runTimeMax.
   */
  private static class TimeEditor extends guiPanel {
    public TimeEditor() {
      // Unlike the other fields, this one is given no starting number, so load supplies
      // runTimeMax.
      d_fldMaxTime = new MerlinUDF(SI.SECOND, DoubleVR.above(0, false));

      LinkStatus.link(d_ckMaxTime, new Component[] { d_fldMaxTime });

      d_labDT = new guiLabel(Intl.intl("Time Step Size:"));
      // The time step starts at 0.025 s until load replaces it.
      d_fldDT = new MerlinUDF(0.025, DoubleVR.above(0, false), SI.SECOND);

      setLayout(new GridBagLayout());

      int y = 0;
      GridBagUtil.add(this, d_ckMaxTime,
                         0, y, 1, 1,
                         12, 12, 12, 12,
                         0, 0, 0, 17);
      GridBagUtil.add(this, d_fldMaxTime,
                         1, y, 1, 1,
                         12, 0, 12, 5,
                         0, 0, 0, 17);
      ++y;
      GridBagUtil.add(this, d_labDT,
                         0, y, 1, 1,
                         0, 12, 12, 12,
                         0, 0, 0, 17);
      GridBagUtil.add(this, d_fldDT,
                         1, y, 1, 1,
                         0, 0, 12, 5,
                         0, 0, 0, 17);

      GridBagUtil.addGlue(this);
    }

    public void load(SimParams params) {
      d_fldMaxTime.setValue(params.runTimeMax);
      d_ckMaxTime.setSelected(params.runTimeMaxFlag);
      d_fldDT.setValue(params.dtSim);
    }

    public void store(SimParams params) {
      // runTimeMax is saved even when the limit is off, so the entered value survives a round
      // trip.
      params.runTimeMax = (UnitDouble) d_fldMaxTime.getValue();
      params.runTimeMaxFlag = d_ckMaxTime.isSelected();
      params.dtSim = (UnitDouble) d_fldDT.getValue();
    }

    private guiCheckBox d_ckMaxTime = new guiCheckBox(Intl.intl("Time Limit:"));
    private guiUnitDoubleField d_fldMaxTime;

    private guiLabel d_labDT;
    private guiUnitDoubleField d_fldDT;
  }

  /**
   * Each editor is created once per dialog and reused by every load and store, so a later load
   * overwrites earlier unsaved edits.
   */
  private TimeEditor d_timeEditor = new TimeEditor();
  private OutputEditor d_outputEditor = new OutputEditor();
  private PathingEditor d_pathingEditor = new PathingEditor();
  private BehaviorEditor d_behaviorEditor = new BehaviorEditor();
  private MiscEditor d_miscEditor = new MiscEditor();
}
