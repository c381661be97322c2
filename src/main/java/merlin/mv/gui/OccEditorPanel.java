/*
 * Builds the four editor panels used to edit occupant profile properties on the current selection:
 * base profile and behavior, priority/speed/size, color and 3D model, and an advanced panel. Most
 * properties pair a "local" checkbox, bound through IsLocalProp, with a value control bound
 * through a property connection. Each EditorPanel binds its registered connections to the selected
 * objects. Switching a property between local and inherited runs MakeLocalUndoOp or
 * MakeInheritUndoOp, and each returns the other as its inverse. The advanced dialog uses non-live
 * connections: load binds them, and only save writes them, inside one undo group.
 */
package merlin.mv.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3f;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.actions.CompElementActions.DefProp;
import merlin.actions.CompElementActions.IObjectProp;
import merlin.actions.Undo;
import merlin.actions.Undo.UndoOp;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfile.Prop;
import merlin.data.egress.scripting.Behavior;
import merlin.data.stat.ICurve;
import merlin.data.stat.IUrn;
import merlin.data.stat.Urn;
import merlin.gui.MerlinComboBox;
import merlin.gui.MerlinUDF;
import merlin.gui.OccModelChooser;
import merlin.mv.gui.SelectionEditorPanel.APropConnection;
import merlin.mv.gui.SelectionEditorPanel.BoolPropConnection;
import merlin.mv.gui.SelectionEditorPanel.ComboPropConn;
import merlin.mv.gui.SelectionEditorPanel.EditorPanel;
import merlin.mv.gui.SelectionEditorPanel.IPropConnection;
import merlin.mv.gui.SelectionEditorPanel.IntPropConn;
import merlin.mv.gui.SelectionEditorPanel.UDPropConnection;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.Pair;

public class OccEditorPanel {

	/**
	 * Fixed-size list from Arrays.asList, created once per instance; callers get this same list
	 * and cannot add or remove panels.
	 */
	private final List<EditorPanel> d_panels;

	public OccEditorPanel(MerlinData data) {
		// The order here is the order getPanels returns: definition, properties, extra, advanced.
		d_panels = Arrays.asList(new DefPanel(data), new PropsPnl(), new ExtraPnl(), new AdvancedPnl());
	}

	public List<EditorPanel> getPanels() {
		return d_panels;
	}

	private void setUDFToText(guiValueField field, String text) {
		field.addSpecialValue(text, new UnitDouble(0, Unit.ONE));
		field.setText(text);
		field.removeSpecialValue(text);
		field.setEditable(false);
	}

	/**
	 * Every slot holds the same fill reference; MakeLocalUndoOp uses this to mark all entries
	 * UNINITIALIZED. A size of 0 gives an empty array.
	 */
	private static Object[] newArray(int size, Object fill) {
		Object[] ret = new Object[size];
		for (int i = 0; i < ret.length; ++i) {
			ret[i] = fill;
		}
		return ret;
	}

	/**
	 * Adapts the color, which is stored as a Point3f, to a java.awt.Color for the color button.
	 */
	private static class ColorProp implements IObjectProp<ICompElement, Color> {

		private final CompElementActions.IObjectProp<ICompElement, Point3f> d_baseProp;

		public ColorProp() {
			d_baseProp = new DefProp<>(OccProfile.PROP_COLOR);
		}

		@Override
		public Object get(MerlinData data, Collection<? extends ICompElement> objs) {
			// A Point3f result is read as float RGB in the 0..1 range that Color(float, float,
			// float) requires. Any other result is returned as is, and ColorPropConn.initFromProp
			// treats it as having no single color.
			Object val = d_baseProp.get(data, objs);
			if (val instanceof Point3f) {
				Point3f p = (Point3f) val;
				return new Color(p.x, p.y, p.z);
			}
			return val;
		}

		@Override
		public void set(MerlinData data, Collection<? extends ICompElement> objs, Color val) {
			// getColorComponents fills three floats in 0..1 and drops alpha; for example
			// Color(255, 128, 0) is stored as roughly (1.0, 0.502, 0.0).
			float[] comps = new float[3];
			val.getColorComponents(comps);
			Point3f p = new Point3f(comps);
			d_baseProp.set(data, objs, p);
		}
	}

	/**
	 * Listens to the button itself, so every notification from the button is reported as a control
	 * change.
	 */
	private static class ColorPropConn extends APropConnection<ColorButton> implements Observer {
		public ColorPropConn(ColorButton btn) {
			super(new ColorProp(), btn);
			btn.setText(Intl.intl("<multiple>"));
			btn.addObserver(this);
			// Add some side margins to the color button to widen it
			Insets in = btn.getMargin();
			in = new Insets(in.top, 3, in.bottom, 3);
			btn.setMargin(in);
		}

		@Override
		public void update(Observable o, Object arg) {
			onControlChanged();
		}

		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, ColorButton ctrl) {
			// A Color result means the whole selection shares one color; any other result clears
			// the button's color.
			Object val = ((CompElementActions.IObjectProp<ICompElement, Object>) prop).get(MerlinApp.getApp().getData(),
					objs);
			if (val instanceof Color) {
				ctrl.setColor((Color) val);
			} else {
				ctrl.setColor(null);
			}
			// Clears the modified flag so that loading a value is not taken as a user edit.
			ctrl.setModified(false);
		}

		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, ColorButton ctrl) {
			Color c = ctrl.getColor();
			// Writes the color under one undo label through setPropRecursive, which goes through
			// ColorProp.set and its Point3f conversion.
			SelectionEditorPanel.setPropRecursive(Intl.intl("Set Occ. Color"),
					(CompElementActions.IObjectProp<ICompElement, Object>) prop, objs, c);
		}
	}

	/**
	 * The button holds no modified state of its own, so d_modified records whether the chooser was
	 * confirmed since the last initFromProp.
	 */
	private static class ModelPropConn extends APropConnection<HTMLBtn> {

		private final OccModelChooser d_modelChooser;
		private boolean d_modified;

		public ModelPropConn(HTMLBtn btn) {
			super(new DefProp<>(OccProfile.PROP_OCCMODEL), btn);
			d_modelChooser = new OccModelChooser(MerlinApp.getApp().getMainFrame(), MerlinUtil.get3dModelChoices());
			d_modelChooser.setSelectionMode(OccModelChooser.SelectionMode.SINGLE);
			btn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ev) {
					editModel(getProp());
				}
			});
			d_modified = false;
		}

		/**
		 * Preselects the current model only when the selection shares one String value; otherwise
		 * the chooser opens with nothing selected.
		 */
		private void editModel(Object prop) {
			Collection<ICompElement> objs = getObjs();
			Object model = ((IObjectProp<ICompElement, Object>) prop).get(MerlinApp.getApp().getData(), objs);
			List<String> modelList;
			if (model instanceof String) {
				modelList = Arrays.asList((String) model);
			} else {
				modelList = Collections.emptyList();
			}
			d_modelChooser.selectModels(modelList, false);
			if (d_modelChooser.doModal() == 1) {
				// The flag is set before onControlChanged so that isModified returns true while
				// the change is handled. initFromProp then refreshes the button text from the
				// property and clears the flag.
				d_modified = true;
				onControlChanged();
				initFromProp();
			}
		}

		@Override
		protected boolean isModified(HTMLBtn ctrl) {
			return d_modified;
		}

		@Override
		protected void setModified(HTMLBtn ctrl, boolean modified) {
			d_modified = modified;
		}

		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, HTMLBtn ctrl) {
			Object obj = ((IObjectProp<ICompElement, Object>) prop).get(MerlinApp.getApp().getData(), objs);

			if (obj instanceof String) {
				ctrl.setText((String) obj);
			} else {
				// The entities keep the angle brackets from being read as markup, so the button
				// shows <multiple> when selected objects differ.
				ctrl.setText("&lt;" + Intl.intl("multiple") + "&gt;");
			}

			setModified(ctrl, false);
		}

		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, HTMLBtn ctrl) {
			// The chooser is in single-selection mode, so only the first selected model is used.
			// If nothing is selected, nothing is written.
			Collection<String> vals = d_modelChooser.getSelectedModels();

			if (vals.isEmpty())
				return;

			String val = vals.iterator().next();

			SelectionEditorPanel.setPropRecursive(Intl.intl("Edit Model"), (IObjectProp<ICompElement, Object>) prop,
					objs, val);
		}
	}

	/**
	 * Shows a Boolean property as one of two strings for a combo box. With invert set, the mapping
	 * is swapped: for checkStr "Yes", a stored false reads as "Yes", and choosing "Yes" stores
	 * false.
	 */
	private static class BoolToStrProp implements IObjectProp<ICompElement, String> {

		private final IObjectProp<ICompElement, Boolean> d_boolProp;
		private final String d_checkStr;
		private final String d_uncheckStr;
		private final boolean d_invert;

		public BoolToStrProp(IObjectProp<ICompElement, Boolean> prop, String checkStr, String uncheckStr,
				boolean invert) {
			d_boolProp = prop;
			d_checkStr = checkStr;
			d_uncheckStr = uncheckStr;
			d_invert = invert;
		}

		@Override
		public void set(MerlinData data, Collection<? extends ICompElement> objs, String val) {
			// Any value other than checkStr counts as unchecked, including null, since equals is
			// called on d_checkStr.
			Boolean bool = d_checkStr.equals(val);
			if (d_invert) {
				bool = !bool;
			}
			d_boolProp.set(data, objs, bool);
		}

		@Override
		public Object get(MerlinData data, Collection<? extends ICompElement> objs) {
			// A non-Boolean result is passed through untouched so the combo can show it as a
			// non-single value.
			Object ret = d_boolProp.get(data, objs);
			if (ret instanceof Boolean) {
				boolean b = (boolean) (Boolean) ret;
				if (d_invert) {
					b = !b;
				}
				return b ? d_checkStr : d_uncheckStr;
			} else {
				return ret;
			}
		}
	}

	/**
	 * Adds a two-string combo box to the local checkbox. getProp lets AdvancedDlg build its own
	 * non-live connection over the same string mapping.
	 */
	private static class BooleanField extends PropField<IUrn<Boolean>, guiComboBox<String>> {
		private final BoolToStrProp d_b2strProp;

		@SuppressWarnings("unchecked")
		public BooleanField(Prop<IUrn<Boolean>> prop, String checkStr, String uncheckStr, boolean invert, String lbl,
				String tt) {
			super(prop, new guiComboBox<String>(new String[] { checkStr, uncheckStr }), lbl, tt);
			d_b2strProp = new BoolToStrProp(new DefProp<>(prop), checkStr, uncheckStr, invert);
		}

		@Override
		public void connect(EditorPanel editorPnl) {
			super.connect(editorPnl);
			editorPnl.addConnection(new ComboPropConn<>(d_b2strProp, comp));
		}

		public BoolToStrProp getProp() {
			return d_b2strProp;
		}
	}

	/**
	 * Pairs a local checkbox, labelled and tooltipped, with a value control. LinkStatus.link ties
	 * the two controls together.
	 */
	private static class PropField<PropT, CompT extends Component> {
		public final Prop<PropT> prop;
		public final guiMultiStateCheckBox localCB;
		public final CompT comp;

		public PropField(Prop<PropT> prop, CompT comp, String lbl, String tt) {
			this.prop = prop;
			localCB = new guiMultiStateCheckBox(lbl, false);
			localCB.setToolTipText(tt);
			this.comp = comp;

			LinkStatus.link(localCB, comp);
		}

		/**
		 * Adds only the checkbox connection. The value control's connection must be added by a
		 * subclass override or by the caller.
		 */
		public void connect(EditorPanel editorPnl) {
			editorPnl.addConnection(new BoolPropConnection(new IsLocalProp<PropT>(prop), localCB));
		}
	}

	/**
	 * Combo boxes listing profiles and behaviors, editing the parent profile and the behavior
	 * property. Each connection is also registered as an observer of the data events.
	 */
	public static class DefPanel extends EditorPanel {
		private final guiComboBox<OccProfile> d_cbProfiles;
		private final guiComboBox<Behavior> d_behaviorCB;

		@SuppressWarnings("unchecked")
		public DefPanel(MerlinData data) {
			d_cbProfiles = new MerlinComboBox<OccProfile>(data, OccProfile.class);
			ComboPropConn connProfile = new ComboPropConn<>(Intl.intl("Edit Base Profile"),
					new DefProp(OccProfile.PROP_PROF_PARENT), d_cbProfiles);
			data.getEvents().addObserver(connProfile);
			addConnection(connProfile);

			d_behaviorCB = new MerlinComboBox<Behavior>(data, Behavior.class);
			ComboPropConn connBehavior = new ComboPropConn<>(Intl.intl("Edit Behavior"),
					new DefProp(EgressAgent.BEHAVIOR), d_behaviorCB);
			data.getEvents().addObserver(connBehavior);
			addConnection(connBehavior);

			GridBagHelper hlp = new GridBagHelper(this);
			hlp.addRow(Intl.intl("Profile:"), d_cbProfiles, 1.0, 0);
			hlp.addRow(Intl.intl("Behavior:"), d_behaviorCB, 1.0, 0);
		}
	}

	/**
	 * Priority is edited by an integer field limited by IntVR.above(0, true). Its value connection
	 * is added here because plain PropField.connect adds only the checkbox, while
	 * CurveField.connect adds its own.
	 */
	public static class PropsPnl extends EditorPanel {
		private final PropField<IUrn<Integer>, guiIntField> d_priority;
		private final CurveField d_speed;
		private final CurveField d_size;

		public PropsPnl() {
			d_priority = new PropField<IUrn<Integer>, guiIntField>(OccProfile.PROP_PRIORITY_LEVEL,
					new guiIntField(IntVR.above(0, true)), Intl.intl("Priority:"),
					Intl.intl("Occupant priority - higher values indicate higher priority"));
			d_priority.connect(this);
			addConnection(new IntPropConn(new DefProp<>(d_priority.prop), d_priority.comp));

			d_speed = new CurveField(OccProfile.PROP_MAXVEL, 5, Intl.intl("Speed:"), Intl.intl("Maximum velocity"));
			d_speed.connect(this);

			d_size = new CurveField(OccProfile.PROP_DIAMETER, 6, Intl.intl("Size:"),
					Intl.intl("Shoulder width (diameter)"));
			d_size.connect(this);

			GridBagHelper hlp = new GridBagHelper(this);
			hlp.d_rowSpace = 2;
			hlp.addRow(d_priority.localCB, d_priority.comp, 1.0, 0);
			hlp.addRow(d_speed.localCB, d_speed.comp, 1.0, 0);
			hlp.addRow(d_size.localCB, d_size.comp, 1.0, 0);
		}
	}

	/**
	 * A curve-valued property edited in a MerlinUDF. connect adds the checkbox connection and then
	 * the UDPropConnection for the value.
	 */
	private static class CurveField extends PropField<ICurve, MerlinUDF> {
		public CurveField(Prop<ICurve> prop, int udf_type, String lbl, String tt) {
			super(prop, new MerlinUDF(udf_type), lbl, tt);
		}

		@Override
		public void connect(EditorPanel editorPnl) {
			super.connect(editorPnl);
			editorPnl.addConnection(new UDPropConnection(new DefProp<>(prop), comp));
		}
	}

	/**
	 * Color and 3D model rows. The value connections use the custom ColorPropConn and
	 * ModelPropConn, since neither property maps directly onto its control.
	 */
	public static class ExtraPnl extends EditorPanel {
		private final PropField<Point3f, ColorButton> d_color;
		private final PropField<IUrn<String>, HTMLBtn> d_model;

		public ExtraPnl() {
			d_color = new PropField<Point3f, ColorButton>(OccProfile.PROP_COLOR, new ColorButton(1),
					Intl.intl("Color:"), Intl.intl("Color used to draw occupants"));
			d_color.connect(this);
			addConnection(new ColorPropConn(d_color.comp));

			d_model = new PropField<IUrn<String>, HTMLBtn>(OccProfile.PROP_OCCMODEL, new HTMLBtn(Intl.intl("Edit")),
					Intl.intl("3D Model:"), Intl.intl("3D model used to show this occupant."));
			d_model.connect(this);
			addConnection(new ModelPropConn(d_model.comp));

			GridBagHelper hlp = new GridBagHelper(this);
			hlp.d_rowSpace = 2;
			hlp.addRow(d_color.localCB, d_color.comp, 1.0, 0);
			hlp.addRow(d_model.localCB, d_model.comp, 1.0, 0);
		}
	}

	/**
	 * Keeps its own copy of the bound objects because the More and Reset buttons act on them after
	 * binding. The Reset button is enabled only while some selected agent has locally defined
	 * parameters.
	 */
	private static class AdvancedPnl extends EditorPanel {

		private final JButton d_advancedPropsBtn;
		private final JButton d_resetPropsBtn;
		private Collection<ICompElement> d_currObjs = Collections.emptyList();

		public AdvancedPnl() {
			d_advancedPropsBtn = new JButton(Intl.intl("More..."));
			d_advancedPropsBtn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ev) {
					editAdvanced();
				}
			});

			d_resetPropsBtn = new JButton(Intl.intl("Reset..."));
			d_resetPropsBtn.setToolTipText(Intl.intl("Clear customized parameters"));
			d_resetPropsBtn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ev) {
					// Anything but an explicit Yes, including closing the dialog, leaves the
					// parameters unchanged.
					if (JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(AdvancedPnl.this),
							Intl.intl("Are you sure you want to clear all customized parameters?"),
							Intl.intl("Clear Custom Parameters?"),
							JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
						return;

					resetParams();
				}
			});

			GridBagHelper hlp = new GridBagHelper(this);
			hlp.addRow(d_advancedPropsBtn, 1.0, 0);
			hlp.addRow(d_resetPropsBtn, 1.0, 0);
		}

		@Override
		public void bind(Collection<ICompElement> objs) {
			super.bind(objs);
			// A copy is kept so that later changes to the caller's collection do not alter what
			// the buttons act on.
			d_currObjs = new ArrayList<ICompElement>(objs);
			updateEnabled();
		}

		@Override
		public void release() {
			super.release();
			// Emptied on release so that the buttons never act on a previous selection.
			d_currObjs = Collections.emptyList();
		}

		@Override
		public void update(Events events) {
			// Rechecked on every data event, since edits elsewhere can add or remove local
			// parameters.
			updateEnabled();
		}

		private void updateEnabled() {
			d_resetPropsBtn.setEnabled(!getResetAgents(d_currObjs).isEmpty());
		}

		protected void editAdvanced() {
			// A new dialog is built each time; values are written only when doModal returns 1.
			AdvancedDlg dlg = new AdvancedDlg(MerlinApp.getApp().getActiveFrame());
			dlg.load(d_currObjs);
			if (dlg.doModal() == 1) {
				dlg.save(d_currObjs);
			}
		}

		private static Collection<EgressAgent> getResetAgents(Collection<ICompElement> objs) {
			// Keeps the EgressAgent instances MerlinUtil.flatten finds in objs whose profile has
			// at least one local value.
			return MerlinUtil.flatten(objs, EgressAgent.class, new Predicate<EgressAgent>() {
				@Override
				public boolean test(EgressAgent t) {
					return t.getProfile().getNumLocal() != 0;
				}
			});
		}

		protected void resetParams() {
			MerlinData data = MerlinApp.getApp().getData();
			// Updates are paused so that data observers are not notified while the removals run;
			// they resume after the undo group closes.
			data.pauseUpdates();

			Collection<EgressAgent> agents = getResetAgents(d_currObjs);

			Undo.begin(Intl.intl("Reset Occupant Params"));
			// The restore entry is inserted before removeAll so that undo can bring back the local
			// values being cleared. An empty agent list still opens and closes an undo group.
			Undo.insertUndoEntry_restore(data, agents);

			for (EgressAgent agent : agents) {
				agent.getProfile().removeAll();
			}

			Undo.end(data);
			data.resumeUpdates();
		}
	}

	/**
	 * Lays out d_fields as tabs: a TabLbl starts a tab, a String starts a titled section, null is
	 * skipped, and any other entry is a property row. All connections are non-live, so edits reach
	 * the data only through save.
	 */
	private static class AdvancedDlg extends guiDialog {

		private final List<?> d_fields;
		private final List<Pair<BoolPropConnection, IPropConnection>> d_connections;

		@SuppressWarnings({ "unchecked", "rawtypes" })
		public AdvancedDlg(Window parent) {
			super(parent, Intl.intl("Additional Occupant Parameters"), 9);

			// The list must begin with a TabLbl, because hlp is created only there. The assistance
			// field is null outside the edition where MerlinApp.isFP() is true. "Ignore Oneway
			// Door Restrictions" sets invert over PROP_OBEY_ONEWAY_DOORS, so "Yes" stores false.
			d_fields = Arrays.asList(new TabLbl(Intl.intl("Movement")),
					!MerlinApp.isFP() ? null
							: new BooleanField(OccProfile.PROP_ASSIST, Intl.intl("Yes"), Intl.intl("No"), false,
									Intl.intl("Requires Assistance"), null),
					new BooleanField(OccProfile.PROP_CAN_USE_STAIRS, Intl.intl("Yes"), Intl.intl("No"), false,
							Intl.intl("Use Stairs:"), null),
					new BooleanField(OccProfile.PROP_OBEY_ONEWAY_DOORS, Intl.intl("Yes"), Intl.intl("No"), true,
							Intl.intl("Ignore Oneway Door Restrictions:"), null),
					new BooleanField(OccProfile.PROP_WALK_ON_ESCALATORS, Intl.intl("Yes"), Intl.intl("No"), false,
							Intl.intl("Walk on Escalators:"), null),
					new TabLbl(Intl.intl("Door Choice")), Intl.intl("Cost Factors:"),
					new PropField<>(OccProfile.PROP_LOCAL_TRAVEL_TIME_FACTOR, new MerlinUDF(11),
							Intl.intl("Current Room Travel Time:"), null),
					new PropField<>(OccProfile.PROP_LOCAL_QUEUE_TIME_FACTOR, new MerlinUDF(11),
							Intl.intl("Current Room Queue Time:"), null),
					new PropField<>(OccProfile.PROP_TAIL_TIME_FACTOR, new MerlinUDF(11),
							Intl.intl("Global Travel Time:"), null),
					Intl.intl("Advanced"),
					new PropField<>(OccProfile.PROP_CURR_DOOR_PREF, new MerlinUDF(10),
							Intl.intl("Current Door Preference:"), null),
					new PropField<>(OccProfile.PROP_CURRENT_ROOM_DIST_PENALTY, new MerlinUDF(0),
							Intl.intl("Current Room Distance Penalty:"), null),
					new TabLbl(Intl.intl("Output")),
					new BooleanField(OccProfile.PROP_PRINT_EXTRA_OUTPUT, Intl.intl("Yes"), Intl.intl("No"), false,
							Intl.intl("Print CSV Data"),
							Intl.intl("Create a CSV file with location and velocity information.")),
					new TabLbl(Intl.intl("Advanced")), Intl.intl("General Parameters"),
					new PropField<>(OccProfile.PROP_HEIGHT, new MerlinUDF(0), Intl.intl("Height:"), null),
					Intl.intl("Steering Mode Parameters"),
					new PropField<>(OccProfile.PROP_ACCEL_TIME, new MerlinUDF(1), Intl.intl("Acceleration Time:"),
							null),
					new PropField<>(OccProfile.PROP_MIN_SQUEEZE_FACTOR, new MerlinUDF(11),
							Intl.intl("Reduction Factor:"), null),
					new PropField<>(OccProfile.PROP_COMFORT_DIST, new MerlinUDF(0), Intl.intl("Comfort Distance:"),
							null),
					new PropField<>(OccProfile.PROP_PERSIST_TIME, new MerlinUDF(1), Intl.intl("Persist Time:"), null),
					new PropField<>(OccProfile.PROP_COLLISION_RESPONSE_TIME, new MerlinUDF(1),
							Intl.intl("Collision Response Time:"), null),
					new PropField<>(OccProfile.PROP_SLOW_FACTOR, new MerlinUDF(11), Intl.intl("Slow Factor:"),
							null));
			// Holds one pair per property row: the local checkbox connection first, then the value
			// connection.
			d_connections = new ArrayList<Pair<BoolPropConnection, IPropConnection>>(d_fields.size());

			// Tab labels start a new tab, strings start a titled section, the rest are property fields
			JTabbedPane tabs = new JTabbedPane();
			GridBagHelper hlp = null;
			boolean indented = false;
			for (int i = 0; i < d_fields.size(); ++i) {
				Object field = d_fields.get(i);
				if (field == null) {
					// Fields not available in this edition are left out
					continue;
				}
				if (field instanceof TabLbl) {
					// Finishes the rows of the previous tab before a new panel and helper replace
					// it.
					if (hlp != null) {
						hlp.finalizeRows();
					}
					guiPanel pnl = new guiPanel();
					pnl.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
					hlp = new GridBagHelper(pnl);
					tabs.addTab(((TabLbl) field).lbl, pnl);
					indented = false;
				} else if (field instanceof String) {
					// Closes the previous section's indent so that sections sit side by side
					// instead of nesting deeper each time.
					if (indented) {
						hlp.unindent();
					}
					hlp.addFilledRow(new TitleSeparator((String) field));
					hlp.indent();
					indented = true;
				} else {
					PropField propField = (PropField) field;
					APropConnection valueConn;
					// Boolean fields use a combo box over their string mapping. Every other field
					// is cast to guiUnitDoubleField, which holds for the MerlinUDF controls used
					// in d_fields.
					if (field instanceof BooleanField) {
						BooleanField boolField = (BooleanField) field;
						ComboPropConn comboConn = new ComboPropConn<>(boolField.getProp(), boolField.comp);
						comboConn.setLive(false);
						valueConn = comboConn;
					} else {
						UDPropConnection udConn = new UDPropConnection(new DefProp<>(propField.prop),
								(guiUnitDoubleField) propField.comp);
						udConn.setLive(false);
						valueConn = udConn;
					}
					BoolPropConnection localConn = new BoolPropConnection(new IsLocalProp<>(propField.prop),
							propField.localCB);
					localConn.setLive(false);
					d_connections.add(new Pair(localConn, valueConn));
					hlp.addRow(propField.localCB, propField.comp, 1.0, 0);
				}
			}
			// The last tab has no following TabLbl to finish it, so its rows are finished here.
			hlp.finalizeRows();
			getDialogPane().add(tabs);
		}

		/**
		 * Binds both connections of each pair so the controls show the selection's current values.
		 * Since they are not live, nothing is written yet.
		 */
		public void load(Collection<ICompElement> objs) {
			for (Pair<BoolPropConnection, IPropConnection> conn : d_connections) {
				conn.v1.bind(objs);
				conn.v2.bind(objs);
			}
		}

		public void save(Collection<ICompElement> objs) {
			MerlinData data = MerlinApp.getApp().getData();
			data.pauseUpdates();
			Undo.begin(Intl.intl("Edit Advanced Occ Params"));
			// The local connection of each pair is committed first, so a property switched to
			// local through IsLocalProp has its local slot before its value is written. The value
			// commit is skipped when the box is not selected, so inherited properties keep
			// inheriting.
			for (Pair<BoolPropConnection, IPropConnection> conn : d_connections) {
				conn.v1.commit();
				if (conn.v1.getControl().isSelected()) {
					conn.v2.commit();
				}
			}
			Undo.end(data);
			data.resumeUpdates();
		}

		/**
		 * Marks a tab title in d_fields, keeping it apart from the plain Strings that title
		 * sections.
		 */
		private static class TabLbl {
			public final String lbl;

			public TabLbl(String lbl) {
				this.lbl = lbl;
			}
		}
	}

	/**
	 * Boolean view of whether a property is defined locally. set builds an undo op only for the
	 * agents whose state would change: true selects agents not yet local, false selects agents
	 * currently local.
	 */
	private static class IsLocalProp<T> extends DefProp<ICompElement, Boolean> {
		public IsLocalProp(Prop<T> prop) {
			super(new OccProfile.IsLocalProp<T>(prop));
		}

		@Override
		public void set(MerlinData data, final Collection<? extends ICompElement> objs, Boolean val) {
			final OccProfile.IsLocalProp<T> isLocal = (OccProfile.IsLocalProp<T>) getProp();
			UndoOp op;
			if (val) {
				Collection<EgressAgent> agents = MerlinUtil.flatten(objs, EgressAgent.class,
						new Predicate<EgressAgent>() {
							@Override
							public boolean test(EgressAgent t) {
								return !t.getProfile().isDefinedLocally(isLocal.prop);
							}
						});
				op = new MakeLocalUndoOp(agents.toArray(new EgressAgent[agents.size()]), isLocal.prop);
			} else {
				Collection<EgressAgent> agents = MerlinUtil.flatten(objs, EgressAgent.class,
						new Predicate<EgressAgent>() {
							@Override
							public boolean test(EgressAgent t) {
								return t.getProfile().isDefinedLocally(isLocal.prop);
							}
						});
				op = new MakeInheritUndoOp(agents.toArray(new EgressAgent[agents.size()]), isLocal.prop);
			}
			Undo.begin(Intl.intl("Set Property"));
			// perform applies the change and returns the inverse op, which is what the undo group
			// records.
			Undo.insertEntry(data, op.perform(data.selection));
			Undo.end(data);
		}
	}

	/**
	 * Makes the property local on each agent. When built as the inverse of MakeInheritUndoOp, it
	 * restores the exact values that were removed. It returns a MakeInheritUndoOp, so undo and
	 * redo alternate between the two classes.
	 */
	private static class MakeLocalUndoOp implements UndoOp {

		/**
		 * A private sentinel, compared by identity, so that a stored value of null is still
		 * restored as null rather than recomputed.
		 */
		private static final Object UNINITIALIZED = new Object();

		private final EgressAgent[] d_objs;
		private final Prop d_prop;
		private final Object[] d_makeLocalVals;

		private MakeLocalUndoOp(EgressAgent[] objs, Prop prop) {
			this(objs, prop, newArray(objs.length, UNINITIALIZED));
		}

		private MakeLocalUndoOp(EgressAgent[] objs, Prop prop, Object[] localVals) {
			d_objs = objs;
			d_prop = prop;
			d_makeLocalVals = localVals;
		}

		@SuppressWarnings("unchecked")
		@Override
		public UndoOp perform(MerlinSelectionModel selModel) {
			for (int i = 0; i < d_objs.length; ++i) {
				EgressAgent obj = d_objs[i];
				assert !obj.getProfile().isDefinedLocally(d_prop);
				Object makeLocalVal = d_makeLocalVals[i];
				if (makeLocalVal == UNINITIALIZED) {
					// With no recorded value, the agent's current resolved value is written
					// locally, so the visible value does not change when the property becomes
					// local.
					makeLocalVal = obj.getProfileProp(d_prop);
				}
				obj.setProfileProp(d_prop, makeLocalVal);
			}

			return new MakeInheritUndoOp(d_objs, d_prop);
		}
	}

	/**
	 * Removes the local value on each agent after recording it. For example, a local value of 1.2
	 * is saved in makeLocalVals[i], then removed; the returned MakeLocalUndoOp writes 1.2 back on
	 * undo.
	 */
	private static class MakeInheritUndoOp implements UndoOp {
		private final EgressAgent[] d_objs;
		private final Prop<?> d_prop;

		private MakeInheritUndoOp(EgressAgent[] objs, Prop<?> prop) {
			d_objs = objs;
			d_prop = prop;
		}

		@Override
		public UndoOp perform(MerlinSelectionModel selModel) {
			Object[] makeLocalVals = new Object[d_objs.length];
			for (int i = 0; i < d_objs.length; ++i) {
				EgressAgent obj = d_objs[i];
				assert obj.getProfile().isDefinedLocally(d_prop);
				Object val = obj.getProfileProp(d_prop);
				makeLocalVals[i] = val;
				obj.removeProfileProp(d_prop);
			}

			return new MakeLocalUndoOp(d_objs, d_prop, makeLocalVals);
		}
	}
}
