/*
 * Builds the property pane for whatever is currently selected in the model data. On each
 * selection, child-added or child-removed event, updatePanels releases the sections bound before,
 * getActivePanels picks and orders the sections whose property types the selection supports, each
 * section is bound to the selected elements, and updateLayout rebuilds the Swing contents on the
 * event thread. Every section is an EditorPanel holding a list of IPropConnection objects; most of
 * these pair one control with one property accessor through APropConnection. A connection reads
 * with initFromProp when bound or when data events arrive, and writes through setProp, usually
 * inside an Undo step, when its control reports a change. A one-permit semaphore per connection
 * keeps a model refresh and a control-driven write from running inside each other, so control
 * events raised during a refresh do not write values back.
 */
package merlin.mv.gui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Semaphore;
import java.util.function.Predicate;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.AddObject;
import merlin.actions.CaptureCamera;
import merlin.actions.CompElementActions;
import merlin.actions.CompElementActions.DefProp;
import merlin.actions.CompElementActions.IObjectProp;
import merlin.actions.CreateElevator;
import merlin.actions.NewGroup;
import merlin.actions.RenameAction;
import merlin.actions.SetWorkingGroup;
import merlin.actions.StartCameraTourPreview;
import merlin.actions.StopCameraTourPreview;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.Visibility;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.IOpacity;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.NamedMerlinObj;
import merlin.data.Opacity;
import merlin.data.camera.Camera;
import merlin.data.camera.CameraTour;
import merlin.data.camera.CameraTourKeyFrame;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.FloorSort;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ITimingModel;
import merlin.data.egress.geom.DoorUtil;
import merlin.data.egress.geom.EgressBlockage;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressDoorDir;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressFlowrate;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.SpeedModifier;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.Wait;
import merlin.data.material.Material;
import merlin.data.material.PlanarCoordMapper;
import merlin.data.stat.ICurve;
import merlin.data.value.IVariant;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.APropEditPanel;
import merlin.gui.BasicFloorComboBox;
import merlin.gui.ElevatorChooser;
import merlin.gui.ElevatorLevelDlg;
import merlin.gui.ExitChooser;
import merlin.gui.MaterialBtn;
import merlin.gui.MerlinComboBox;
import merlin.gui.MerlinUDF;
import merlin.gui.NewElevatorDlg;
import merlin.gui.NodeComboBox;
import merlin.gui.NodeComboModel;
import merlin.gui.PriorityChooser;
import merlin.gui.RoomChooser;
import merlin.gui.SetChooser;
import merlin.gui.guiUtil;
import merlin.gui.stat.ACurvePnl;
import merlin.gui.stat.CompactCurvePnl;
import merlin.gui.value.DiscreteVarEditor;
import merlin.gui.value.IVariantEditor;
import merlin.gui.value.UDVarEditor;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.BaseUnit;
import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.CatmullRomSpline;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.DropDownButton;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.IListenerStripper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.Validateable;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IUVObj;
import thunderheadeng.scene3d.geom.IUVPrim;
import thunderheadeng.scene3d.geom.IUVPrimIterator;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.UVBuilder;
import thunderheadeng.scene3d.geom.UVEmpty;
import thunderheadeng.scene3d.geom.UVUniform;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.IObservable;
import thunderheadeng.util.IObserver;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/**
 * The panel's own children are rebuilt from d_activePanels by updateLayout, with a separator added
 * before each section. The panel observes the data's event channels from construction onward, so
 * both rebuilding and refreshing are driven by model events rather than by direct calls from
 * outside.
 */
public class SelectionEditorPanel extends APropEditPanel implements IEventObserver 
{
//------------------------------
// Members
//------------------------------
    private MerlinData             d_md;
 
    private Container              d_owner;
    
    /**
     * Sections currently bound to the selection, in display order. Starts as an immutable empty
     * list so the first release loop in updatePanels and any early update() call have nothing to
     * visit. It is replaced as a whole by updatePanels and never changed in place.
     */
    private List<EditorPanel>      d_activePanels;
    
    /**
     * Occupancy editor that contributes a list of panels through getPanels(), not a single
     * section, so getActivePanels adds all of them at once.
     */
    private OccEditorPanel         d_occSect;
    /**
     * Section instances are created once in the constructor and reused for every selection;
     * getActivePanels only chooses among them and updatePanels rebinds them, so their controls and
     * connections survive selection changes.
     */
    private EditorPanel            d_floorSect;
    private EditorPanel            d_occCountSect;
    private EditorPanel            d_roomInfoSect;
    private EditorPanel            d_roomPropSect;
    private EditorPanel            d_doorSect;
    private EditorPanel            d_corrSect;
    private EditorPanel            d_stairSect;
    private EditorPanel            d_rampSect;
    private EditorPanel            d_extraCorrInfoSect;
    private EditorPanel            d_behaviorSect;
    private EditorPanel            d_behaviorPropSect;
    private EditorPanel            d_behaviorActSect;
    private EditorPanel            d_gotoWaypointSect;
    private EditorPanel            d_gotoElevatorsSect;
    private EditorPanel            d_gotoRoomsSect;
    private EditorPanel            d_elevatorPropSect;
    private EditorPanel            d_elevatorLevelSect;
    private EditorPanel            d_waitSect;
    private BoundsSect             d_boundsSect;
    private EditorPanel            d_activationSect;
    private EditorPanel            d_blockageSect;
    private EditorPanel            d_blockageVisSect;
    private EditorPanel            d_cameraControlSect;
    private EditorPanel            d_cameraOrientSect;
    private EditorPanel            d_cameraLimitsSect;
    private EditorPanel            d_cameraTourPropsSect1;
    private EditorPanel            d_cameraTourPropsSect2;
    private EditorPanel            d_cameraTourKeyFrameSect;
    private EditorPanel            d_cameraTourAddKeyFrameSect;
    
    /**
     * Shown only when nothing is selected: global floor-sorting options and the group that
     * receives new egress components.
     */
    private final NewCompGroupPnl  d_newCompGroupPnl;
    private final FloorSortPnl     d_floorSortPnl;
    
    /**
     * Throwaway label used only by adjustHeight to measure a standard text-row height; only its
     * preferred height is read.
     */
    private static final guiLabel  s_dmyLbl = new guiLabel("blah");
    
//------------------------------
// Construction
//------------------------------
    public SelectionEditorPanel(Container parent, MerlinData md, Action... btnActions)
    {
        // Stores the container passed in by the caller; the panel keeps it alongside the data it
        // edits.
        d_owner = parent;
        d_md = md;
        
        // Initialised before registering as an observer so that an update() arriving before
        // updatePanels has a list to iterate.
        d_activePanels = Collections.emptyList();
        
        // From here on update() receives every event batch: it rebuilds sections on selection or
        // hierarchy changes and forwards all events to the bound sections.
        d_md.getEvents().addObserver(this);
        
        // All fixed sections are built up front so that later selection changes only rebind them;
        // the general-property rows are the exception and are rebuilt in getActivePanels.
        d_newCompGroupPnl = new NewCompGroupPnl(md);
        d_floorSortPnl = new FloorSortPnl(md);
        d_floorSect = new FloorSect();
        d_occCountSect = new OccCountSect(md);
        d_roomInfoSect = new RoomInfoSect();
        d_roomPropSect = new RoomPropSect();
        d_occSect = new OccEditorPanel(md);
        d_doorSect = new DoorSect();
        d_corrSect = new CorridorSect();
        d_extraCorrInfoSect = new CorridorExtraPnl();
        d_stairSect = new StairSect();
        d_rampSect = new RampSect();
        d_boundsSect = new BoundsSect();
        d_blockageSect = new BlockageSect();
        d_blockageVisSect = new BlockageVisSect();
        d_activationSect = new ActivationSect();
        d_cameraControlSect = new CameraControlSect();
        d_cameraOrientSect = new CameraOrientSect();
        d_cameraLimitsSect = new CameraLimitsSect();
        d_cameraTourPropsSect1 = new CameraTourPropsSect1();
        d_cameraTourPropsSect2 = new CameraTourPropsSect2();
        d_cameraTourKeyFrameSect = new CameraTourKeyFrameSect();
        d_cameraTourAddKeyFrameSect = new CameraTourAddKeyFrameSect();
        d_behaviorSect = new BehaviorSect();
        d_behaviorPropSect = new BehaviorPropSect();
        // The caller's actions feed the drop-down button in the behavior action section; the same
        // Action objects are shared, so tooltip changes made there affect any other control using
        // them.
        d_behaviorActSect = new BehaviorActionSect(btnActions);
        d_waitSect = new WaitSect();
        d_gotoWaypointSect = new GotoWaypointSect();
        d_gotoElevatorsSect = new GotoElevatorsSect();
        d_gotoRoomsSect = new GotoRoomsSect();
        d_elevatorPropSect = new ElevatorDataPnl();
        d_elevatorLevelSect = new ElevatorLevelPnl();
        
        // updatePanels must run first: it fills d_activePanels, which the deferred layout runnable
        // reads when it runs on the event thread.
        updatePanels();
        updateLayout();
    }
    
//------------------------------
// Methods
//------------------------------
	@Override
	public void commit() 
	{
		// Pushes pending edits from every bound section; each connection writes only if its
		// control reports a modification, so calling this with nothing edited changes no data.
		for (EditorPanel pnl : d_activePanels)
			pnl.commit();
	}
	
    /**
     * Linear scan that returns true at the first element that is an instance of clazz; an empty
     * set gives false.
     */
    private static boolean containsType(Set<?> set, Class<?> clazz)
    {
        for (Object x: set)
        {
            if (clazz.isInstance(x))
                return true;
        }
        return false;
    }
    
    /**
     * Decides which sections appear and in which order, based only on the property types the
     * selection offers. An empty selection gets the floor-sort and new-group panels, a selection
     * made only of behaviors and actions gets the behavior sections, and any other selection gets
     * rows for name, visibility, material, colour and opacity packed into panels of at most three
     * rows, followed by type-specific sections.
     */
    private List<EditorPanel> getActivePanels(Set<ICompElement> selected)
    {
        List<EditorPanel> panels = new ArrayList<EditorPanel>();
        
        /*
         * If only behaviors and/or actions are selected, show only the behavior sections.
         */
        MerlinSelectionModel select = d_md.selection;
        
        // Nothing selected: only the two global panels appear, and they are still bound in
        // updatePanels with the empty set.
        if (selected.isEmpty()) {
            panels.add(d_floorSortPnl);
            panels.add(d_newCompGroupPnl);
            return panels;
        }
        
        // The behavior header always comes first and the action drop-down last; in between, at
        // most one specific section is chosen by the first exclusive type that matches, so a mixed
        // selection such as a Wait plus a GotoRooms action gets no specific section.
        if (select.isExclusive(Behavior.class, IBehaviorAction.class))
        {
        	panels.add(d_behaviorSect);
            
            if (select.isExclusive(Behavior.class))
            	panels.add(d_behaviorPropSect);
            else if (select.isExclusive(GotoWaypoint.class))
            	panels.add(d_gotoWaypointSect);
            else if (select.isExclusive(GotoElevators.class))
            	panels.add(d_gotoElevatorsSect);
            else if (select.isExclusive(GotoRooms.class))
            	panels.add(d_gotoRoomsSect);
            else if (select.isExclusive(Wait.class))
                panels.add(d_waitSect);
            
            panels.add(d_behaviorActSect);
        	
        	return panels;
        }
        
        // Two property-type sets built with different first arguments; most later checks read
        // props, while room information, elevator and camera-tour sections test elemProps.
        Set<?> props = Composite.getPropTypes(2, selected);
        Set<?> elemProps = Composite.getPropTypes(0, selected);
        
        // The first general panel; rows go into whichever EditorPanel the helper currently wraps,
        // and prepareNewPropRow swaps in a new one when the current one is full.
        GridBagHelper pnl = new GridBagHelper(new EditorPanel());
        pnl.d_rowSpace = 1;
        
        // General
        if (props.contains(NamedMerlinObj.NAME))
        {
        	// Reserves one row before adding: if the current panel already holds three rows, it is
        	// moved into panels and a fresh one is started.
        	pnl = prepareNewPropRow(pnl, panels, 1);
        	
            final guiTextField txtFld = new guiTextField();
            ((EditorPanel)pnl.getPanel()).addConnection(new NamePropConnection(txtFld));
            pnl.addRow(Intl.intl("Name:"), txtFld);
        }
        
        if (props.contains(MerlinData.VISIBILITY))
        {
        	pnl = prepareNewPropRow(pnl, panels, 1);
        	
            final guiMultiStateCheckBox chk = new guiMultiStateCheckBox(Intl.intl("Visible"));
            ((EditorPanel)pnl.getPanel()).addConnection(new VisPropConnection(chk));
            pnl.addRow(chk, 0);
        }
        
        if (props.contains(ImportedGeom.PROP_OPT_INCLUDE))
        {
        	pnl = prepareNewPropRow(pnl, panels, 1);
        	
            final guiMultiStateCheckBox chk = new guiMultiStateCheckBox(Intl.intl("Include in room extraction"));
            ((EditorPanel)pnl.getPanel()).addConnection(new BoolPropConnection(new DefProp<>(ImportedGeom.PROP_OPT_INCLUDE), chk));
            pnl.addRow(chk, 0);
        }
        
        // Colour and opacity rows are reserved together so both land in the same panel; for
        // example, with two rows used and both present, 2 + 2 exceeds 3 and a new panel is
        // started.
        int addRows = 0;
        if (props.contains(MerlinData.COLOR)) addRows++;
        if (props.contains(MerlinData.OPACITY)) addRows++;
        
        pnl = prepareNewPropRow(pnl, panels, addRows);
        
        if (props.contains(ImportedGeom.PROP_MATERIAL))
        {
            MaterialBtn matBtn = new MaterialBtn(true);
            ((EditorPanel)pnl.getPanel()).addConnection(new MaterialConn(matBtn));
            pnl.addRow(Intl.intl("Material:"), matBtn, 1.0, 0);
        }
        
        if (props.contains(MerlinData.COLOR))
        {
            ColorButton colorBtn = newColorButton();
            ((EditorPanel)pnl.getPanel()).addConnection(new ColorConn(colorBtn));
            JComponent control;
            // When imported geometry appears anywhere in the selection, colour gets a plain label
            // and no on/off toggle. Otherwise a multi-state checkbox drives ColorDefProp, which
            // adds or clears a per-object colour, and LinkStatus ties the button to the checkbox.
            if (!select.isDeepEmpty(ImportedGeom.class))
            {
                control = new guiLabel(Intl.intl("Color:"));
            }
            else
            {
                guiMultiStateCheckBox colorChk = new guiMultiStateCheckBox(Intl.intl("Color:"));
                LinkStatus.link(colorChk, colorBtn);
                ((EditorPanel)pnl.getPanel()).addConnection(new BoolPropConnection(new ColorDefProp(), colorChk));
                
                control = colorChk;
            }
            
            pnl.addRow(control, colorBtn, 1.0, 0);
        }
        
        
        if (props.contains(MerlinData.OPACITY))
        {
            MerlinUDF opacityFld = new MerlinUDF(NonSI.PERCENT);
            ((EditorPanel)pnl.getPanel()).addConnection(new OpacityConn(opacityFld));
            pnl.addRow(Intl.intl("Opacity:"), opacityFld, 1.0);
        }
        
        // Adds the last general panel only if it received at least one row, so a selection with
        // none of these properties adds no empty panel.
        finalizePropPnl(pnl, panels);
        
        // Bounds
        for (ICompElement comp: selected)
        {
            if (comp instanceof IMerlinGeomSrc)
            {
                panels.add(d_boundsSect);
                break;
            }
        }
        
        // Ground clipping params
        if (props.contains(Floor.WORKING_Z) && props.contains(Floor.ZMIN_FILTER) && 
            props.contains(Floor.ZMAX_FILTER))
        {
            panels.add(d_floorSect);
        }
        
        // Occupant count appears only when every selected element is an agent group.
        if (select.isExclusive(EgressAgentComp.class))
        {
            panels.add(d_occCountSect);
        }
        
        // Occupancy
        if (props.contains(EgressAgent.PROFILE) && props.contains(EgressAgent.BEHAVIOR))
        {
            // The occupancy editor supplies several panels, added in its own order.
            panels.addAll(d_occSect.getPanels());
        }
        
        if (props.contains(EgressDoor.WIDTH))
        {
            panels.add(d_doorSect);
        }
        
        // Set when a stair or ramp section is added, so that room information is shown for them;
        // cleared again if the selection turns out to be full corridors.
        boolean addStairs = false;
        
        if (props.contains(EgressStair.TREAD_RISE) && props.contains(EgressStair.TREAD_RUN))
        {
            panels.add(d_stairSect);
            addStairs = true;
        }
        
        // The ramp section needs a slope without a tread rise; a selection offering both gets the
        // stair section instead.
        if (props.contains(EgressCorridor.SLOPE) && !props.contains(EgressStair.TREAD_RISE))
        {
            panels.add(d_rampSect);
            addStairs = true;
        }
        
        // Full corridor data replaces the inline bounds with the corridor sections; bounds and
        // room information stay reachable through the extra panel's dialog, which is why addStairs
        // is cleared here while any stair or ramp section already added stays in the list.
        if (props.contains(EgressCorridor.BOTTOM_DOOR) && props.contains(EgressCorridor.TOP_DOOR) &&
            props.contains(EgressCorridor.LENGTH) && props.contains(EgressCorridor.WIDTH))
        {
            panels.remove(d_boundsSect);
            panels.add(d_corrSect);
            panels.add(d_extraCorrInfoSect);
            addStairs = false;
        }
        
        // Other panels
        if (select.isExclusive(EgressBlockage.class))
        {
            panels.add(d_blockageSect);
            panels.add(d_blockageVisSect);
        }
        
        if (props.contains(IEgressConnector.STATE))
        {
            panels.add(d_activationSect);
        }
        
        // Room information appears for stairs or ramps not handled as corridors, or when the
        // element-level properties include both area and occupant count.
        if (addStairs || (elemProps.contains(IEgressOccupiable.AREA) && elemProps.contains(IEgressOccupiable.OCC_COUNT)))
        {
            panels.add(d_roomInfoSect);
        }
        
        // The speed-modifier section needs a room somewhere in the selection, searched deeply
        // through groups, in addition to the property itself.
        if (props.contains(IEgressOccupiable.SPEED_MODIFIER) && !select.isDeepEmpty(EgressRoom.class))
        {
            panels.add(d_roomPropSect);
        }
        
        // Elevators
        if (elemProps.contains(Elevator.PROP_OPEN_DELAY))
            panels.add(d_elevatorPropSect);
        
        if (elemProps.contains(Elevator.PROP_DISCHARGE_FLOOR))
            panels.add(d_elevatorLevelSect);
        
        // Cameras
        if (MerlinApp.isFP() && props.contains(Camera.PROP_SECURITY))
        {
            panels.add(d_cameraControlSect);
            panels.add(d_cameraOrientSect);
            panels.add(d_cameraLimitsSect);
        }

        // camera tour
        if( elemProps.contains(CameraTour.LOOP))
        {
        	panels.add(d_cameraTourPropsSect1);
        	panels.add(d_cameraTourPropsSect2);
        }
        if( elemProps.contains(CameraTourKeyFrame.TWAIT) )
        {
        	panels.add(d_cameraTourKeyFrameSect);
        }
        // Offered for selections of only tours and key frames; the section then hides itself in
        // bind unless exactly one tour or one key frame is bound.
        if( select.isExclusive(CameraTour.class,CameraTourKeyFrame.class) )
        {
        	panels.add(d_cameraTourAddKeyFrameSect);
        }
        
        return panels;
    }
    
    /**
     * Colour button whose text is shown for mixed selections, with left and right margins cut to 3
     * pixels while the top and bottom margins are kept.
     */
    private static ColorButton newColorButton()
    {
        ColorButton btn = new ColorButton(1);
        btn.setText(Intl.intl("<mutiple>"));
        
        Insets margins = btn.getMargin();
        btn.setMargin(new Insets(margins.top, 3, margins.bottom, 3));
        
        return btn;
    }
    
    /**
     * Flushes the helper's panel into panels when the reserved rows would exceed three. For
     * example, current row 2 with one reserved row gives 3 and stays; with two reserved rows it
     * gives 4 and a new panel with row spacing 1 is returned. The caller must keep the returned
     * helper.
     */
    private static GridBagHelper prepareNewPropRow(GridBagHelper helper, List<EditorPanel> panels, int reservedRows)
    {
    	// Start a new panel if the reserved rows don't fit into the current one (at most 3 rows per panel).
    	if (helper.getCurrentRow() + reservedRows > 3)
    	{
    		panels.add((EditorPanel)helper.getPanel());
    		
    		// Re-initialize new panel and helper.
            EditorPanel pnl = new EditorPanel();
            helper = new GridBagHelper(pnl);
            helper.d_rowSpace = 1;
    	}
    	
    	return helper;
    }
    
    /**
     * Counterpart of prepareNewPropRow for the last panel: it is kept only if it has at least one
     * row.
     */
    private static void finalizePropPnl(GridBagHelper helper, List<EditorPanel> panels)
    {
        if (helper.getCurrentRow() > 0)
            panels.add((EditorPanel)helper.getPanel());
    }
    
    /**
     * Releases the old active sections and binds the sections for the current selection.
     */
    
    public void updatePanels()
    {
        // Every old section is released before the new list is computed, because the same instance
        // can be chosen again and must drop its previous objects first. All sections then receive
        // the same selected set, which some sections filter further in their own bind.
        MerlinSelectionModel select = d_md.selection;
        
        for (EditorPanel sect: d_activePanels)
            sect.release();
        
        Set<ICompElement> elemPropObjs = select.getSelected(ICompElement.class);
        
        d_activePanels = getActivePanels(elemPropObjs);
        
        for (EditorPanel sect: d_activePanels)
            sect.bind(elemPropObjs);
    }
    
    /**
     * Runs on the event thread after the current event, reading d_activePanels at that time; if
     * updatePanels runs twice before it executes, the layout shows the newer list.
     */
    private void updateLayout()
    {
        EventQueue.invokeLater(new Runnable() { public void run() {
        
            removeAll();
            
            for (EditorPanel sect: d_activePanels)
            {
                addSeparator();
                addSection(sect);
            }
            
            revalidate();
            repaint();
        }});
    }
    
    /**
     * A single rebuild per event batch: the loop stops at the first channel carrying a selection,
     * child-added or child-removed change. Afterwards every active section, including ones just
     * bound, receives the whole batch so its connections can refresh.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void update(Events events)
    {
    	for (EventChannel ch: (Collection<EventChannel>) (Collection) events.getChannels())
        {
            if (ch.containsChange(MerlinData.SELECTION_CHANGED) || ch.containsChange(MerlinData.CHILD_ADDED) || ch.containsChange(MerlinData.CHILD_REMOVED))
            {   
                updatePanels();
                updateLayout();
                break;
            }
        }
        
        for (EditorPanel sect: d_activePanels)
            sect.update(events);
    }
    
    /**
     * Turns a flowrate into display text: null gives an empty string, FromDensity and infinite
     * limits give fixed labels, and any other value is cast to Limited and formatted by udFld.
     * This leaves udFld holding that value, so the field passed in is used only as a formatter.
     */
    private static String format(IEgressFlowrate item, guiUnitDoubleField udFld)
    {
        if (item == null)
            return "";
        
        if (item instanceof IEgressFlowrate.FromDensity)
            return Intl.intl("<from density>");
        
        IEgressFlowrate.Limited lim = (IEgressFlowrate.Limited) item;
        if (Double.isInfinite(lim.maxVal.getValueNoUnit()))
            return Intl.intl("<unlimited>");
        
        udFld.setValue(lim.maxVal);
        
        return udFld.getText();
    }
    
    /**
     * Reads a door width that may be stored as a plain Double in metres or as a UnitDouble. Any
     * other value, such as a missing or mixed marker, becomes zero metres, so flowrate defaults
     * computed from it use a zero width.
     */
    private static UnitDouble getDoorWidth(ICompElement obj)
    {
        Object widthObj = obj.getProperty(EgressDoor.WIDTH);

        UnitDouble width;
        
        if (widthObj instanceof Double)
        {
            width = new UnitDouble((Double)widthObj, SI.METER);
        }
        else if (widthObj instanceof UnitDouble)
        {
            width = (UnitDouble) widthObj;
        }
        else
        {
            width = new UnitDouble(0, SI.METER);
        }
        
        return width;
    }
    
    /**
     * Adds the flowrate row: an editable combo whose editor is a unit field, plus an override
     * checkbox. Unchecking removes the per-door value, and checking creates one through
     * FlowrateOverrideProp, after which the combo is re-read to show it.
     */
    private static void addFlowrate(final EditorPanel pnl, GridBagHelper gbh)
    {
        // Shared formatting field for the renderer and the editor aliases; each format call
        // overwrites its value, so it must not be used as a visible control.
        final MerlinUDF tempFld = new MerlinUDF(13);

        // Sentinel values that the editor aliases to text; getItem compares by identity, so only
        // these exact instances map back to the special flowrates.
        final UnitDouble UD_UNLIMITED = SIUS.newud(Double.POSITIVE_INFINITY, 13);
        final UnitDouble UD_FROM_DENSITY = SIUS.newud(0,  13);
        
        guiComboBox<IEgressFlowrate> combo = new guiComboBox<IEgressFlowrate>(IEgressFlowrate.UNLIMITED) {
            // Valid whenever the combo is disabled; when editable, valid only if its editor
            // component, when Validateable, accepts the current text.
            @Override
            public boolean validateData(boolean force, boolean notify)
            {
                if (!super.validateData(force, notify))
                {}
                
                if (!isEnabled())
                    return true;
                
                if (isEditable())
                {
                    Component comp = getEditor().getEditorComponent();
                    if (comp instanceof Validateable)
                    {
                        if (!((Validateable)comp).validateData(force, notify))
                            return false;
                    }
                }
                
                return true;
            }
        };
        
        // Each list cell shows format's text for the item instead of the item's toString.
        combo.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
            {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                
                String text;
                text = format((IEgressFlowrate)value, tempFld);
                
                this.setText(text);
                return this;
            }
        });
        combo.setEditable(true);
        combo.setEditor(new BasicComboBoxEditor() {
            @Override
            protected JTextField createEditorComponent()
            {
                // Each editor is a fresh unit field with three aliases: null shows as empty, and
                // the two sentinels show the unlimited and from-density labels, so typing those
                // labels selects the special items.
                MerlinUDF field = new MerlinUDF(13);
                field.setBorder(null);
                field.aliasValue(null, "");
                field.aliasValue(UD_UNLIMITED, format(IEgressFlowrate.UNLIMITED, tempFld));
                field.aliasValue(UD_FROM_DENSITY, format(IEgressFlowrate.FROM_DENSITY, tempFld));
                
                return field;
            }
            
            // Text that does not validate returns null, so the combo receives no item; otherwise
            // the sentinels map to the shared special flowrates and any other value is wrapped in
            // a new Limited flowrate.
            @Override
            public Object getItem()
            {
                guiUnitDoubleField field = getField();
                
                if (!getField().validateData(true, true))
                    return null;
                
                UnitDouble val = (UnitDouble) field.getValue();
                if (val == null)
                    return null;
                else if (val == UD_UNLIMITED)
                    return IEgressFlowrate.UNLIMITED;
                else if (val == UD_FROM_DENSITY)
                    return IEgressFlowrate.FROM_DENSITY;
                else
                    return new IEgressFlowrate.Limited(val);
            }
            
            @Override
            public void setItem(Object anObject)
            {
                UnitDouble ud;
                
                guiUnitDoubleField field = getField();
                
                if (anObject == null)
                    ud = null;
                else if (anObject instanceof IEgressFlowrate.FromDensity)
                    ud = UD_FROM_DENSITY;
                else
                    ud = ((IEgressFlowrate.Limited)anObject).maxVal;
                
                field.setValue(ud);
            }
            
            private guiUnitDoubleField getField()
            {
                return (guiUnitDoubleField) getEditorComponent();
            }
        });
        
        // Kept in a final local so the override connection below can refresh the combo after
        // changing the override.
        final ComboPropConn<IEgressFlowrate> flowPropConn = new ComboPropConn<IEgressFlowrate>(new FlowrateProp(), combo);
        pnl.addConnection(flowPropConn);
        
        guiMultiStateCheckBox checkBox = new guiMultiStateCheckBox("Flowrate:"); // will get linked to combo status
        checkBox.setToolTipText("<html>"+Intl.intl("If checked, sets a custom flowrate limit for selected doors.<br>If unchecked, uses the default flowrate limit set in the <b>Simulation Parameters</b>.")+"</html>");

        // After writing the override flag, the combo is re-read: switching the override on stores
        // a flowrate derived from the door width, and the combo must show that value rather than
        // its stale text.
        pnl.addConnection(new BoolPropConnection(new FlowrateOverrideProp(), checkBox) {
            @Override
            public void apply(IObjectProp<ICompElement, Boolean> prop, Collection<? extends ICompElement> data, Boolean val) {
                super.apply(prop, data, val);
                
                flowPropConn.initFromProp();
            }
        });
        
        // The checkbox governs the combo through LinkStatus; both are then placed on one row.
        LinkStatus.link(checkBox, combo);
        gbh.addRow(checkBox, combo, 0, 1.0);
    }
    
    /**
     * Speed-modifier row: a combo for the modifier type and a card panel with one variant button
     * per type. The card follows the type read from the data, and the combo is enabled only for
     * selections made entirely of one-way corridors.
     */
    private static void addSpeedModifier(EditorPanel pnl, GridBagHelper gbh)
    {
        HTMLBtn velBtn = new HTMLBtn("");
        ValueField valField = ValueFields.udFld(UnitSystem.getType(5, true));
        UDVarEditor velEditor = new UDVarEditor(valField);
        // Each button is bound to a SpeedModifierValProp of one type, which reads as null for
        // objects holding the other type, so only the button matching the stored type shows a
        // value.
        pnl.addConnection(new VariantProp<UnitDouble>(Intl.intl("Constant Speed"), new SpeedModifierValProp(SpeedModifier.Type.CONSTANT), velBtn, velEditor));
        
        HTMLBtn factorBtn = new HTMLBtn("");
        ValueField factorField = ValueFields.udFld(UnitSystem.getType(11, false));
        UDVarEditor factorEditor = new UDVarEditor(factorField);
        pnl.addConnection(new VariantProp<UnitDouble>(Intl.intl("Speed Modifier"), new SpeedModifierValProp(SpeedModifier.Type.FACTOR), factorBtn, factorEditor));
        
        // Card names VEL and FACTOR must match the names used in the switch inside initFromProp.
        final CardLayout cardLayout = new CardLayout();
        final guiPanel cardPnl = new guiPanel(cardLayout);
        cardPnl.add(velBtn, "VEL");
        cardPnl.add(factorBtn, "FACTOR");
        
        final guiComboBox<SpeedModifier.Type> combo = new guiComboBox<SpeedModifier.Type>(SpeedModifier.Type.values());
        // Besides the text, each render sets the type's short description as tooltip on both the
        // list and the combo, so the combo tooltip follows the last rendered item.
        combo.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
            {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                
                if (value instanceof SpeedModifier.Type)
                {
                    SpeedModifier.Type val = (SpeedModifier.Type) value;
                    this.setText(val.name);
                    list.setToolTipText(val.shortDesc);
                    combo.setToolTipText(val.shortDesc);
                }
                return this;
            }
        });
        
        // Extends the normal read with card switching and enablement, which therefore also run
        // after every write, because ComboPropConn.setProp re-reads.
        ComboPropConn<SpeedModifier.Type> typeConn = new ComboPropConn<SpeedModifier.Type>(new SpeedModifierTypeProp(), combo) {
        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiComboBox<SpeedModifier.Type> ctl)
        {
            super.initFromProp(prop, objs, ctl);
            
            SpeedModifier.Type type = (SpeedModifier.Type) ctl.getSelectedItem();
            
            // A null type, for mixed types or missing modifiers, disables the card panel instead
            // of picking a card; CONSTANT shows the speed card and every other type the factor
            // card.
            if (type != null)
            {
                cardPnl.setEnabled(true);
                
                switch (type)
                {
                case CONSTANT:
                    cardLayout.show(cardPnl, "VEL");
                    break;
                default:
                    cardLayout.show(cardPnl, "FACTOR");
                }
            }
            else
            {
                cardPnl.setEnabled(false);
            }
            
            // The type can only be changed if all selected objects are one-way corridors.
            boolean enableCombo = false;
            // Groups are flattened before filtering; the combo is enabled only when the filtered
            // collection reports isExclusive and none of its corridors has direction ALL.
            IFilteredCollection corrs = theUtil.filter(MerlinUtil.flatten(objs, ICompElement.class), EgressCorridor.class);
            if (corrs.isExclusive())
            {
                enableCombo = true;
                
                for (Object corr: corrs)
                {
                    if (((EgressCorridor) corr).getDirection() == EgressDoorDir.ALL)
                    {
                        enableCombo = false;
                        break;
                    }
                }
            }
            
            ctl.setEnabled(enableCombo);
        }
        
        };
        pnl.addConnection(typeConn);
        
        gbh.addRow(combo, cardPnl);
    }
    
    
    
    /**
     * Door state row: a variant button whose editor offers two discrete values, TRUE shown as Open
     * and FALSE as Closed, bound to the connector state property.
     */
    private static void addDoorState(EditorPanel pnl, GridBagHelper gbh)
    {
        HTMLBtn entryBtn = new HTMLBtn("");
        DiscreteVarEditor entryEditor = new DiscreteVarEditor<Boolean>(Boolean.TRUE, Intl.intl("Open"), Boolean.FALSE, Intl.intl("Closed"));
        pnl.addConnection(new VariantProp<Boolean>(Intl.intl("Door State"), new DefProp<>(IEgressConnector.STATE), entryBtn, entryEditor));
        
        gbh.addRow(Intl.intl("State:"), entryBtn, 1.0, 0);
    }
    
    /**
     * Keeps the preferred width and sets the height to the measuring label's height minus 2, so
     * combos line up with text rows.
     */
    private static void adjustHeight(JComponent comp)
    {
        Dimension dim = new Dimension(comp.getPreferredSize().width, s_dmyLbl.getPreferredSize().height-2);
        comp.setPreferredSize(dim);
    }
    
    /**
     * Retuns the set of all elevators in the closure of objs.
     */
    
    private static Set<Elevator> getElevators(Collection<? extends ICompElement> objs)
    {
        // Insertion-ordered identity set, so an elevator selected both directly and through a
        // group appears once; elements that are neither elevators nor composites are skipped.
        Set<Elevator> elevs = new LinkedIdentityHashSet<Elevator>();
        
        for (ICompElement obj: objs)
        {
            if (obj instanceof Elevator)
            {
                elevs.add((Elevator)obj);
            }
            else if (obj instanceof Composite)
            {
                Composite comp = (Composite)obj;
                elevs.addAll(comp.getDeepMembers(Elevator.class));
            }
        }
        
        return elevs;
    }
    
    /**
     * Thin wrapper over theUtil.filter that keeps only elements of the given type.
     */
    private static <ElemType> Collection<ElemType> filter(Collection<?> src, Class<ElemType> type)
    {
        return theUtil.filter(src, type);
    }
    
    /**
     * Wraps a property write in one named Undo step against the application's data; the accessor
     * decides how the value reaches each object.
     */
    public static <ObjT extends ICompElement, PropT> void setPropRecursive(String name, IObjectProp<ObjT, PropT> prop, Collection<? extends ObjT> objs, PropT val)
    {
        Undo.begin(name);
        prop.set(MerlinApp.getApp().getData(), objs, val);
        Undo.end(MerlinApp.getApp().getData());
    }
    
//------------------------------
// Nested Types
//------------------------------
    public static interface IPropConnection extends IEventObserver {
        /**
         * Binding contract shared by sections and connections: bind gives the objects to show,
         * release drops them, commit pushes pending edits and update reacts to data events.
         */
        public void bind(Collection<ICompElement> objs);
        public void release();
        
        public void commit();
    }
    
    /**
     * A section that is itself a connection: it forwards bind, release, commit and update to its
     * connections in the order they were added.
     */
    public static class EditorPanel extends guiPanel implements IPropConnection
    {
        private List<IPropConnection>   d_conns;
        /**
         * The last bound collection, kept as given rather than copied; it is an empty list after
         * release.
         */
        private Collection<ICompElement> d_objs;
        
        public EditorPanel() {
            d_conns = new LinkedList<IPropConnection>();
            d_objs = Collections.emptyList();
        }

        /**
         * Places one component in a single GridBag cell with the given insets, no weight and west
         * anchoring.
         */
        public static void add(guiPanel pnl, Component comp, int x, int y, int top, int left, int bottom, int right)
        {
            GridBagUtil.add(pnl, comp, x, y, 1, 1, top, left, bottom, right, 0, 0, 0 ,GridBagConstraints.WEST);
        }
        
        @Override
        public void update(Events events)
        {
            for (IPropConnection conn: d_conns)
                conn.update(events);
        }
        
        @Override
        public void commit()
        {
            for (IPropConnection conn: d_conns)
                conn.commit();
        }
        
        protected void addConnection(IPropConnection conn)
        {
            // Order of addition is the order of every later bind, update and commit.
            d_conns.add(conn);
        }
        
        @Override
        public void bind(Collection<ICompElement> objs)
        {
            // Stored before forwarding so that getObjects already reflects the new objects while
            // connections bind.
            d_objs = objs;
            
            for (IPropConnection conn: d_conns)
                conn.bind(objs);
        }
        
        @Override
        public void release()
        {
            for (IPropConnection conn: d_conns)
                conn.release();
            d_objs = Collections.emptyList();
        }
        
        public Collection<ICompElement> getObjects()
        {
            return d_objs;
        }
    }
    
    /**
     * APropEditorListener combines the most commonly used listener types on controls
     * in the property pane (for code reuse).  
     * 
     * Sublcasses must extend basic functionality to work with the selection model.
     */
    
    public static abstract class APropEditorListener implements ItemListener, FocusListener, KeyListener, ActionListener, IEventObserver
    {
        /**
         * Called for item changes, actions and permanent focus loss; subclasses decide what a
         * control change means.
         */
        public abstract void onControlChanged();
        
        @Override
        public void itemStateChanged(ItemEvent e)
        {
            onControlChanged();
        }

        @Override
        public void focusGained(FocusEvent e)
        {}

        @Override
        public void focusLost(FocusEvent e)
        {
            // Temporary focus loss, for example when another window is activated, is ignored so
            // that only leaving the field commits.
            if (!e.isTemporary())
                onControlChanged();
        }

        @Override
        public void keyPressed(KeyEvent e)
        {}

        @Override
        public void keyReleased(KeyEvent e)
        {}

        @Override
        public void keyTyped(KeyEvent e)
        {}
        
        @Override
        public void actionPerformed(ActionEvent e)
        {
            onControlChanged();
        }
    }
    
    /**
     * APropConnection acts as a layer between the selection model and a GUI control, mediating
     * selection changes as well as edits to control values.
     */
    
    public static abstract class APropConnection<T extends JComponent> extends APropEditorListener implements IPropConnection
    {
        private final        static int   TYPE_DELAY = 200;
        
        /**
         * Property accessor passed back unchanged to setProp and initFromProp, so subclasses
         * define its type.
         */
        private              Object       d_prop;
        private              T            d_control;
        /**
         * Objects currently bound; null before the first bind and an empty list after release,
         * both of which isDataEmpty treats as nothing to edit.
         */
        private              Collection<ICompElement>   d_data;
        private              Action       d_listenerAction;
        private              Semaphore    d_lock;
        /**
         * When false, control changes no longer commit automatically; commit can still be called
         * directly.
         */
        private              boolean      d_live;
        
        /**
         * @param prop - refers to the property currently being displayed.
         * @param ctl  - refers to the GUI component used to display the property in the UI.
         */
        
        public APropConnection(Object prop, T ctl)
        {
            d_prop = prop;
            d_control = ctl;
            d_live = true;
            
            // One permit: commit, update and the refresh scheduled by bind each take it with
            // tryAcquire and quit if it is taken, so a refresh that fires control events cannot
            // write those values back.
            d_lock = new Semaphore(1);
            
            d_listenerAction = new AbstractAction() {
                public void actionPerformed(ActionEvent e) { APropConnection.this.onControlChanged(); }
            };
            
            // Binds Enter in the control's focused input map to the same change handler, so
            // pressing Enter commits without leaving the field.
            KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
            d_control.getInputMap().put(stroke, "enter");
            d_control.getActionMap().put("enter", d_listenerAction);
        }
        
        protected Object getProp()
        {
            return d_prop;
        }
        
        public T getControl()
        {
            return d_control;
        }
        
        /**
         * Lets a connection share a lock with its control, as ComboPropConn does with
         * MerlinComboBox, so changes made by the control itself also block commits.
         */
        public void setUpdateLock(Semaphore sem)
        {
            d_lock = sem;
        }
        
        public Semaphore getUpdateLock()
        {
            return d_lock;
        }
        
        protected boolean isLocked()
        {
            // True while any holder of the semaphore, such as a refresh, is running.
            return d_lock.availablePermits() == 0;
        }
        
        public Collection<ICompElement> getObjs()
        {
            return d_data;
        }
        
        protected boolean isDataEmpty()
        {
            return d_data == null || d_data.isEmpty();
        }
        
        protected boolean isModified(T comp)
        {
            // Controls that do not implement Modifiable always count as modified, so their commits
            // always write.
            return !(d_control instanceof Modifiable) || ((Modifiable)d_control).isModified();
        }
        
        protected void setModified(T comp, boolean modified)
        {
            if (comp instanceof Modifiable)
                ((Modifiable)comp).setModified(modified);
        }
        
        public abstract void setProp(Object prop, Collection<? extends ICompElement> objs, T ctl);
        public abstract void initFromProp(Object prop, Collection<? extends ICompElement> objs, T ctl);
        
        @Override
        public void keyPressed(KeyEvent e)
        {
        }
        
        public void setLive(boolean live)
        {
        	d_live = live;
        }
        
        public boolean isLive()
        {
        	return d_live;
        }
        
        @Override
        public void onControlChanged()
        {
        	// Live connections commit on every control change.
        	if (d_live)
        		commit();
        }
        
        @Override
        public void commit()
        {
        	// Skips silently if a refresh or another commit holds the lock.
        	if (!d_lock.tryAcquire())
                return;
            
            try {
        		// Nothing is written without bound objects or without a modified control, so an
        		// unchanged field losing focus does not create an Undo step.
        		if (isDataEmpty() || !isModified(getControl()))
                    return;
        		
                MerlinData md = MerlinApp.getApp().getData();
                
                // Data updates are paused while setProp writes and resumed afterwards; the
                // modified flag is cleared only after the write has returned.
                md.pauseUpdates();
                setProp(d_prop, d_data, d_control);
                md.resumeUpdates();
                
                setModified(d_control, false);
        	}
            finally {
                d_lock.release();
            }
        }
        
        @Override
        public void update(Events events)
        {
        	// A refresh is skipped while a commit holds the lock, and also when no objects are
        	// bound.
        	if (!d_lock.tryAcquire())
                return;
            
            try {
                if (isDataEmpty())
                    return;
                
                initFromProp();
            }
            finally {
                d_lock.release();
            }
        }
        
        protected void initFromProp()
        {
        	initFromProp(d_prop, d_data, d_control);
        }
        
        @Override
        public void bind(Collection<ICompElement> objs)
        {
        	d_data = objs;
            
            // The first read is deferred to a later event-thread turn; it checks the data again,
            // so a release that happens first turns it into a no-op.
            SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                if (!d_lock.tryAcquire())
                    return;
                
                try {
                    if (isDataEmpty())
                        return;
                    
                    initFromProp();
                }
                finally {
                    d_lock.release();
                }
            }});
        }
        
        @Override
        public void release()
        {
        	// An empty list rather than null, so isDataEmpty stays true and later commits do
        	// nothing.
        	d_data = Collections.emptyList();
        }
    }
    
    /**
     *  Visibility 
     */
    
    private static class VisPropConnection extends BoolPropConnection
    {
        /**
         * Writes visibility through Visibility.setVisibility instead of setting the property on
         * each object; checked puts every object in the shown list and unchecked puts every object
         * in the hidden list.
         */
        public VisPropConnection(guiMultiStateCheckBox chk)
        {
            super(new DefProp<ICompElement, Boolean>(MerlinData.VISIBILITY) {

                @Override
                public void set(MerlinData data, Collection<? extends ICompElement> objs, Boolean val)
                {
                    // Exactly one of the two lists receives the objects; the other stays empty.
                    Collection<? extends ICompElement> willBein = Collections.emptyList();
                    Collection<? extends ICompElement> willBeOut = Collections.emptyList();
                    
                    if (val)
                        willBein = objs;
                    else
                        willBeOut = objs;
                    
                    MerlinData md = MerlinApp.getApp().getData();
                    Visibility.setVisibility(md, willBein, willBeOut, true);
                }
                
            }, chk);
        }
    }
    
    /**
     *  BoolPropConnection
     */
    
    public static class BoolPropConnection extends APropConnection<guiMultiStateCheckBox>
    {
        /**
         * Listens to item events, so every check state change commits while the connection is
         * live.
         */
        public BoolPropConnection(IObjectProp<ICompElement, Boolean> prop, guiMultiStateCheckBox ctl)
        {
            super(prop, ctl);
            
            ctl.addItemListener(this);
        }

        @Override
        public void setProp(Object propObj, Collection<? extends ICompElement> objs, guiMultiStateCheckBox ctl)
        {
            @SuppressWarnings("unchecked")
            IObjectProp<ICompElement, Boolean> prop = (IObjectProp<ICompElement, Boolean>) propObj;
            
            // State 2 is the mixed state initFromProp sets for differing values; leaving it
            // untouched writes nothing, so a mixed selection is not forced to one value.
            if (ctl.getState() == 2) 
                return;
            
            Boolean val = ctl.isSelected() ? Boolean.TRUE : Boolean.FALSE;
            
            apply(prop, objs, val);
        }
        
        /**
         * Hook for the actual write; addFlowrate overrides it to refresh the flowrate combo after
         * the override flag changes.
         */
        public void apply(IObjectProp<ICompElement, Boolean> prop, Collection<? extends ICompElement> objs, Boolean val)
        {
            setPropRecursive(Intl.intl("Set Property"), prop, objs, val);
        }
        
        @SuppressWarnings("unchecked")
        @Override
        public void initFromProp(Object propObj, Collection<? extends ICompElement> objs, guiMultiStateCheckBox ctl)
        {
            IObjectProp<ICompElement, Boolean> prop = (IObjectProp<ICompElement, Boolean>) propObj;
            Object val = prop.get(MerlinApp.getApp().getData(), objs);
            
            // A uniform Boolean gives a two-state box with that value. Anything else, such as a
            // mixed or unsupported marker, switches to mode 1, sets state 2 and notifies the item
            // listeners by hand.
            if (val instanceof Boolean)
            {
                ctl.setMode(0);
                if ((Boolean)val)
                    ctl.setSelected(true);
                else
                    ctl.setSelected(false);
            }
            else
            {
                ctl.setMode(1);
                ctl.setState(2);
                
                // fire off an event presenting the indeterminate state to any listeners.
                ItemEvent e = new ItemEvent(ctl.getModel(), 2000, ctl.getModel(), 2);
                    
                // The connection is among these listeners, but its commit finds the lock held by
                // the running refresh and returns, so the mixed state is not written back.
                ItemListener[] listeners = ctl.getItemListeners();
                for (ItemListener l: listeners)
                    l.itemStateChanged(e);
            }
            
            ctl.setModified(false);
        }
    }
    
    /**
     * NamePropConnection
     */
    
    public static class NamePropConnection extends TextPropConnection
    {
        /**
         * Renames through RenameAction instead of a plain property write.
         */
        public NamePropConnection(guiTextField ctl)
        {
            super(NamedMerlinObj.NAME, ctl);
        }
        
        /**
         * Receives the text already read from the field and hands the rename to RenameAction.
         */
        protected void setProp(MerlinData data, Object propObj, Collection<ICompElement> objs, String propVal)
        {
            RenameAction.rename(data, objs, propVal);
        }
        
        @SuppressWarnings("unchecked")
        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> data, Object propVal)
        {
            // Bridges the generic write to the rename overload; the value must be a String.
            setProp(MerlinApp.getApp().getData(), prop, (Collection<ICompElement>) data, (String) propVal);
        }
    }
    
    /**
     * TextPropConnection a specialised connection that matches controls wtih textual properties.  Defaults to
     * setting the property value on the set of objects which match the list selection
     */

    public static class TextPropConnection extends APropConnection<guiTextField>
    {
        /**
         * Commits on focus loss, on Enter through the base binding, and on action events.
         */
        public TextPropConnection(Object prop, guiTextField ctl)
        {
            super(prop, ctl);
            
            ctl.addFocusListener(this);
            ctl.addKeyListener(this);
        }

        @Override
        public void initFromProp(Object propObj, Collection<? extends ICompElement> data, guiTextField ctl)
        {
            // A value that is not a String, such as a mixed marker, shows an empty field.
            Object val = Composite.getProperty(propObj, data);
            
            if (val instanceof String)
            {
                ctl.setValue((String)val);
                // Caret moved to the start so long names show their beginning.
                ctl.setCaretPosition(0);
            }
            else
            {
                ctl.setText("");
            }
            
            ctl.setModified(false);
        }
        
        @Override
        public void setProp(Object propObj, Collection<? extends ICompElement> data, guiTextField ctl)
        {
            // Empty text is never written, so clearing a field leaves names unchanged; the text
            // must also be modified and pass validation.
            if (!ctl.getText().isEmpty() && ctl.isModified() && ctl.validateData(false, true))
            {
                final MerlinData md = MerlinApp.getApp().getData();
                assert md != null;
                
                setProp(propObj, data, ctl.getValue());
                ctl.setModified(false);
            }
            
            // Text is selected after every attempt so the next typing replaces it.
            ctl.selectAll();
        }

        /**
         * Records a restore entry for the property before setting it, so the whole change is
         * undone as one step.
         */
        public void setProp(Object prop, Collection<? extends ICompElement> data, Object propVal)
        {
            final MerlinData md = MerlinApp.getApp().getData();
            
            Undo.begin(Intl.intl("Set Property"));
            Undo.insertUndoEntry_propRestore(md, data, prop);
            Composite.setProperty(prop, propVal, data);
            Undo.end(md);
        }
    }
    
    /**
     * NumberPropConn a specialised connection that allows getting/setting values
     * using a guiValueField control.
     */

    public static class NumberPropConn<NT> extends APropConnection<guiValueField<NT>>
    {
        /**
         * Runtime type used to accept or reject the value read from the data.
         */
        private final Class<NT> d_type;
        
        public NumberPropConn(IObjectProp<ICompElement, NT> prop, guiValueField<NT> ctl, Class<NT> clazz)
        {
            super(prop, ctl);
            
            d_type = clazz;
            
            // Empty is allowed so a mixed selection can show a blank field without failing
            // validation.
            ctl.setEmptyAllowed(true);
            ctl.addFocusListener(this);
            ctl.addKeyListener(this);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void initFromProp(Object propObj, Collection<? extends ICompElement> data, guiValueField<NT> ctl)
        {
            IObjectProp<ICompElement, NT> prop = (IObjectProp<ICompElement, NT>) propObj;
            Object val = prop.get(MerlinApp.getApp().getData(), data);
            
            initFromVal(val, ctl);
        }
        
        /**
         * A value of the expected type is shown; anything else, including mixed markers and null,
         * clears the field. Overridden by SlopeAngleConn to convert values first.
         */
        public void initFromVal(Object val, guiValueField<NT> ctl)
        {
            if (d_type.isInstance(val))
                ctl.setValue(d_type.cast(val));
            else
                ctl.setValue(null);
                
            ctl.setModified(false);
        }
        
        @SuppressWarnings("unchecked")
        @Override
        public void setProp(Object propObj, Collection<? extends ICompElement> objs, guiValueField<NT> ctl)
        {
        	// A valid non-empty value is written and then re-read, so the field shows what the
        	// data actually stored; a valid empty field writes nothing.
        	if (ctl.validateData(false, true))
            {
                if (ctl.getValue() != null)
                {
                	IObjectProp<ICompElement, NT> prop = (IObjectProp<ICompElement, NT>) propObj;
                    apply(prop, objs, (NT) ctl.getValue());
                    
                    initFromProp(propObj, objs, ctl);
                }
            }
        	else
            {
                ((guiValueField) ctl).setValue(ctl.getValue());
            }
            // Selects the text so the next entry replaces it.
            ctl.selectAll();
        }

        protected void apply(IObjectProp<ICompElement, NT> prop, Collection<? extends ICompElement> objs, NT val)
        {
            setPropRecursive(Intl.intl("Set Property"), prop, objs, val);
        }
    }
    
    public static class IntPropConn extends NumberPropConn<Integer>
    {
        @SuppressWarnings("unchecked")
        public IntPropConn(IObjectProp<ICompElement, Integer> prop, guiIntField ctl)
        {
            // Adapts the integer field to the generic base, with Integer as the runtime type
            // check.
            super(prop, (guiValueField) ctl, Integer.class);
        }
    }
    
    public static class DoublePropConn extends NumberPropConn<Double>
    {
        @SuppressWarnings("unchecked")
        public DoublePropConn(IObjectProp<ICompElement, Double> prop, guiDoubleField ctl)
        {
            // Adapts the double field to the generic base, with Double as the runtime type check.
            super(prop, (guiValueField) ctl, Double.class);
        }
    }
    
    public static class UDPropConnection extends NumberPropConn<UnitDouble>
    {
        @SuppressWarnings("unchecked")
        public UDPropConnection(IObjectProp<ICompElement, UnitDouble> prop, guiUnitDoubleField ctl)
        {
            // Adapts the unit field to the generic base, with UnitDouble as the runtime type
            // check.
            super(prop, (guiValueField) ctl, UnitDouble.class);
        }
    }
    
    /**
     * Presents a property stored as a plain Double as a UnitDouble in a fixed storage unit.
     * Non-Double values such as mixed markers pass through unchanged. Writing converts to the
     * storage unit, so with metres an entry of 90 cm is stored as 0.9.
     */
    private static class DToUDProp<ObjT> implements IObjectProp<ObjT, UnitDouble>
    {
        private final Unit d_storageUnit;
        private final IObjectProp<ObjT, Double> d_dProp;
        
        public DToUDProp(Unit storage, IObjectProp<ObjT, Double> dProp)
        {
            d_storageUnit = storage;
            d_dProp = dProp;
        }
        
        @Override
        public Object get(MerlinData data, Collection<? extends ObjT> objs)
        {
            Object val = d_dProp.get(data, objs);
            
            if ((val instanceof Double))
                return new UnitDouble((Double)val, d_storageUnit);
            else
                return val;
        }
        
        @Override
        public void set(MerlinData data, Collection<? extends ObjT> objs, UnitDouble val)
        {
            d_dProp.set(data, objs, Double.valueOf(val.getValue(d_storageUnit)));
        }
    }
    
    /**
     * Material accessor for imported geometry, which stores an array of materials per object.
     * Reads and writes first reduce the objects to those that define the property locally, and
     * writing one material also rebuilds the texture coordinates the new material needs.
     */
    private static class MaterialProp extends DefProp<ICompElement, IMaterial> 
    {
        private static final IUVPrim DEFUV_PRIM = new PlanarCoordMapper(new Point3d(0, 0, 0));
        private static final IUVObj DEFUV_OBJ = new UVUniform(DEFUV_PRIM);
        
        public MaterialProp() 
        {
            super(ImportedGeom.PROP_MATERIAL);
        }
        
        @Override
        public Object get(MerlinData data, Collection<? extends ICompElement> objs)
        {
            return super.get(data, CompElementActions.flattenToLocallyDefined(getProp(), objs));
        }
        
        /**
         * An array holding more than one material that MerlinUtil.isUniform accepts is reduced to
         * its first entry, so it counts as one material.
         */
        private IMaterial[] getMats(MerlinData data, Object prop, ICompElement obj)
        {
            IMaterial[] mats = (IMaterial[]) obj.getProperty(prop);
            
            if (mats.length > 1 && MerlinUtil.isUniform(mats)) {
                mats = new IMaterial[] { mats[0] };
            }
            
            return mats;
        }
        
        @Override
        protected Object get(MerlinData data, Object prop, ICompElement obj)
        {
            // No materials reads as null, one as that material and several different ones as
            // NON_UNIFORM.
            IMaterial[] mats = getMats(data, prop, obj);
            
            if (mats.length == 0) {
                return null;
                
            } else if (mats.length == 1) {
                return mats[0];
                
            } else {
                return ICompElement.NON_UNIFORM;
            }
        }
        
        @Override
        public void set(MerlinData data, Collection<? extends ICompElement> objs, IMaterial val)
        {
            super.set(data, CompElementActions.flattenToLocallyDefined(getProp(), objs), val);
        }
        
        /**
         * Setting the material already stored alone is a no-op. Otherwise the UV data is replaced
         * first: empty when the material has no diffuse texture, the default planar mapping when
         * the object had one material, or rebuilt per slot when it had several. The single-element
         * array is written last.
         */
        @Override
        protected void set(MerlinData data, Object prop, ICompElement obj, IMaterial mat)
        {
            IMaterial[] mats = getMats(data, prop, obj);

            if (mats.length == 1 && mats[0] == mat) {
                return;
            }

            if (!needsTexCoords(mat)) {
                obj.setProperty(ImportedGeom.PROP_UV, UVEmpty.OBJ);
                
            } else if (mats.length == 1) {
                obj.setProperty(ImportedGeom.PROP_UV, DEFUV_OBJ);
                
            } else {
                // One UV prim is read per material slot, in order; slots already using the new
                // material keep their prim and the others get the default. For example, materials
                // A, B, A set to A keep prims 0 and 2 and default prim 1.
                IUVPrimIterator uviter = ((IUVObj)obj.getProperty(ImportedGeom.PROP_UV)).iterator(0);
                
                UVBuilder b = new UVBuilder();
                for (int i = 0; i < mats.length; ++i) {
                    IUVPrim prim = (IUVPrim) uviter.next();
                    
                    if (mats[i] == mat) {
                        b.add(prim);
                    } else {
                        b.add(DEFUV_PRIM);
                    }
                }

                obj.setProperty(ImportedGeom.PROP_UV, b.finish());
            }
            
            obj.setProperty(prop, new IMaterial[] { mat });
        }
        
        /**
         * Texture coordinates are needed only for a non-null material with a diffuse texture.
         */
        private static boolean needsTexCoords(IMaterial mat)
        {
            return mat != null && mat.getAttributes().getTexture(MatChannel.DIFFUSE) != null;
        }
        
        @Override
        protected void saveState(MerlinData data, Object prop, Collection<? extends ICompElement> objs, IMaterial mat)
        {
            // Restore entries for the display properties and the UV data are recorded before set
            // runs.
            Undo.insertUndoEntry_propRestore(data, objs, ImportedGeom.PROP_DISPLAY_PROPS);
            Undo.insertUndoEntry_propRestore(data, objs, ImportedGeom.PROP_UV);
        }
    }
    
    /**
     * Opacity shown in percent: empty allowed, range 0 to 100 inclusive, five columns.
     */
    private static class OpacityConn extends UDPropConnection
    {
        public OpacityConn(guiUnitDoubleField field)
        {
            super(new OpacityUDProp(), field);
            field.setEmptyAllowed(true);
            field.setValueRange(UnitDoubleVR.between(0,100,NonSI.PERCENT,true,true));
            field.setColumns(5);
        }

        /**
         * Converts between stored opacity fractions and percent. A stored 0.25 reads as 25 %, and
         * entering 40 % stores a new Opacity of 0.4f; non-opacity values such as mixed markers
         * pass through.
         */
        private static class OpacityUDProp implements IObjectProp<ICompElement, UnitDouble>
        {
            private final IObjectProp<ICompElement, IOpacity> d_opacity = new DefProp<>(MerlinData.OPACITY);
            
            @Override
            public Object get(MerlinData data, Collection<? extends ICompElement> objs)
            {
                Object val = d_opacity.get(data, objs);
                if (!(val instanceof IOpacity))
                    return val;
                else
                {
                    Double fraction = (double) ((IOpacity)val).getValue();
                    
                    return new UnitDouble(fraction*100, NonSI.PERCENT);
                }
            }

            @Override
            public void set(MerlinData data, Collection<? extends ICompElement> objs, UnitDouble val)
            {
                float fraction = (float)(val.getValue(NonSI.PERCENT)*.01);
                
                Opacity opacity = new Opacity(fraction);
                
                d_opacity.set(data, objs, opacity);
            }
        }
    }
    
    /**
     * Boolean view of whether an object carries its own colour: null reads false, a Color reads
     * true and other markers pass through. Writing true stores white, replacing any colour already
     * set, and writing false clears it to null.
     */
    private static class ColorDefProp extends DefProp<ICompElement, Boolean>
    {
        public ColorDefProp() { super(MerlinData.COLOR); }

        @Override
        protected Object get(MerlinData data, Object prop, ICompElement obj)
        {
            Object val = obj.getProperty(prop);
            if (val == null)
                return false;
            
            if ((val instanceof Color))
                return true;
            else
                return val;
        }

        @Override
        protected void set(MerlinData data, Object prop, ICompElement obj, Boolean newVal)
        {
            obj.setProperty(prop, getNewColor(data, prop, obj, newVal));
        }
        
        private Color getNewColor(MerlinData data, Object prop, ICompElement obj, Boolean newVal)
        {
            if (!newVal)
                return null;
            else 
                return Color.WHITE;
        }
    }
    
    /**
     * Colour button connection that commits whenever the button notifies its observers.
     */
    private static class ColorConn extends APropConnection<ColorButton> implements Observer
    {
        public ColorConn(ColorButton ctl)
        {
            super(new DefProp<>(MerlinData.COLOR), ctl);
            
            ctl.addObserver(this);
        }

        @Override
        public void update(Observable o, Object arg)
        {
            onControlChanged();
        }

        @SuppressWarnings("unchecked")
        @Override
        public void initFromProp(Object propObj, Collection<? extends ICompElement> data, ColorButton ctl)
        {
            IObjectProp<ICompElement, Color> prop = (IObjectProp<ICompElement, Color>) propObj;
            Object val = prop.get(MerlinApp.getApp().getData(), data);
            
            // No colour reads as white, a uniform colour is shown as is, and anything else, such
            // as a mixed marker, passes null to the button.
            if (val == null)
                ctl.setColor(Color.WHITE);
            else if ((val instanceof Color))
                ctl.setColor((Color)val);
            else
                ctl.setColor(null);
            
            ctl.setModified(false);
        }
        
        @Override
        public void setProp(Object propObj, Collection<? extends ICompElement> objs, ColorButton ctl)
        {
            @SuppressWarnings("unchecked")
            IObjectProp<ICompElement, Color> prop = (IObjectProp<ICompElement, Color>) propObj;
            
            Color col = ctl.getColor();
            // A null colour from the button writes nothing.
            if (col != null)
                setPropRecursive(Intl.intl("Set Color"), prop, objs, col);
        }
    }
    
    /**
     * Treats a checkbox and colour button as one Modifiable control; the checkbox is optional and
     * is skipped when null.
     */
    private static class ColorComp extends JPanel implements Modifiable
    {
        public final guiMultiStateCheckBox checkBox;
        public final ColorButton           btn;
        
        public ColorComp(guiMultiStateCheckBox checkBox, ColorButton btn)
        {
            this.checkBox = checkBox;
            this.btn = btn;
        }
        
        @Override
        public boolean isModified()
        {
            return (checkBox != null && checkBox.isModified()) || btn.isModified();
        }
        
        @Override
        public void setModified(boolean modified)
        {
            if (checkBox != null)
                checkBox.setModified(modified);
            btn.setModified(modified);
        }
    }
    
    /**
     * Connection for the material button of the general rows; every notification from the button
     * commits through MaterialProp.
     */
    private static class MaterialConn extends APropConnection<MaterialBtn> implements IObserver
    {
        public MaterialConn(MaterialBtn ctl)
        {
            super(new MaterialProp(), ctl);
            
            ctl.addObserver(this, true);
        }
        
        public void update(IObservable o, Object arg)
        {
            MaterialConn.this.onControlChanged();
        }

        @SuppressWarnings("unchecked")
        @Override
        public void setProp(Object propObj, Collection<? extends ICompElement> objs, MaterialBtn ctl)
        {
            IMaterial mat = ctl.getMaterial();
            setPropRecursive(Intl.intl("Set Material"), (IObjectProp<ICompElement, IMaterial>) propObj, objs, mat);
        }
        
        @SuppressWarnings("unchecked")
        @Override
        public void initFromProp(Object propObj, Collection<? extends ICompElement> data, MaterialBtn ctl)
        {
            IObjectProp<ICompElement, IMaterial> prop = (IObjectProp<ICompElement, IMaterial>) propObj;
            Object val = prop.get(MerlinApp.getApp().getData(), data);
            
            // A single material or null is shown directly; any other value, such as NON_UNIFORM,
            // puts the button into its multiple state.
            if (val instanceof Material || val == null)
                ctl.setMaterial((Material)val);
            else
                ctl.setMultiple();
            
            ctl.setModified(false);
        }
    }
    
    /**
     * Material connection for blockages; unlike MaterialConn a mixed value shows no material, and
     * a null choice is never written, so a texture cannot be cleared from here.
     */
    private static class BlockageMaterialConn extends APropConnection<MaterialBtn> implements IObserver
    {
        public BlockageMaterialConn(IObjectProp<ICompElement, Material> prop, MaterialBtn ctl)
        {
            super(prop, ctl);
            
            ctl.addObserver(this, false);
        }
        
        public void update(IObservable o, Object arg)
        {
            BlockageMaterialConn.this.onControlChanged();
        }

        @SuppressWarnings("unchecked")
        @Override
        public void initFromProp(Object propObj, Collection<? extends ICompElement> data, MaterialBtn ctl)
        {
            IObjectProp<ICompElement, Material> prop = (IObjectProp<ICompElement, Material>) propObj;
            Object val = prop.get(MerlinApp.getApp().getData(), data);
            
            if (val instanceof Material || val == null)
                ctl.setMaterial((Material)val);
            else
                ctl.setMaterial(null);
            
            ctl.setModified(false);
        }
        
        @SuppressWarnings("unchecked")
        @Override
        public void setProp(Object propObj, Collection<? extends ICompElement> objs, MaterialBtn ctl)
        {
            final Material mat = ctl.getMaterial();
            
            if (mat != null)
                setPropRecursive(Intl.intl("Set Texture"), (IObjectProp<ICompElement, Material>) propObj, objs, mat);
        }
    }
    
//------------------------------
// Variant Properties
//------------------------------
    private static class VariantProp<ValType> extends APropConnection<HTMLBtn> 
    {
        /**
         * Label used in the dialog title and Undo step name, formatted into the localized Edit %s
         * pattern.
         */
        private final String               d_propDesc;
        private final IVariantEditor<ValType> d_varEditor;
        
        /**
         * Value last read from the data or accepted from the dialog; null when the selection holds
         * different or unsupported values.
         */
        private IVariant<ValType> d_currVal;
        /**
         * Replaces the control's modification flag, since the button itself holds no value; set
         * when a dialog edit is accepted and cleared after each read.
         */
        private boolean           d_modified;
        
        public VariantProp(final String propDesc, final IObjectProp<ICompElement, IVariant<ValType>> prop, HTMLBtn ctl, IVariantEditor<ValType> editor)
        {
            super(prop, ctl);
            
            d_varEditor = editor;
            d_propDesc = propDesc;
            
            d_modified = false;
            
            ctl.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    VariantProp.this.edit(prop);
                }});
        }

        /**
         * Opens a modal editor loaded with the current value. When the dialog returns 1, is
         * modified and yields a non-null value that theUtil.equal treats as different, the value
         * is stored, committed and re-read; otherwise nothing changes.
         */
        private void edit(Object propObj)
        {
            guiPanel pnl = d_varEditor.getEditorPanel(UnitSystem.getType(1, true));
            d_varEditor.load(pnl, d_currVal);
            
            JFrame parent = null;
            if (Application.getApp() != null)
                parent = Application.getApp().getActiveFrame();
            
            String desc = String.format(Intl.intl("Edit %s"), d_propDesc);
            
            guiDialog dlg = new guiDialog(parent, desc, 9);
            
            guiPanel dlgPane = dlg.getDialogPane();
            dlgPane.setLayout(new BorderLayout());
            dlgPane.add(pnl,BorderLayout.CENTER);
            
            if (dlg.doModal() == 1)
            {
                if (dlg.isModified())
                {
                	IVariant<ValType> val = d_varEditor.save(pnl);
                    if (val != null && !theUtil.equal(d_currVal, val))
                    {
                    	d_modified = true;
                    	d_currVal = val;
                        
                        onControlChanged();
                        initFromProp();
                    }
                }
            }
        }
        
        @Override
        protected boolean isModified(HTMLBtn comp)
        {
            return d_modified;
        }
        
        @Override
        protected void setModified(HTMLBtn comp, boolean modified)
        {
        	d_modified = modified;
        }
        
        @SuppressWarnings("unchecked")
        @Override
        public void setProp(Object propObj, Collection<? extends ICompElement> objs, HTMLBtn ctl)
        {
            IObjectProp<ICompElement, IVariant<ValType>> prop = (IObjectProp<ICompElement, IVariant<ValType>>)propObj;
            setPropRecursive(String.format(Intl.intl("Edit %s"), d_propDesc), prop, objs, d_currVal);
        }
        
        @SuppressWarnings("unchecked")
        @Override
        public void initFromProp(Object propObj, Collection<? extends ICompElement> data, HTMLBtn ctl)
        {
            IObjectProp<ICompElement, IVariant<ValType>> prop = (IObjectProp<ICompElement, IVariant<ValType>>) propObj;
            Object val = prop.get(MerlinApp.getApp().getData(), data);
            
            // Any non-variant value, such as a mixed marker, clears the current value and shows
            // varies, with the angle brackets written as HTML entities.
            d_currVal = (val instanceof IVariant) ? (IVariant<ValType>)val : null;
            if (d_currVal != null)
                ctl.setText(d_varEditor.describe(d_currVal));
            else
                ctl.setText("&lt;"+Intl.intl("varies")+"&gt;");
            setModified(ctl, false);
        }
    }
    
    /**
     * Exposes only the type of the stored speed modifier. Writing the type already stored keeps
     * the existing modifier and its value; another type replaces it with that type's default
     * value. Writing expects the object to already hold a modifier.
     */
    private static class SpeedModifierTypeProp extends DefProp<ICompElement, SpeedModifier.Type>
    {
        public SpeedModifierTypeProp()
        {
            super(IEgressOccupiable.SPEED_MODIFIER);
        }
        
        @Override
        protected Object get(MerlinData data, Object prop, ICompElement obj)
        {
            Object val = obj.getProperty(prop);
            
            if (val instanceof SpeedModifier)
                return ((SpeedModifier)val).type;
            else
                return null;
        }

        @Override
        protected void set(MerlinData data, Object prop, ICompElement obj, SpeedModifier.Type newVal)
        {
            obj.setProperty(prop, getNewSpeedModifier(data, prop, obj, newVal));
        }
        
        private SpeedModifier getNewSpeedModifier(MerlinData data, Object prop, ICompElement obj, SpeedModifier.Type newVal)
        {
            SpeedModifier mod = (SpeedModifier)obj.getProperty(prop);

            if (mod.type == newVal)
                return mod;
            else
                return new SpeedModifier(newVal, SpeedModifier.newValForType(newVal));
        }
    }
    
    /**
     * Exposes the value of the modifier only when its type matches d_type; an object holding the
     * other type reads as null, which the matching button shows as varies. Writing replaces the
     * modifier with d_type and the new value.
     */
    private static class SpeedModifierValProp extends DefProp<ICompElement, IVariant<UnitDouble>>
    {
        private final SpeedModifier.Type d_type;
        
        public SpeedModifierValProp(SpeedModifier.Type type)
        {
            super(IEgressOccupiable.SPEED_MODIFIER);
            d_type = type;
        }
        
        @Override
        protected Object get(MerlinData data, Object prop, ICompElement obj)
        {
            Object val = obj.getProperty(prop);
            
            if (!(val instanceof SpeedModifier))
            {
                return null;
            }
            else
            {
                SpeedModifier mod = (SpeedModifier) val;
                
                return mod.type == d_type ? mod.value : null;
            }
        }

        @Override
        protected void set(MerlinData data, Object prop, ICompElement obj, IVariant<UnitDouble> newVal)
        {
            obj.setProperty(prop, new SpeedModifier(d_type, newVal));
        }
    }
    
    /**
     * Reads the flowrate override, or, when none is stored, the default computed by DoorUtil from
     * the simulation parameters and the door width. Values that are not flowrates pass through.
     */
    private static class FlowrateProp extends DefProp<ICompElement, IEgressFlowrate>
    {
        public FlowrateProp()
        {
            super(IEgressConnector.FLOWRATE);
        }
        
        @Override
        protected Object get(MerlinData data, Object prop, ICompElement obj)
        {
            Object val = obj.getProperty(prop);
            
            if (val != null && !(val instanceof IEgressFlowrate))
                return val;
            
            IEgressFlowrate flowrate = (IEgressFlowrate) val;
            if (flowrate == null)
            {
                // No override: use the default flowrate for the door width.
                assert data != null;
                return DoorUtil.getFlowrate(data.simParams, getDoorWidth(obj));
            }
            
            return flowrate;
        }
    }
    
    /**
     * Boolean view of whether a door stores its own flowrate. Writing false removes the override;
     * writing true keeps an existing one or derives one from the door width.
     */
    private static class FlowrateOverrideProp extends DefProp<ICompElement, Boolean>
    {
        public FlowrateOverrideProp()
        {
            super(IEgressConnector.FLOWRATE);
        }
        
        @Override
        protected Object get(MerlinData data, Object prop, ICompElement obj)
        {
            Object val = obj.getProperty(prop);
            if (val == null)
                return false;
            
            if (val instanceof IEgressFlowrate)
                return true;
            else
                return val;
        }
        
        @Override
        protected void set(MerlinData data, Object prop, ICompElement obj, Boolean newVal)
        {
            obj.setProperty(prop, getNewFlowrate(data, prop, obj, newVal));
        }
        
        private IEgressFlowrate getNewFlowrate(MerlinData data, Object prop, ICompElement obj, Boolean newVal)
        {
            if (!newVal)
                return null;
            
            IEgressFlowrate current = (IEgressFlowrate) obj.getProperty(prop);
            if (current != null)
                return current;
            
            UnitDouble width = getDoorWidth(obj);
            IEgressFlowrate flowrate = DoorUtil.getFlowrate(data.simParams, width);
            // A from-density default cannot serve as a fixed limit, so a Limited flowrate is
            // computed instead from SIUS.newud(1.32, 12), the door boundary layer and the width.
            if (flowrate instanceof IEgressFlowrate.FromDensity)
            {
                UnitDouble specFlow = SIUS.newud(1.32, 12);
                return new IEgressFlowrate.Limited(DoorUtil.getFlowrate(specFlow, data.simParams.doorBoundaryLayer, width));
            }
            
            return flowrate;
        }
    }
    
    /**
     * Edits one entry of a camera's pan, tilt or zoom spec: index 0 is the minimum, 1 the maximum
     * and 2 the maximum speed, each wrapped in the given storage unit. Non-cameras read as
     * NOT_SUPPORTED and are skipped on write.
     */
    private static class CameraRangeProp extends DefProp<ICompElement, UnitDouble>
    {
        private final int  d_ix;
        private final Unit d_storeUnit;
        
        public CameraRangeProp(IPropertySet.Prop<Camera.PTZSpec> prop, Unit storeUnit, int ix) 
        {
            super(prop);
            
            d_storeUnit = storeUnit;
            d_ix = ix;
        }
        
        /**
         * Array order fixes the meaning of d_ix, and newSpec must read the entries back in the
         * same order.
         */
        private static double[] asList(Camera.PTZSpec range)
        {
            return new double[] { range.rangeMin, range.rangeMax, range.maxSpeed };
        }
        
        private static Camera.PTZSpec newSpec(double[] arr) 
        {
            return new Camera.PTZSpec(arr[0], arr[1], arr[2]);
        }

        @Override
        protected Object get(MerlinData data, Object prop, ICompElement obj)
        {
            if (!(obj instanceof Camera))
                return ICompElement.NOT_SUPPORTED;
            
            @SuppressWarnings("unchecked")
            IPropertySet.Prop<Camera.PTZSpec> lim = (IPropertySet.Prop<Camera.PTZSpec>) prop;
            
            Camera cam = (Camera) obj;
            Camera.PTZSpec range = cam.get(lim);
            
            return new UnitDouble(asList(range)[d_ix], d_storeUnit);
        }

        @Override
        protected void set(MerlinData data, Object prop, ICompElement obj, UnitDouble val)
        {
            if (!(obj instanceof Camera))
                return;

            @SuppressWarnings("unchecked")
            IPropertySet.Prop<Camera.PTZSpec> lim = (IPropertySet.Prop<Camera.PTZSpec>) prop;
            
            Camera cam = (Camera) obj;
            Camera.PTZSpec range = cam.get(lim);

            double[] arr = asList(range);
            // Only the edited entry changes; for example, entering 90 degrees for the pan maximum
            // with radians as storage unit stores about 1.5708. The spec is written only when the
            // result differs.
            arr[d_ix] = val.getValue(d_storeUnit);
            Camera.PTZSpec newRange = newSpec(arr);

            if (range.equals(newRange))
                return;
            
            cam.set(lim, newRange);
        }
    }
    
    /**
     * Edits one component of a stored Vector3d: index 0 is x, 1 is y and any other value z.
     * Writing copies the vector, changes one component and stores the copy only if it differs; it
     * expects a vector to be present.
     */
    private static class VectorProp extends DefProp<ICompElement, Double>
    {
        private final int d_ix;
        
        public VectorProp(Object prop, int ix)
        {
            super(prop);
            d_ix = ix;
        }
        
        @Override
        protected Object get(MerlinData data, Object prop, ICompElement obj)
        {
            Object val = obj.getProperty(prop);
            
            if (val instanceof Vector3d)
            {
                Vector3d vec = (Vector3d) val;
                switch (d_ix)
                {
                case 0: return vec.x;
                case 1: return vec.y;
                default: return vec.z;
                }
            }
            
            return val;
        }
        
        @Override
        protected void set(MerlinData data, Object prop, ICompElement obj, Double newVal)
        {
            Vector3d oldVec = (Vector3d) obj.getProperty(prop);
            Vector3d newVec = new Vector3d(oldVec);
            
            switch (d_ix)
            {
            case 0: newVec.x = newVal; break;
            case 1: newVec.y = newVal; break;
            default: newVec.z = newVal; break;
            }
            
            if (!newVec.equals(oldVec))
                obj.setProperty(prop, newVec);
        }
    }
    
//------------------------------
// Sections
//------------------------------
    // FloorSort
    private static class FloorSortPnl extends EditorPanel
    {
        /**
         * Options are global to the data, not per object, so this panel edits
         * data.floorSortOptions regardless of the bound selection.
         */
        private final MerlinData d_md;
        private final guiMultiStateCheckBox d_autoCreateFloorsCB;
        private final guiUnitDoubleField d_autoFloorDistFld;
        private final guiMultiStateCheckBox d_autoSortCompsCB;

        public FloorSortPnl(MerlinData md)
        {
            super();
            d_md = md;
            
            d_autoCreateFloorsCB = new guiMultiStateCheckBox(Intl.intl("Automatically create floors"));
            guiUtil.setLongTooltip(d_autoCreateFloorsCB, Intl.intl("Automatically create new floors when adding/modifying egress\n"
                    + "components if they are outside the <b>Floor height</b> of the previous floor."));
            
            guiLabel autoFloorDistLbl = new guiLabel(Intl.intl("Floor height:"));
            autoFloorDistLbl.setToolTipText(Intl.intl("The minimum distance between floors to automatically create a new floor."));
            d_autoFloorDistFld = new MerlinUDF(0, DoubleVR.above(0, false));
            
            d_autoSortCompsCB = new guiMultiStateCheckBox(Intl.intl("Auto sort egress components"));
            guiUtil.setLongTooltip(d_autoSortCompsCB, Intl.intl("Automatically sort new and modified egress components (rooms, doors, etc.)\n"
                    + "into appropriate floors."));

            // Matches the distance field's height to the checkbox height minus 2 so the rows line
            // up.
            d_autoFloorDistFld.setPreferredSize(new Dimension(d_autoFloorDistFld.getPreferredSize().width,
                    d_autoCreateFloorsCB.getPreferredSize().height-2));
            
            // Auto-sorting governs floor creation and the distance field, and floor creation
            // governs the distance field, through LinkStatus.link2.
            LinkStatus.link2(d_autoCreateFloorsCB, autoFloorDistLbl, d_autoFloorDistFld);
            LinkStatus.link2(d_autoSortCompsCB, d_autoCreateFloorsCB, autoFloorDistLbl, d_autoFloorDistFld);
            
            addConnection(new BoolConn(FloorSort.AUTO_SELECT_FLOOR, d_autoSortCompsCB));
            addConnection(new UDConn(FloorSort.MIN_AUTO_FLOOR_DIST, d_autoFloorDistFld));
            addConnection(new BoolConn(FloorSort.AUTO_CREATE_FLOOR, d_autoCreateFloorsCB));
            
            guiLabel headerLbl = new guiLabel(Intl.intl("Floor Creation/Sorting"));
            headerLbl.setFont(headerLbl.getFont().deriveFont(Font.BOLD));
            
            GridBagHelper gbh = new GridBagHelper(this);
            gbh.d_rowSpace = 1;
            
            gbh.addRow(headerLbl, 2);
            gbh.indent();
            gbh.addRow(d_autoSortCompsCB, GridBagHelper.REMAINING);
            gbh.addRow(d_autoCreateFloorsCB, GridBagHelper.REMAINING);
            gbh.indent();
            gbh.addRow(autoFloorDistLbl, d_autoFloorDistFld);
            gbh.finalizeRows();
        }

        @Override
        public void update(Events events)
        {
            // Refreshes only when floor-sort options changed.
            if (!events.isAffected(FloorSort.class))
                return;
            
            super.update(events);
        }
        
        /**
         * Bound to an empty selection, so isDataEmpty is forced false to let commits and refreshes
         * run.
         */
        private class BoolConn extends BoolPropConnection
        {
            public BoolConn(final FloorSort.Prop<Boolean> prop, guiMultiStateCheckBox chk)
            {
                super(new FloorProp<Boolean>(prop), chk);
            }
            
            @Override
            protected boolean isDataEmpty()
            {
                return false;
            }
        }
        
        private class UDConn extends UDPropConnection
        {
            public UDConn(final FloorSort.Prop<UnitDouble> prop, guiUnitDoubleField field)
            {
                super(new FloorProp<UnitDouble>(prop), field);
            }
            
            @Override
            protected boolean isDataEmpty()
            {
                return false;
            }
        }
        
        /**
         * Ignores the objects and reads or writes the given floor-sort option; each write records
         * a restore of the whole options object inside its own Undo step.
         */
        private static class FloorProp<ValT> implements IObjectProp<ICompElement, ValT>
        {
            private final FloorSort.Prop<ValT> d_floorProp;
            
            public FloorProp(final FloorSort.Prop<ValT> prop)
            {
                d_floorProp = prop;
            }
            
            @Override
            public Object get(MerlinData data, Collection<? extends ICompElement> objs)
            {
                return data.floorSortOptions.get(d_floorProp);
            }

            @Override
            public void set(MerlinData data, Collection<? extends ICompElement> objs, ValT val)
            {
                Undo.begin(Intl.intl("Set Property"));

                Undo.insertUndoEntry_restore(data, data.floorSortOptions);
                data.floorSortOptions.set(d_floorProp, val);
                
                Undo.end(data);
            }
        }
    }
    
    // New component group
    private static class NewCompGroupPnl extends EditorPanel
    {
        /**
         * Group chooser for new egress components: it lists the active floor and its groups, and
         * choosing one changes the floor's working group through the combo model.
         */
        private final MerlinData   d_md;
        private final NodeComboBox d_nodeCB;
        private final guiLabel     d_nodeLbl;
        
        public NewCompGroupPnl(MerlinData md)
        {
            d_md = md;
            
            EgressNodeComboModel model = new EgressNodeComboModel(md);
            d_nodeCB = new NodeComboBox<>(model);
            
            // A narrow combo is widened or narrowed to a fixed 120 pixels: a preferred width of
            // 250 becomes 120, while 350 is kept.
            Dimension prefSize = d_nodeCB.getPreferredSize();
            if (prefSize.width < 300)
            {
                prefSize.width = 120;
                d_nodeCB.setPreferredSize(prefSize);
            }
            adjustHeight(d_nodeCB);
            
            d_nodeLbl = new guiLabel(Intl.intl("Group:"));
            
            guiLabel headerLbl = new guiLabel(Intl.intl("New Egress Components"));
            headerLbl.setFont(headerLbl.getFont().deriveFont(Font.BOLD));
            
            GridBagHelper gbh = new GridBagHelper(this, false);
            gbh.d_rowSpace = 1;
            gbh.addRow(headerLbl, GridBagHelper.REMAINING);
            gbh.addIdentRow(d_nodeLbl, d_nodeCB);
            gbh.finalizeRows();
        }
        
        // The group can only be chosen manually if auto sorting is off.
        private void updateEnabledStatus()
        {
            // Manual group choice is possible only while automatic floor selection is off.
            boolean enable = !d_md.floorSortOptions.get(FloorSort.AUTO_SELECT_FLOOR).booleanValue();
            d_nodeLbl.setEnabled(enable);
            d_nodeCB.setEnabled(enable);
        }
        
        @Override
        public void bind(Collection<ICompElement> objs)
        {
            super.bind(objs);
            
            updateEnabledStatus();
        }
        
        @Override
        public void update(Events events)
        {
            // Reacts only to floor-sort changes; the combo model observes data events itself.
            if (events.isAffected(FloorSort.class))
                updateEnabledStatus();
        }
    }
    
    /**
     * Combo model listing an add-new item, a separator and then the groups of the active floor.
     * Choosing a group changes the floor's working group in an Undo step, and choosing add-new
     * creates a group instead of selecting anything.
     */
    private static class EgressNodeComboModel extends NodeComboModel<GeomComposite>
    {
        private static final String NEW_GROUP_ITEM = Intl.intl("<Add New...>");
        
        private final MerlinData       d_data;
        private final ListDataListener d_listener;
        
        public EgressNodeComboModel(MerlinData data)
        {
            super(data, GeomComposite.class, new EgressNodeComboModel.RootFinder());
            
            d_data = data;
            
            // Every contents change is read as a user choice and becomes a working-group change
            // for the active floor, run under the data's write lock with Undo.
            d_listener = new ListDataListener() {
                @Override
                public void contentsChanged(final ListDataEvent e)
                {
                    AMerlinOp op = new AMerlinOp() {
                        @Override
                        public void run(MerlinApp app, MerlinData md)
                        {
                            md.beginWrite();
                            try {
                                Undo.begin(Intl.intl("Change Working Group"));
                                NodeComboModel src = (NodeComboModel) e.getSource();
                                SetWorkingGroup.setWorkingGroup(md, md.activeFloor(), (GeomComposite) src.getSelectedNode());
                                Undo.end(md);
                            }
                            finally {
                                md.endWrite();
                            }
                        }
                    };
                    
                    UIHook.run(UIHook.getComponent(e), "SelectionEditorPane.EgressNodeComboModel.ListDataListener.contentsChanged", op, UIHook.RETAIN_MODELESS_OPS | UIHook.SKIP_PROP_COMMIT);
                }
                
                @Override
                public void intervalAdded(ListDataEvent e)
                {}
                
                @Override
                public void intervalRemoved(ListDataEvent e)
                {}
            };
            
            data.getEvents().addObserver(this);
        }
        
        /**
         * The add-new item and the separator always lead, so group indices in the model are offset
         * by two.
         */
        @Override
        protected Collection<?> getObjects()
        {
            Collection<?> objs = super.getObjects();
            
            List<Object> items = new ArrayList<Object>(objs.size() + 2);
            items.add(NEW_GROUP_ITEM);
            items.add(new JSeparator(JSeparator.HORIZONTAL));
            items.addAll(objs);
            
            return items;
        }
        
        /**
         * The add-new item is compared by identity and creates a group on the active floor through
         * UIHook without changing the model's selection; every other item is selected normally.
         */
        @Override
        public void setSelectedItem(Object item)
        {
            if (item == NEW_GROUP_ITEM)
            {
                UIHook.run(null, "SelectionEditorPanel.EgressNodeComboModel.setSelectedItem", new AMerlinOp() {
                    @Override
                    public void run(MerlinApp app, MerlinData data)
                    {
                        Floor active = data.floors.getActive();
                        NewGroup.addNewGroup(MerlinApp.getApp(), data, Arrays.asList(active), active);
                    }
                }, UIHook.RETAIN_MODELESS_OPS | UIHook.SKIP_PROP_COMMIT);
            }
            else
            {
                super.setSelectedItem(item);
            }
        }
        
        /**
         * The listener is detached while the model refreshes and reselects, so list events raised
         * here do not start a working-group change; it is attached again at the end.
         */
        @SuppressWarnings("unchecked")
        @Override
        public void update(Events events)
        {
            removeListDataListener(d_listener);
            
            super.update(events);
            
            boolean groupChanged = false;
            // An active-floor change or a working-group change on any floor makes the model select
            // the active floor's working group.
            for (EventChannel ch: (Set<EventChannel>) (Set) events.getAffectedChannels(FloorComposite.class))
            {
                if (ch.hasChangedObjs(FloorComposite.ACTIVE_FLOOR_CHANGED))
                {
                    groupChanged = true;
                    break;
                }
            }
            
            for (EventChannel ch: (Set<EventChannel>) (Set) events.getAffectedChannels(Floor.class))
            {
                if (ch.hasChangedObjs(Floor.WORKING_GROUP_CHANGED))
                {
                    groupChanged = true;
                    break;
                }
            }
            
            if (groupChanged)
                setSelectedNode(d_data.activeFloor().getWorkingGeomGroup());
            
            addListDataListener(d_listener);
        }
        
        /**
         * Only the active floor is a root, it is listed itself, and no group is filtered out.
         */
        private static class RootFinder implements NodeComboModel.RootFinder<GeomComposite>
        {
            @Override
            public Collection<? extends GeomComposite> getRoots(MerlinData data)
            {
                return Arrays.asList(data.activeFloor());
            }
            
            @Override
            public boolean includeRoot()
            {
                return true;
            }
            
            @Override
            public Predicate<? super GeomComposite> getFilter(MerlinData data)
            {
                return Predicates.alwaysTrue();
            }
        }
    }
    
    // ComboPropConn
    
    public static class ComboPropConn<T> extends APropConnection<guiComboBox<T>>
    {
        /**
         * Name of the Undo step recorded for each write.
         */
        private final String d_actionName;
        
        public ComboPropConn(IObjectProp<ICompElement, T> prop, guiComboBox<T> ctl)
        {
        	this(Intl.intl("Set Property"), prop, ctl);
        }
        
        public ComboPropConn(String name, IObjectProp<ICompElement, T> prop, guiComboBox<T> ctl)
        {
            super(prop, ctl);
            
            d_actionName = name;
            
            // Commits follow item selections; when the combo is a MerlinComboBox its own update
            // lock is shared so its internal changes block commits.
            ctl.addItemListener(this);
            
            if (ctl instanceof MerlinComboBox)
            	setUpdateLock(((MerlinComboBox)ctl).getUpdateLock());
        }
        
        @Override
        public void itemStateChanged(final ItemEvent e) { 
            // Only SELECTED events count, so the DESELECTED half of a change does not commit
            // twice; while locked nothing is scheduled, and otherwise the commit runs after the
            // current event finishes.
            if (e.getStateChange() == ItemEvent.SELECTED)
            {
                if (isLocked())
                    return;
            	
                SwingUtilities.invokeLater(new Runnable() { public void run() {
                            onControlChanged();
            }});
            }
        }
        
        @SuppressWarnings("unchecked")
        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiComboBox<T> ctl)
        {
            // Listeners are removed while the selection is set and restored afterwards, so reading
            // from the data fires no item events.
            IListenerStripper strip = guiUtil.stripListeners(ctl);
            
        	IObjectProp<ICompElement, T> propObj = (IObjectProp<ICompElement, T>) prop;
            Object val = propObj.get(MerlinApp.getApp().getData(), objs);
            
            // Mixed and unsupported values select nothing.
            if (val != ICompElement.NON_UNIFORM && val != ICompElement.NOT_SUPPORTED)
            	ctl.setSelectedItem((T)val);
            else
            	ctl.setSelectedItem(null);
            
            ctl.setModified(false);
            
            strip.restore();
        }
        
		@SuppressWarnings("unchecked")
		@Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, guiComboBox<T> ctl)
        {
        	// A non-editable combo with no selection writes nothing; editable combos go on with
        	// whatever item is selected.
        	if (!ctl.isEditable() && ctl.getSelectedIndex() < 0)
                return;
        	
        	IObjectProp<ICompElement, T> propObj = (IObjectProp<ICompElement, T>) prop;
            setPropRecursive(d_actionName, propObj, objs, (T)ctl.getSelectedItem());
            
            // Re-reads after writing so the combo shows what the data stored.
            initFromProp(prop, objs, ctl);
        }
    }
    
//------------------------------
// Elevator Panels
//------------------------------
    private static class ElevatorPnl extends EditorPanel
    {
    	/**
    	 * Base for elevator sections: connections are bound to the elevators found in the
    	 * selection, including those inside groups, not to the selection itself.
    	 */
    	public ElevatorPnl()
    	{
    		super();
    	}
    	
    	@Override
    	public void bind(Collection<ICompElement> objs)
    	{
    		super.bind((Collection) getElevators(objs));
    	}
    }
    
    /**
     * Nominal load, open delay and close delay of the bound elevators, each as a unit field.
     */
    private static class ElevatorDataPnl extends ElevatorPnl
    {
    	public ElevatorDataPnl()
    	{
    	    super();
    	    
    	    MerlinUDF loadFld = new MerlinUDF(9);
            loadFld.setToolTipText(Intl.intl("The approximate number of people in a full load."));
    	    addConnection(new UDPropConnection(new DefProp<>(Elevator.PROP_NOMINAL_LOAD), loadFld));
    	    
    	    MerlinUDF openFld = new MerlinUDF(1);
            openFld.setToolTipText(Intl.intl("The minimum time an elevator door stays open on a pickup floor."));
            addConnection(new UDPropConnection(new DefProp<>(Elevator.PROP_OPEN_DELAY), openFld));
            
            MerlinUDF closeFld = new MerlinUDF(1);
            closeFld.setToolTipText(Intl.intl("The door closing delay after the last occupant goes through on a pickup floor."));
            addConnection(new UDPropConnection(new DefProp<>(Elevator.PROP_CLOSE_DELAY), closeFld));
            
            GridBagHelper gbh = new GridBagHelper(this);
            gbh.d_rowSpace = 1;
            gbh.addRow(Intl.intl("Nominal Load:"), loadFld);
            gbh.addRow(Intl.intl("Open Delay:"), openFld);
            gbh.addRow(Intl.intl("Close Delay:"), closeFld);
    	}
    }

    private static class ElevatorLevelPnl extends ElevatorPnl
    {
    	/**
    	 * Elevators of the current binding, used by the level-data dialog; reset to an empty set
    	 * on release.
    	 */
    	private Set<Elevator> d_objs;
    	
    	public ElevatorLevelPnl()
    	{
    		super();
    		
    		BasicFloorComboBox floorCB = new BasicFloorComboBox(MerlinApp.getApp().getData());
    		addConnection(new ElevatorDischargeConn(new DefProp<>(Elevator.PROP_DISCHARGE_FLOOR), floorCB));
    		
    		HTMLBtn editBtn = new HTMLBtn(Intl.intl("Edit"));
    		editBtn.addActionListener(new LevelActionListener());
    		
    		// Ordered by elevation, top floor first.
    		MerlinData data = MerlinApp.getApp().getData();
    		// Floor priority chooser over the data's floors; the sorter compares working Z in
    		// reverse.
    		PriorityChooser<Floor> floorChooser = new PriorityChooser<Floor>(data, Intl.intl("Floor Priority"), Intl.intl("top-down"), data.floors, Floor.class, null);
    		floorChooser.setSorter(new Comparator<Floor>() { public int compare(Floor o1, Floor o2) {
    			return o2.getWorkingZ().compareTo(o1.getWorkingZ());
    		}});
    		addConnection(new ElevatorPriorityConn(Elevator.PROP_FLOOR_PRIORITY, floorChooser));

    		GridBagHelper gbh = new GridBagHelper(this);
    		gbh.d_rowSpace = 1;
    		gbh.addRow(Intl.intl("Discharge Floor:"), floorCB);
    		gbh.addRow(Intl.intl("Floor Priority:"), floorChooser);
    		gbh.addRow(Intl.intl("Level Data:"), editBtn);
    	}
    	
    	@Override
    	public void bind(Collection<ICompElement> objs)
    	{
    		d_objs = getElevators(objs);
    		super.bind(objs);
    	}
    	
    	@Override
    	public void release()
    	{
    		d_objs = Collections.emptySet();
    		super.release();
    	}
    	
    	/**
    	 * Builds one level map for the dialog from all bound elevators. The example elevator is
    	 * the first one, or null when there are several. For each floor the first level data seen
    	 * is kept and replaced by null once another elevator disagrees; floors missing from some
    	 * elevators keep the value of those that have them.
    	 */
    	private class LevelActionListener implements ActionListener
    	{
    		@Override
    		public void actionPerformed(ActionEvent e)
    		{
    			MerlinData data = MerlinApp.getApp().getData();
    			
    			Map<Floor, Elevator.LevelData> union = new IdentityHashMap<Floor, Elevator.LevelData>();
    			
    			Elevator example = null;
    			int mode = 0;
    			for (Elevator e2: d_objs)
    			{
    				if (mode == 0)
    				{
    					example = e2;
    					mode = 1;
    				}
    				else if (mode == 1)
    				{
    					example = null; // indeterminate
    				}
    				
    				Map<Floor, Elevator.LevelData> levelMap = e2.getLevelData();
    				for (Map.Entry<Floor, Elevator.LevelData> entry: levelMap.entrySet())
    				{
    					Floor floor = entry.getKey();
    					Elevator.LevelData ld = entry.getValue();
    					if (!union.containsKey(floor))
    					{
    						union.put(floor, ld);
    					}
    					else
    					{
    						Elevator.LevelData otherLD = union.get(floor);
    						if (otherLD != null && !otherLD.equals(ld))
    							union.put(floor, null);
    					}
    				}
    			}
    			
    			ElevatorLevelDlg dlg = new ElevatorLevelDlg(MerlinApp.getApp().getActiveFrame(), union, example);
    			if (dlg.doModal() == 1)
    			{
    				// The same edited map is given to every bound elevator in one Undo step, with
    				// data updates paused during the change.
    				data.pauseUpdates();
    				Undo.begin(Intl.intl("Edit Elevator Levels"));
    				Undo.insertUndoEntry_propRestore(data, d_objs, Elevator.PROP_LEVEL_DATA);
    				
    				Map<Floor, Elevator.LevelData> editMap = dlg.getLevelData();
    				for (Elevator elev: d_objs)
    				{
    					elev.setLevelData(editMap);
    				}
    				
    				Undo.end(data);
    				data.resumeUpdates();
    			}
    		}
    	}
    	
    	/**
    	 * Connects the floor priority chooser; every notification from the chooser commits.
    	 */
    	private static class ElevatorPriorityConn extends APropConnection<PriorityChooser<Floor>> 
    	{
    	    public ElevatorPriorityConn(Object propObj, PriorityChooser<Floor> ctl)
    	    {
    	        super(propObj, ctl);
    	        getControl().getComm().addObserver(new Observer() {
    	            @Override
    	            public void update(Observable o, Object arg) {
    	                onControlChanged();
    	            }
    	        });
    	    }

    	    @SuppressWarnings("unchecked")
    	    @Override
    	    public void initFromProp(Object prop, Collection<? extends ICompElement> objs, PriorityChooser<Floor> ctl)
    	    {
    	        // Set floor filter to floors this elevator can service.
    	        final Set<Floor> availFloors;
    	        // Servable floors are read from the bound objects; a value that is not a Set, such
    	        // as a mixed marker, gives an empty filter that hides every floor.
    	        Object floorsObj = Composite.getProperty(Elevator.PROP_SERVABLE_FLOORS, getObjs());
    	        if (floorsObj instanceof Set)
    	            availFloors = (Set<Floor>)floorsObj;
    	        else
    	            availFloors = Collections.emptySet();
    	        
    	        ctl.setFilter(new Predicate<Floor>() { public boolean test(Floor x) {
    	            return availFloors.contains(x);
    	        }});
    	        
    	        Object prio = Composite.getProperty(prop, objs);
    	        // A priority that is not a List shows none.
    	        ctl.setPriority((prio instanceof List) ? (List<Floor>)prio : null);
    	        
    	        ctl.setModified(false);
    	    }

    	    @Override
    	    public void setProp(Object prop, Collection<? extends ICompElement> objs, PriorityChooser<Floor> ctl)
    	    {
    	        // The list is cut before the last place where a floor is lower than the next one.
    	        // For example, working Z values 6, 0, 3, 1 give n = 2 and keep the first two
    	        // floors; no such step gives an empty list; a step at the last position keeps the
    	        // whole list.
    	        List<Floor> fullPriority = ctl.getPriority();
    	        
    	        if (fullPriority == null)
    	            return;
    	        
    	        // Lop-off ignored floors.
    	        int n = 0;
    	        for (int i = 0; i < fullPriority.size()-1; ++i)
    	        {
    	            Floor fA = fullPriority.get(i);
    	            Floor fB = fullPriority.get(i+1);
    	            if (fA.getWorkingZ().compareTo(fB.getWorkingZ()) < 0)
    	                n = i+1;
    	        }
    	        
    	        List<Floor> actPriority = fullPriority;
    	        if (n == 0)
    	            actPriority = Collections.emptyList();
    	        else if (n < fullPriority.size()-1)
    	            actPriority = fullPriority.subList(0, n);
    	        
    	        setProp(prop, objs, actPriority);

    	        initFromProp(prop, objs, ctl);
    	    }
    	    
    	    /**
    	     * Writes the priority list with a restore entry inside one Undo step.
    	     */
    	    public void setProp(Object prop, Collection<? extends ICompElement> objs, Object _val)
    	    {
    	        @SuppressWarnings("unchecked")
    	        List<Floor> val = (List<Floor>) _val;

    	        MerlinData data = MerlinApp.getApp().getData();
    	        
    	        Undo.begin(Intl.intl("Edit Floor Priority"));
    	        Undo.insertUndoEntry_propRestore(data, objs, prop);
    	        Composite.setProperty(prop, val, objs);
    	        Undo.end(data);
    	    }
    	}
    	
    	/**
    	 * Discharge-floor combo that offers only floors every bound elevator can serve, and can
    	 * redistribute floor timing after a change.
    	 */
    	private static class ElevatorDischargeConn extends ComboPropConn<Floor>
    	{
    		public ElevatorDischargeConn(IObjectProp<ICompElement, Floor> prop, guiComboBox<Floor> ctl)
    		{
    			super(prop, ctl);
    		}
    		
    		@Override
    		public void initFromProp(Object propObj, Collection<? extends ICompElement> objs, guiComboBox<Floor> ctl) 
    		{
    			// Intersection of the servable floors: the first elevator's floors are copied and
    			// each further elevator's floors are retained.
    			Set<Floor> availFloors = null;
    			for (Elevator elev: SelectionEditorPanel.getElevators(objs))
    			{
    				Collection<Floor> floors = elev.getServableFloors();
    				
    				if (availFloors == null)
    					 availFloors =  new IdentityHashSet<Floor>(floors);
    				else
    					availFloors.retainAll(floors);
    			}
    			
    			final Set<Floor> fAvail = availFloors;
    			
    			// The filter is installed with listeners removed so that rebuilding the combo's
    			// items does not trigger commits; the combo must be a MerlinComboBox.
    			IListenerStripper strip = guiUtil.stripListeners(ctl);
    			
    			((MerlinComboBox)ctl).setFilter(new Predicate<Floor>() { public boolean test(Floor floor) {
    				return fAvail.contains(floor);
    			}});
    			
    			strip.restore();
    			
    			super.initFromProp(propObj, objs, ctl);
    		}

    		@Override
    		public void setProp(Object propObj, Collection<? extends ICompElement> objs, guiComboBox<Floor> ctl)
    		{
    		    // Nothing is written while no floor is selected.
    		    if (ctl.getSelectedIndex() < 0)
    		        return;
    		    
    		    MerlinData data = MerlinApp.getApp().getData();
    		    
    		    ITimingModel timeModel = null;
    		    try 
    		    {
    		        // Yes opens a timing dialog preloaded with the last timing model; No writes
    		        // the floor without retiming; Cancel, closing the question or cancelling the
    		        // timing dialog restores the combo from the data and writes nothing.
    		        int answer = JOptionPane.showConfirmDialog(MerlinApp.getApp().getActiveFrame(), 
    		                                               Intl.intl("Would you like to re-calculate the floor pickup/discharge times?"), 
    		                                               Intl.intl("Re-calculate Floor Timing?"), 
    		                                               JOptionPane.YES_NO_CANCEL_OPTION);
    		        if (answer == JOptionPane.YES_OPTION)
    		        {
    		            guiDialog dlg = new guiDialog(MerlinApp.getApp().getActiveFrame(), Intl.intl("Elevator Timing"), 9);
    		            
    		            NewElevatorDlg.TimingPnl pnl = new NewElevatorDlg.TimingPnl();
    		            dlg.getDialogPane().add(pnl);
    		            
    		            pnl.load(CreateElevator.getLastTimingModel());
    		            if (dlg.doModal() != 1) 
    		                throw new CancellationException();
    		            
    		            timeModel = pnl.save();
    		        }
    		        else if (answer != JOptionPane.NO_OPTION)
    		        {
    		            throw new CancellationException();
    		        }
    		    }
    		    catch (CancellationException e)
    		    {
    		        initFromProp(propObj, objs, ctl);
    		        return;
    		    }
    		    
    			// Set the discharge floor and optionally redistribute the floor times.
    			Undo.begin(Intl.intl("Set Discharge Floor"));
    			@SuppressWarnings("unchecked")
    			IObjectProp<ICompElement, Floor> prop = (IObjectProp<ICompElement, Floor>) propObj;
    			prop.set(data, objs, ctl.getSelectedItem());
    			

                if (timeModel != null)
                {
                    for (Elevator elev: filter(objs, Elevator.class))
                    {
                        CreateElevator.distributeFloorTimes(data, elev, timeModel);
                    }
                }
                    
    			initFromProp(propObj, objs, ctl);
    			Undo.end(data);
    		}
    	}
    }
    
//------------------------------
// ABehaviorSect
//------------------------------
    private abstract static class ABehaviorSect extends EditorPanel
    {
        /**
         * Behaviors for the bound objects: those selected directly plus the parent behavior of
         * each selected action, without duplicates.
         */
        protected Collection<Behavior> d_behaviors;
        protected Collection<IBehaviorAction> d_actions;
        
        public ABehaviorSect()
        {
            super();
        }
        
        @SuppressWarnings("unchecked")
        @Override
        public void bind(Collection<ICompElement> objs)
        {
            // Actions selected directly; this section's connections are bound to the behaviors
            // instead.
            d_actions = filter(objs, IBehaviorAction.class);
            
            Set<Behavior> behaviors = new LinkedIdentityHashSet<Behavior>(filter(objs, Behavior.class));
            for (IBehaviorAction act: filter(objs, IBehaviorAction.class))
                behaviors.add((Behavior) MerlinApp.getApp().getData().hierarchy.getParent(act));
            
            d_behaviors = behaviors;
            
            super.bind((Collection) d_behaviors);
            
            // Runs after the base binding so subclasses can rebind particular connections to
            // actions.
            updateBinding(objs);
        }
        
        protected Behavior getBehavior()
        {
            // First bound behavior, or null when none.
            return d_behaviors.isEmpty() ? null : d_behaviors.iterator().next();
        }
        
        protected IBehaviorAction getAction()
        {
            return d_actions.isEmpty() ? null : d_actions.iterator().next();
        }
        
        protected void updateBinding(Collection<ICompElement> objs)
        {}
    }
    
//------------------------------
// BehaviorSect
//------------------------------
    private static class BehaviorSect extends ABehaviorSect
    {
        /**
         * Header section: behavior name and, when actions are selected, the action name with
         * arrows to move to the neighbouring action.
         */
        private guiTextField   d_behaviorFld;
        private guiTextField   d_actionFld;
        private guiLabel       d_actionLbl;
        private JButton        d_leftBtn;
        private JButton        d_rightBtn;
        
        private NamePropConnection d_behaviorConn;
        private NamePropConnection d_actionConn;
        
        public BehaviorSect()
        {
            super();
            
            d_behaviorFld = new guiTextField();
            addConnection(d_behaviorConn = new NamePropConnection(d_behaviorFld));
            
            d_actionFld = new guiTextField();
            d_actionFld.setEditable(false);
            addConnection(d_actionConn = new NamePropConnection(d_actionFld));
            
            d_actionLbl = new guiLabel(Intl.intl("Action:"));
            
            d_leftBtn = new BasicArrowButton(BasicArrowButton.WEST);
            d_rightBtn = new BasicArrowButton(BasicArrowButton.EAST);
            
            guiPanel pnl = new guiPanel(new FlowLayout(FlowLayout.LEFT, 1, 0));
            pnl.add(d_leftBtn);
            pnl.add(d_rightBtn);
            
            d_leftBtn.addActionListener(new ChangeAction(-1));
            d_rightBtn.addActionListener(new ChangeAction(1));
            
            GridBagHelper gbh = new GridBagHelper(this);
            gbh.d_rowSpace = 1;
            gbh.addRow(Intl.intl("Behavior:"), d_behaviorFld, 2);
            gbh.addRow(d_actionLbl, d_actionFld, pnl);
        }
        
        @SuppressWarnings("unchecked")
        @Override
        protected void updateBinding(Collection<ICompElement> objs)
        {
            // The base binding gave both name connections the behaviors; here the action
            // connection is rebound to the actions.
            super.updateBinding(objs);
            
            d_actionConn.bind((Collection) d_actions);
            d_behaviorConn.bind((Collection) d_behaviors);
            
            // The behavior name can be edited only when no action is selected.
            d_behaviorFld.setEditable(d_actions.isEmpty());
            
            d_actionFld.setVisible(!d_actions.isEmpty());
            d_actionLbl.setVisible(!d_actions.isEmpty());
            
            
            // Arrows appear only for one behavior with more than one member and exactly one
            // selected action; each is enabled while a neighbour exists on its side, and an action
            // that cannot be found leaves their enablement unchanged.
            boolean showShifts = d_behaviors.size() == 1 && getBehavior().getMembers().size() > 1 && d_actions.size() == 1;
            d_leftBtn.setVisible(showShifts);
            d_rightBtn.setVisible(showShifts);
            
            if (showShifts)
            {
                int ix = getActionIndex();
                if (ix >= 0)
                {
                    d_leftBtn.setEnabled(ix > 0);
                    d_rightBtn.setEnabled(ix < getBehavior().getMembers().size()-1);
                }
            }
        }
        
        /**
         * Position of the selected action among the behavior's actions, by identity, or -1.
         */
        private int getActionIndex()
        {
            int i = 0;
            for (IBehaviorAction act: getBehavior().getMembers(IBehaviorAction.class))
            {
                if (act == getAction())
                    return i;
                
                ++i;
            }
            
            return -1;
        }
        
        /**
         * Action at the given position among the behavior's actions, or null.
         */
        private IBehaviorAction getAction(int tgtIx)
        {
            int i = 0;
            for (IBehaviorAction act: getBehavior().getMembers(IBehaviorAction.class))
            {
                if (i == tgtIx)
                    return act;
                
                ++i;
            }
            
            return null;
        }
        
        /**
         * Selects the neighbouring action; the selection change then rebuilds the sections through
         * the panel's update.
         */
        private class ChangeAction implements ActionListener
        {
            private final int direction;
            
            public ChangeAction(int direction)
            {
                this.direction = direction;
            }
            
            @Override
            public void actionPerformed(ActionEvent e)
            {
                int ix = getActionIndex();
                ix = ix + direction;
                
                // A step past either end does nothing.
                if (ix < 0 || ix >= getBehavior().getMembers().size())
                    return;
                
                IBehaviorAction act = getAction(ix);
                if (act != null)
                    MerlinApp.getApp().getData().selection.set(act);
            }
        }
    }
    
//------------------------------
// BehaviorPropSect
//------------------------------
    private static class BehaviorPropSect extends ABehaviorSect
    {
        /**
         * Exits and initial-delay curve of the selected behaviors.
         */
        public BehaviorPropSect()
        {
            super();
            
            ExitChooser exitChooser = new ExitChooser(MerlinApp.getApp().getData());
            addConnection(new SetPropConnection<>(Behavior.PROP_EXITS, exitChooser));
            
            CompactCurvePnl initDelayPnl = new CompactCurvePnl(Intl.intl("Initial Delay"), 1);
            addConnection(new CurveConn(Behavior.PROP_INI_DELAY, initDelayPnl));
            
            GridBagHelper gbh = new GridBagHelper(this);
            gbh.d_rowSpace = 1;
            
            gbh.addRow(Intl.intl("Initial Delay:"), initDelayPnl, 1.0);
            gbh.addRow(Intl.intl("Exits:"), exitChooser);
        }
        
        @Override
        protected void updateBinding(Collection<ICompElement> objs)
        {
            super.updateBinding(objs);
            
            // Enabled only when no action is among the bound objects.
            setEnabled(d_actions.isEmpty());
        }
    }
    
//------------------------------
// BehaviorActionSect
//------------------------------
    private class BehaviorActionSect extends ABehaviorSect
    {
        /**
         * Actions offered by the drop-down button; they are shared with the caller.
         */
        private final Action[] d_availActions;
        
        public BehaviorActionSect(Action... actions)
        {
            super();
            
            d_availActions = actions;
            
            DropDownButton btn = new DropDownButton(d_availActions);
            
            GridBagHelper gbh = new GridBagHelper(this);
            gbh.d_rowSpace = 1;
            gbh.addRow(btn);
        }
        
        @Override
        protected void updateBinding(Collection<ICompElement> objs)
        {
            super.updateBinding(objs);
            
            // Enabled only for one behavior with at most one action; the tooltip of each shared
            // action switches between adding and inserting after the current action.
            setEnabled(d_behaviors.size() == 1 && d_actions.size() <= 1);
            if (d_actions.isEmpty())
                for (Action act: d_availActions)
                    act.putValue(Action.SHORT_DESCRIPTION, Intl.intl("Add a new action."));
            else
                for (Action act: d_availActions)
                    act.putValue(Action.SHORT_DESCRIPTION, Intl.intl("Insert a new action immediately after the current action."));
        }
    }
    
//------------------------------
// Wait Sect
    private static class WaitSect extends EditorPanel
    {
        /**
         * Wait time of the selected Wait actions.
         */
        public WaitSect()
        {
            MerlinUDF waitFld = new MerlinUDF(1);
            addConnection(new UDPropConnection(new DefProp<>(Wait.TIME), waitFld));
            
            GridBagHelper gbh = new GridBagHelper(this);
            gbh.addRow(Intl.intl("Wait Time:"), waitFld);
        }
    }
    
//------------------------------
// GotoWaypointSect
//------------------------------
    private static class GotoWaypointSect extends EditorPanel
    {
        /**
         * Arrival radius of the selected waypoint actions.
         */
        public GotoWaypointSect()
        {
            MerlinUDF arrivalFld = new MerlinUDF(0);
            addConnection(new UDPropConnection(new DefProp<>(GotoWaypoint.PROP_ARRIVE_RADIUS), arrivalFld));
            
            GridBagHelper gbh = new GridBagHelper(this);
            gbh.addRow(Intl.intl("Arrival Radius:"), arrivalFld);
        }
    }
    
    /**
     * Elevator set of the selected GotoElevators actions.
     */
    private static class GotoElevatorsSect extends EditorPanel
    {
    	public GotoElevatorsSect()
    	{
    		ElevatorChooser elevSel = new ElevatorChooser(MerlinApp.getApp().getData());
    		addConnection(new SetPropConnection<>(GotoElevators.PROP_ELEVATORS, elevSel));
    		
            GridBagHelper gbh = new GridBagHelper(this);
            gbh.addRow(Intl.intl("Elevators:"), elevSel);
    	}
    }
    
    /**
     * Room set of the selected GotoRooms actions.
     */
    private static class GotoRoomsSect extends EditorPanel
    {
        public GotoRoomsSect()
        {
            RoomChooser roomSel = new RoomChooser(MerlinApp.getApp().getData());
            addConnection(new SetPropConnection<>(GotoRooms.PROP_ROOMS, roomSel));
            
            GridBagHelper gbh = new GridBagHelper(this);
            gbh.addRow(Intl.intl("Rooms:"), roomSel);
        }
    }
    
    /**
     * Connects a set chooser to a property holding a set of objects; every notification from the
     * chooser commits.
     */
    private static class SetPropConnection<T extends IMerlinObj> extends APropConnection<SetChooser<T>> 
    {
        public SetPropConnection(Object propObj, SetChooser<T> ctl)
        {
            super(propObj, ctl);
            ctl.getComm().addObserver(new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    onControlChanged();
                }
            });
        }

        @SuppressWarnings("unchecked")
        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, SetChooser<T> ctl)
        {
            Object propObj = Composite.getProperty(prop, objs);
            // A value that is not a Set, such as a mixed marker, passes null to the chooser.
            ctl.setObjs((propObj instanceof Set) ? (Set<T>)propObj : null);
            ctl.setModified(false);
        }
        
        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, SetChooser<T> ctl)
        {
            Set<T> val = ctl.getObjs();
            
            // A null set from the chooser writes nothing.
            if (val == null)
                return;
            
            MerlinData data = MerlinApp.getApp().getData();
            assert data != null;
            
            Undo.begin(Intl.intl("Edit Property"));
            Undo.insertUndoEntry_propRestore(data, objs, prop);
            setProp(prop, objs, val);
            Undo.end(data);
        }
        
        /**
         * Plain write without Undo; setProp above wraps it in an Undo step with a restore entry.
         */
        public void setProp(Object prop, Collection<? extends ICompElement> objs, Object _val)
        {
            @SuppressWarnings("unchecked")
            Set<T> val = (Set<T>)_val;
            Composite.setProperty(prop, val, objs);
        }
    }
    
    /**
     * Connects a curve panel; only curves that pass validation commit.
     */
    private static class CurveConn extends APropConnection<ACurvePnl>
    {
        public CurveConn(Object prop, final ACurvePnl ctl)
        {
            super(prop, ctl);
            
            ctl.addListener(new ACurvePnl.Listener() {
                @Override
                public void curveChanged()
                {
                    if (ctl.validateData(true, true))
                        CurveConn.this.onControlChanged();
                }
            });
            
            // Besides being refreshed through its section, it also observes data events directly.
            MerlinApp.getApp().getData().getEvents().addObserver(this);
        }
        
        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, ACurvePnl ctl)
        {
            Object val = Composite.getProperty(prop, objs);
            ctl.init((val instanceof ICurve) ? (ICurve) val : null);
            ctl.setModified(false);
        }
        
        public void setProp(Object prop, Collection<? extends ICompElement> objs, Object val)
        {
            // A null curve writes nothing; otherwise the write is one Undo step with a restore
            // entry.
            if (val == null)
                return;
            
            Undo.begin(Intl.intl("Edit Property"));
            Undo.insertUndoEntry_propRestore(MerlinApp.getApp().getData(), objs, prop);
            Composite.setProperty(prop, val, objs);
            Undo.end(MerlinApp.getApp().getData());
        }
        
        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, ACurvePnl ctl)
        {
            setProp(prop, objs, ctl.getCurve());
        }
    }
    
//------------------------------
// BlockageSect
//------------------------------
    private static class ActivationSect extends EditorPanel
    {
        /**
         * Open or closed state of the selected connectors.
         */
        public ActivationSect()
        {
            addDoorState(this, new GridBagHelper(this));
        }
    }
    
    /**
     * Speed factor limited to 0 through 1 inclusive, and the blocking state as a variant with
     * Blocking and Non-blocking values.
     */
    private static class BlockageSect extends EditorPanel
    {
        public BlockageSect()
        {
        	guiDoubleField speedFld = new guiDoubleField(0.0);
        	speedFld.setValueRange(DoubleVR.between(0, 1, true, true));
        	addConnection(new DoublePropConn(new DefProp<>(EgressBlockage.SPEED_FACTOR), speedFld));
        	
        	HTMLBtn stateBtn = new HTMLBtn("");
            DiscreteVarEditor stateEditor = new DiscreteVarEditor<Boolean>(Boolean.TRUE, Intl.intl("Blocking"), Boolean.FALSE, Intl.intl("Non-blocking"));
            addConnection(new VariantProp<Boolean>(Intl.intl("Blockage State"), new DefProp<>(EgressBlockage.STATE), stateBtn, stateEditor));
        	
        	guiPanel pnl = new guiPanel(new GridBagLayout());
        	
        	GridBagHelper gbh = new GridBagHelper(pnl);
            gbh.d_rowSpace = 1;
            gbh.addRow(Intl.intl("Speed Factor:"), speedFld, 1.0, 0);
            gbh.addRow(Intl.intl("State:"), stateBtn, 1.0, 0);
            
        	setLayout(new BorderLayout());
        	add(pnl, BorderLayout.CENTER);
        }
    }
    
    /**
     * Texture of the selected blockages, shown on a 64 by 64 material button.
     */
    private static class BlockageVisSect extends EditorPanel
    {
        public BlockageVisSect()
        {
            MaterialBtn btn = new MaterialBtn(true);
            btn.setPreferredSize(new Dimension(64, 64));
            addConnection(new BlockageMaterialConn(new DefProp<>(EgressBlockage.TEXTURE), btn));
            
            GridBagHelper gbh = new GridBagHelper(this);
            gbh.addRow(Intl.intl("Material:"), btn);
        }
    }
    
//------------------------------
// CorridorSect
//------------------------------
    private static class CorridorSect extends EditorPanel
    {
        /**
         * Corridor width plus buttons that edit the top and bottom doors in dialogs.
         */
        public CorridorSect()
        {
            MerlinUDF widthFld = new MerlinUDF(6);
            addConnection(new UDPropConnection(new DefProp<>(EgressCorridor.WIDTH), widthFld));
            
            CorridorDoorAction topDoorAct = new CorridorDoorAction(this, Intl.intl("Top Door Properties"), EgressCorridor.TOP_DOOR);
            HTMLBtn topDoorBtn = new HTMLBtn(Intl.intl("Edit"));
            topDoorBtn.addActionListener(topDoorAct);
            addConnection(topDoorAct);
            
            CorridorDoorAction bottomDoorAct = new CorridorDoorAction(this, Intl.intl("Bottom Door Properties"), EgressCorridor.BOTTOM_DOOR);
            HTMLBtn bottomDoorBtn = new HTMLBtn(Intl.intl("Edit"));
            bottomDoorBtn.addActionListener(bottomDoorAct);
            addConnection(bottomDoorAct);

            GridBagHelper gbh = new GridBagHelper(this);
            gbh.d_rowSpace = 1;
            gbh.addRow(Intl.intl("Width:"), widthFld);
            gbh.addRow(Intl.intl("Top Door:"), topDoorBtn, 0);
            gbh.addRow(Intl.intl("Bottom Door:"), bottomDoorBtn, 0);
        }
    }
    
    /**
     * Button handler that opens a door dialog for the bound corridors. The dialog edits copies,
     * and only an accepted dialog writes them back, through a deferred UIHook operation under the
     * write lock in one Undo step.
     */
    private static class CorridorDoorAction implements IPropConnection, ActionListener
    {
        private final Component d_parent;
        private final String    d_dlgTitle;
        private final Object    d_doorProp;
        
        private Collection<ICompElement> d_objs;
        
        public CorridorDoorAction(Component parent, String dlgTitle, Object doorProp)
        {
            d_parent = parent;
            d_dlgTitle = dlgTitle;
            d_doorProp = doorProp;
        }
        
        @Override
        public void bind(Collection<ICompElement> objs)
        {
            d_objs = objs;
        }
        
        @Override
        public void release()
        {
            d_objs = null;
        }
        
        @Override
        public void update(Events events)
        {}
        
        @Override
        public void commit()
        {}
        
        @Override
        public void actionPerformed(final ActionEvent e)
        {
            // Does nothing while unbound.
            if (d_objs == null)
                return;
            
            final CorridorDoorPnl pnl = new CorridorDoorPnl(d_doorProp);
            pnl.bind(d_objs);
            
            java.awt.Window wnd = SwingUtilities.getWindowAncestor(d_parent);
            guiDialog dlg = new guiDialog(wnd, d_dlgTitle, 9);
            
            guiPanel dlgPane = dlg.getDialogPane();
            dlgPane.setLayout(new BorderLayout());
            dlgPane.add(pnl);
            
            if (dlg.doModal() == 1)
            {
                final AMerlinOp op = new AMerlinOp() { public void run(MerlinApp app, MerlinData data) {
                    Undo.begin(Intl.intl("Edit Door"));
                    data.beginWrite();
                    try {
                        pnl.save(data, d_objs);
                    }
                    finally {
                        data.endWrite();
                        Undo.end(data);
                    }
                }};
                
                // The save runs after the current event through UIHook.
                SwingUtilities.invokeLater(new Runnable() { public void run() { final Component comp = UIHook.getComponent(e);
                    UIHook.run(comp, "SelectionEditorPane.CorridorDoorAction.actionPerformed", op, UIHook.SKIP_PROP_COMMIT);
                }});                        
            }
        }
    }
    
    
    private static class CorridorDoorPnl extends EditorPanel
    {
        /**
         * Doors taken from clones of the bound corridors, in corridor order; null when unbound.
         */
        private List<ICompElement> d_boundDoors;
        private final Object d_doorProp;
        
        public CorridorDoorPnl(Object doorProp)
        {
            d_doorProp = doorProp;
            
            guiUnitDoubleField widthFld = new MerlinUDF(6);
            // DOOR_STAIR_WIDTH is aliased to a label so that value appears as text rather than a
            // number.
            widthFld.aliasValue(EgressCorridor.DOOR_STAIR_WIDTH, Intl.intl("STAIR_WIDTH"));
            addConnection(new UDPropConnection(new DefProp<>(EgressCorridor.DoorInfo.WIDTH), widthFld));
            
            GridBagHelper gbh = new GridBagHelper(this);
            gbh.addRow(Intl.intl("Width:"), widthFld, 0, 1.0);
            
            addFlowrate(this, gbh);
            addDoorState(this, gbh);
            
            gbh.finalizeRows();
        }
        
        @Override
        public void bind(Collection<ICompElement> objs)
        {
            // Edit copies of the doors; they are written back in save().
            d_boundDoors = new ArrayList<ICompElement>();
            for (EgressCorridor corr: filter(objs, EgressCorridor.class))
            {
                corr = (EgressCorridor) corr.clone();
                
                EgressCorridor.DoorInfo door;
                if (d_doorProp == EgressCorridor.TOP_DOOR)
                    door = corr.getTopDoor();
                else
                    door = corr.getBottomDoor();
                
                d_boundDoors.add(door);
            }
            
            super.bind(d_boundDoors);
        }
        
        /**
         * Writes the copied doors back by position, so the corridors must come in the same order
         * and number as at bind time; a restore entry is recorded first.
         */
        public void save(MerlinData data, Collection<ICompElement> objs)
        {
            if (d_boundDoors == null)
                return;
            
            Collection<EgressCorridor> corrs = filter(objs, EgressCorridor.class);
            
            Undo.insertUndoEntry_propRestore(data, corrs, d_doorProp);
            
            assert (corrs.size() == d_boundDoors.size());
            
            int ix = 0;
            for (EgressCorridor corr: corrs)
                corr.setProperty(d_doorProp, d_boundDoors.get(ix++));
        }
        
        @Override
        public void release()
        {
            super.release();
            
            d_boundDoors = null;
        }
    }
    
    /**
     * One-way direction, speed modifier and a button for stair and ramp information.
     */
    private static class CorridorExtraPnl extends EditorPanel
    {
        public CorridorExtraPnl()
        {
            super();
            
            HTMLBtn additionalPropBtn = new HTMLBtn(Intl.intl("Additional Info"));
            addConnection(new ViewMoreProp(additionalPropBtn));  
            
            OnewayComboBox onewayCombo = new OnewayComboBox();
            addConnection(new ComboPropConn<EgressDoorDir>(new OnewayProp(), onewayCombo));
            
            GridBagHelper gbh = new GridBagHelper(this);
            gbh.d_rowSpace = 1;
            gbh.addRow(Intl.intl("One-way:"), onewayCombo, 0);
            
            addSpeedModifier(this, gbh);
           
            gbh.addRow(additionalPropBtn, 0);
        }
        
        /**
         * Button handler that shows bounds and room information for the bound objects in a modal
         * dialog, using new section instances each time.
         */
        private static class ViewMoreProp implements IPropConnection, ActionListener
        {
            private final Component d_parent;
            
            private Collection<ICompElement> d_objs;
            
            public ViewMoreProp(HTMLBtn ctl)
            {
                super();
                
                d_parent = ctl;
                
                ctl.addActionListener(this);
            }
            
            @Override
            public void bind(Collection<ICompElement> objs)
            {
                d_objs = objs;
            }
            
            @Override
            public void release()
            {
                d_objs = null;
            }

            @Override
            public void commit()
            {}

            @Override
            public void update(Events events)
            {}

            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The bounds section built here shows the current selection's bounds, since its
                // updater reads the selection rather than its bound objects.
                BoundsSect boundsSect = new BoundsSect();
                RoomInfoSect roomSect = new RoomInfoSect();
                
                guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(d_parent), 
                        Intl.intl("Stair and Ramp Information"), 16);
                
                guiPanel pnl = dlg.getDialogPane();
                
                GridBagHelper gbh = new GridBagHelper(pnl);
                gbh.addFilledRow(new TitleSeparator(Intl.intl("Bounds")));
                gbh.indent();
                gbh.addFilledRow(boundsSect);
                gbh.unindent();
                gbh.addFilledRow(new TitleSeparator(Intl.intl("Occupancy")));
                gbh.indent();
                gbh.addFilledRow(roomSect);
                
                gbh.finalizeRows();

                boundsSect.bind(d_objs);
                roomSect.bind(d_objs);
                
                dlg.doModal();
            }
        }
        
        
    }
    
    /**
     * Travel-direction accessor that, when a direction of ALL is written, also resets CONSTANT
     * speed modifiers of the affected corridors to SpeedModifier.DEFAULT with a restore entry.
     */
    private static class OnewayProp extends DefProp<ICompElement, EgressDoorDir>
    {
        public OnewayProp()
        {
            super(IEgressConnector.TRAVEL_DIR);
        }
        
        @SuppressWarnings("unchecked")
        @Override
        public void set(MerlinData data, Collection<? extends ICompElement> objs, EgressDoorDir val)
        {
            super.set(data, objs, val);
            
            // Two-way corridors can't keep a constant speed modifier.
            if (val == EgressDoorDir.ALL)
            {
                Collection<? extends ICompElement> elems = MerlinUtil.flatten(objs, EgressCorridor.class);
                List<EgressCorridor> varModCorrs = new ArrayList<EgressCorridor>();
                for (EgressCorridor corr: (Collection<EgressCorridor>)elems)
                {
                    if (corr.getSpeedModifier().type == SpeedModifier.Type.CONSTANT)
                        varModCorrs.add(corr);
                }
                
                if (!varModCorrs.isEmpty())
                {
                    SpeedModifier newMod = SpeedModifier.DEFAULT;

                    Undo.insertUndoEntry_propRestore(data, varModCorrs, IEgressOccupiable.SPEED_MODIFIER);
                    Composite.setProperty(IEgressOccupiable.SPEED_MODIFIER, newMod, varModCorrs);
                }
            }
        }
    }
    
    /**
     * Direction choices with axis labels: EAST +X, WEST -X, NORTH +Y, SOUTH -Y; ALL shows as
     * disabled and null as blank.
     */
    private static class OnewayComboBox extends guiComboBox<EgressDoorDir>
    {
        public OnewayComboBox()
        {
            super(EgressDoorDir.ALL, EgressDoorDir.EAST, EgressDoorDir.WEST, EgressDoorDir.NORTH, EgressDoorDir.SOUTH);
            
            setRenderer(new DefaultListCellRenderer() { 
                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
                {
                    Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                    String text = "";
                    
                    if (value != null)
                    {
                        EgressDoorDir dir = (EgressDoorDir)value;
                        switch(dir)
                        {
                        case EAST: text = Intl.intl("+X"); break;
                        case WEST: text = Intl.intl("-X"); break;
                        case NORTH: text = Intl.intl("+Y"); break;
                        case SOUTH: text = Intl.intl("-Y"); break;
                        default: text = Intl.intl("<disabled>");
                        }
                    }
                    
                    setText(text);
                    return comp;
                }
            });
        }
    }
    
//------------------------------
// StairSect
//------------------------------
    private static class StairSect extends EditorPanel
    {
        /**
         * Riser and tread of stairs; the length field is read-only.
         */
        public StairSect()
        {
            super();
            
            MerlinUDF riserFld = new MerlinUDF(6);
            addConnection(new UDPropConnection(new DefProp<>(EgressStair.TREAD_RISE), riserFld));
           
            MerlinUDF treadFld = new MerlinUDF(6);
            addConnection(new UDPropConnection(new DefProp<>(EgressStair.TREAD_RUN), treadFld));
            
            MerlinUDF lengthFld = new MerlinUDF(0);
            lengthFld.setEditable(false);
            addConnection(new UDPropConnection(new DefProp<>(EgressCorridor.LENGTH), lengthFld));
            
            GridBagHelper gbh = new GridBagHelper(this);
            gbh.d_rowSpace = 1;
            gbh.addRow(Intl.intl("Riser:"), riserFld);
            gbh.addRow(Intl.intl("Tread:"), treadFld);
            gbh.addRow(Intl.intl("Length:"), lengthFld);
        }
    }
    
//------------------------------
// RampSect
//------------------------------
    private static class RampSect extends EditorPanel
    {
        /**
         * Read-only ramp slope shown both as rise over run and as an angle, plus the length.
         */
        public RampSect()
        {
            super();
            
            guiDoubleField slopeFld = new guiDoubleField();
            slopeFld.setEditable(false);
            addConnection(new DoublePropConn(new DefProp<>(EgressCorridor.SLOPE), slopeFld));
            
            guiUnitDoubleField slopeAngleFld = new MerlinUDF(7); 
            slopeAngleFld.setEditable(false);
            addConnection(new SlopeAngleConn(slopeAngleFld));
            
            MerlinUDF lengthFld = new MerlinUDF(0);
            lengthFld.setEditable(false);
            addConnection(new UDPropConnection(new DefProp<>(EgressCorridor.LENGTH), lengthFld));
            
            GridBagHelper gbh = new GridBagHelper(this);
            gbh.d_rowSpace = 1;
            gbh.addRow(Intl.intl("Incline Angle:"), slopeAngleFld);
            gbh.addRow(Intl.intl("Incline (rise/run):"), slopeFld);
            gbh.addRow(Intl.intl("Length:"), lengthFld);
        }
        
        /**
         * Angle is atan of the slope: 1 gives 0.7854 rad, 45 degrees, and 0.5 gives 0.4636 rad,
         * about 26.57 degrees. NaN passes through as NaN.
         */
        public static UnitDouble getSlopeAngle(double slope)
        {
            double radians;
            if (Double.isNaN(slope))
            {
                radians = slope; // return NaN rather than exception
                return new UnitDouble(radians, SI.RADIAN);
            }
            
            radians = Math.atan(slope);
            return new UnitDouble(radians, SI.RADIAN);
        }
        
        /**
         * Reads the same slope property but converts a Double to an angle before display; the
         * field is read-only, so it only displays.
         */
        private static class SlopeAngleConn extends UDPropConnection
        {
            public SlopeAngleConn(guiUnitDoubleField fld)
            {
                super(new DefProp<>(EgressCorridor.SLOPE), fld);
            }
            
            @Override
            public void initFromVal(Object val, guiValueField<UnitDouble> ctl)
            {
                if (val instanceof Double)
                    val = getSlopeAngle((Double)val);
                super.initFromVal(val, ctl);
            }
        }
    }
    
//------------------------------
// RoomSect
//------------------------------
    private static class RoomPropSect extends EditorPanel
    {
        public RoomPropSect()
        {
        	GridBagHelper gbh = new GridBagHelper(this);
        	addSpeedModifier(this, gbh);
        }
    }
    
    /**
     * Read-only totals of area and occupants plus the derived density, computed on a background
     * thread for each bind or update.
     */
    private static class RoomInfoSect extends EditorPanel
    {
        private guiUnitDoubleField d_fldArea;
        private guiIntField        d_fldOccs;
        private guiUnitDoubleField d_fldDens;
        
        /**
         * Identifies the newest updater; older threads compare themselves against it and stop, and
         * release sets it to null so running threads stop too.
         */
        private volatile Thread d_lastUpdaterThread = null;
        
        public RoomInfoSect()
        {
            guiLabel areaLbl = new guiLabel(Intl.intl("Area:"));
            d_fldArea = new MerlinUDF(4);
            d_fldArea.setEditable(false);
            
            guiLabel occLbl = new guiLabel(Intl.intl("Pers:"));
            d_fldOccs = new guiIntField(0);
            d_fldOccs.setEditable(false);
            
            guiLabel densLbl = new guiLabel(Intl.intl("Density:"));
            d_fldDens = new MerlinUDF(3);
            d_fldDens.setEditable(false);
            
            guiPanel pnl = new guiPanel(new GridBagLayout());
            
            GridBagUtil.add(pnl, areaLbl, 0, 0, 1, 1,  0, 6, 0, 0, 0, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(pnl, d_fldArea, 1, 0, 1, 1,  0, 12, 0, 0, 0, 0, 0, GridBagConstraints.WEST);
            
            GridBagUtil.add(pnl, occLbl, 0, 1, 1, 1,  3, 6, 0, 0, 0, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(pnl, d_fldOccs, 1, 1, 1, 1,  3, 12, 0, 0, 0, 0, 0, GridBagConstraints.WEST);
            
            GridBagUtil.add(pnl, densLbl, 0, 2, 1, 1,  3, 6, 0, 0, 0, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(pnl, d_fldDens, 1, 2, 1, 1,  3, 12, 0, 0, 0, 0, 0, GridBagConstraints.WEST);
            
            setLayout(new BorderLayout());
            add(pnl, BorderLayout.CENTER);
            
            addConnection(new Updater());
        }
        
        /**
         * Returns the sum of the property values for the given objects, or null if 
         * the computation has been superseded by a newer updater thread.
         */
        
        private UnitDouble accumulateUD(Object prop, Collection<ICompElement> objs)
        {
            // Null and unsupported values are skipped; with nothing summed the result is 0 with
            // Unit.ONE.
            UnitDouble sum = null;
            for (ICompElement obj: MerlinUtil.flattenComposites(objs))
            {
                if (d_lastUpdaterThread != Thread.currentThread())
                    return null;
                
                Object valObj = obj.getProperty(prop);
                
                if (valObj == null || valObj == ICompElement.NOT_SUPPORTED)
                    continue;

                UnitDouble val = (UnitDouble)valObj;
                
                if (val == null)
                    continue;
                
                if (sum == null)
                    sum = val;
                else
                    sum = sum.add(val);
            }
            
            if (sum == null)
            {
                sum = new UnitDouble(0, Unit.ONE);
            }
            
            return sum;
        }
        

        /**
         * Integer total of the property over flattened elements; returns 0 as soon as the thread
         * is superseded.
         */
        private int accumulateInt(Object prop, Collection<ICompElement> objs)
        {
            int sum = 0;
            for (ICompElement obj: MerlinUtil.flattenComposites(objs))
            {
                if (d_lastUpdaterThread != Thread.currentThread())
                    return 0;
                
                Object valObj = obj.getProperty(prop);
                
                if (valObj == null || valObj == ICompElement.NOT_SUPPORTED)
                    continue;

                Integer val = (Integer)valObj;
                
                if (val != null)
                    sum += val;
            }
            
            return sum;
        }
        
        private class PropUpdater implements Runnable
        {
            private final Collection<ICompElement> d_elements;
            
            public PropUpdater(Collection<ICompElement> elements)
            {
                d_elements = elements;
            }
            
            /**
             * Sums area and occupants, then checks again that it is still the newest updater
             * before posting results to the event thread.
             */
            @Override
            public void run()
            {
                final UnitDouble area = accumulateUD(IEgressOccupiable.AREA, d_elements);
                final int occs = accumulateInt(IEgressOccupiable.OCC_COUNT, d_elements);
                
                if (d_lastUpdaterThread != Thread.currentThread())
                    return;
                
                UnitSystem us = MerlinApp.getApp().getUnitSystem();
                double areaVal = area.getValue(us.getUnit(4));
                // Density is occupants divided by area in the unit system's area unit, so 50
                // people over 100 gives 0.5; zero area yields infinity, or NaN when there are also
                // no occupants.
                final UnitDouble dens = new UnitDouble(occs / areaVal, us.getUnit(3));
                
                EventQueue.invokeLater(new Runnable() { public void run() {
                    d_fldArea.setValue(area);
                    d_fldOccs.setValue(occs);
                    d_fldDens.setValue(dens);
                }});
            }
        }
        
        /**
         * Connection that starts a computation on every bind and update and has nothing to commit.
         */
        private class Updater implements IPropConnection
        {
            private Collection<ICompElement> d_objs;
            
            @Override
            public void bind(Collection<ICompElement> objs)
            {
                d_objs = objs;
                
                // Bind starts a computation at once, with null events.
                update(null);
            }
            
            @Override
            public void commit()
            {}
            
            @Override
            public void release()
            {
                d_objs = Collections.emptyList();
                d_lastUpdaterThread = null;
            }
            
            
            @Override
            public void update(Events events)
            {
                // Accumulate in a separate thread; older updaters stop once superseded.
                d_lastUpdaterThread = new Thread(new PropUpdater(d_objs));
                d_lastUpdaterThread.start();
            }
            
        }
    }
    
//------------------------------
// BoundsSect
//------------------------------
    private static class BoundsSect extends EditorPanel
    {
        /**
         * Read-only text fields for X, Y and Z bounds, refreshed through a short-lived thread that
         * hands off to the event thread.
         */
        private guiTextField d_xBoundsFld;
        private guiTextField d_yBoundsFld;
        private guiTextField d_zBoundsFld;
        
        private volatile Thread d_lastUpdaterThread = null;
        
        public BoundsSect()
        {
            setPreferredSize(new Dimension(150, 70));
            
            d_xBoundsFld = new guiTextField();
            d_yBoundsFld = new guiTextField();
            d_zBoundsFld = new guiTextField();
            d_xBoundsFld.setEditable(false);
            d_yBoundsFld.setEditable(false);
            d_zBoundsFld.setEditable(false);
            
            guiLabel xLbl = new guiLabel("X Bounds:");
            guiLabel yLbl = new guiLabel("Y Bounds:");
            guiLabel zLbl = new guiLabel("Z Bounds:");
            
            guiPanel pnl = new guiPanel(new GridBagLayout());
            
            add(pnl, xLbl, 0, 0, 0, 0, 0, 0);
            add(pnl, d_xBoundsFld, 1, 0, 0, 6, 0, 0);
            
            add(pnl, yLbl, 0, 1, 3, 0, 0, 0);
            add(pnl, d_yBoundsFld, 1, 1, 3, 6, 0, 0);
            
            add(pnl, zLbl, 0, 2, 3, 0, 0, 0);
            add(pnl, d_zBoundsFld, 1, 2, 3, 6, 0, 0);
            
            setLayout(new BorderLayout());
            add(pnl, BorderLayout.CENTER);
            
            addConnection(new Updater());
        }
        
        /**
         * Merges the bounds of every geometry source into one box and shows each axis as a min,
         * max pair in the unit system's length unit with two decimals; for example 0 to 3.048 m
         * shown in feet reads 0.00 and 10.00.
         */
        private void updateMinMax(Set<ICompElement> objs)
        {
            AABox box = new AABox();
            if (objs != null)
            {
                for (ICompElement obj: objs)
                {
                    if (obj instanceof IMerlinGeomSrc)
                        box.add(((IMerlinGeomSrc) obj).getBounds());
                }
            }
            
            BaseUnit unit = SI.METER;
            Point3d min = box.getMin();
            Point3d max = box.getMax();
            
            UnitDouble xMin = new UnitDouble(min.x, unit);
            UnitDouble xMax = new UnitDouble(max.x, unit);
            UnitDouble yMin = new UnitDouble(min.y, unit);
            UnitDouble yMax = new UnitDouble(max.y, unit);
            UnitDouble zMin = new UnitDouble(min.z, unit);
            UnitDouble zMax = new UnitDouble(max.z, unit);
            
            Unit length = MerlinApp.getApp().getUnitSystem().getLength();
            
            String xText = String.format("%1.2f %s, %1.2f %s", xMin.getValue(length), length, xMax.getValue(length), length);
            String yText = String.format("%1.2f %s, %1.2f %s", yMin.getValue(length), length, yMax.getValue(length), length);
            String zText = String.format("%1.2f %s, %1.2f %s", zMin.getValue(length), length, zMax.getValue(length), length);
            
            d_xBoundsFld.setText(xText);
            d_xBoundsFld.setCaretPosition(0);
            d_yBoundsFld.setText(yText);
            d_yBoundsFld.setCaretPosition(0);
            d_zBoundsFld.setText(zText);
            d_zBoundsFld.setCaretPosition(0);
        }
        
        private class PropUpdater implements Runnable
        {
            private final Collection<ICompElement> d_elements;
            
            public PropUpdater(Collection<ICompElement> elements)
            {
                d_elements = elements;
            }
            
            @Override
            public void run()
            {
                // A superseded thread stops before scheduling anything.
                if (d_lastUpdaterThread != Thread.currentThread())
                    return;
                
                EventQueue.invokeLater(new Runnable() { public void run() {
                    // The event-thread step uses the current selection, not d_elements.
                    Set<ICompElement> selected = MerlinApp.getApp().getData().selection.getSelected(ICompElement.class);
                    updateMinMax(selected);
                }});
            }
        }
        
        /**
         * Connection that refreshes the bounds on every bind and update.
         */
        private class Updater implements IPropConnection
        {
            private Collection<ICompElement> d_objs;
            
            @Override
            public void bind(Collection<ICompElement> objs)
            {
                d_objs = objs;
                
                update(null);
            }
            
            @Override
            public void commit()
            {}
            
            @Override
            public void release()
            {
                d_objs = Collections.emptyList();
                d_lastUpdaterThread = null;
            }
            
            @Override
            public void update(Events events)
            {
                d_lastUpdaterThread = new Thread(new PropUpdater(d_objs));
                d_lastUpdaterThread.start();
            }
        }
    }
    
//------------------------------
// DoorSect
//------------------------------
    private static class DoorSect extends EditorPanel
    {
        /**
         * Door width is stored as a plain Double in metres and edited through DToUDProp; flowrate
         * and one-way rows follow.
         */
        public DoorSect()
        {
            MerlinUDF widthFld = new MerlinUDF(6);
            DToUDProp<ICompElement> widthProp = new DToUDProp<ICompElement>(SI.METER, new DefProp<ICompElement, Double>(EgressDoor.WIDTH));
            addConnection(new UDPropConnection(widthProp, widthFld));
            
            OnewayComboBox onewayCombo = new OnewayComboBox();
            addConnection(new ComboPropConn<EgressDoorDir>(new OnewayProp(), onewayCombo));

            guiPanel pnl = new guiPanel();
            
            GridBagHelper gbh = new GridBagHelper(pnl);
            gbh.d_rowSpace = 2;
            gbh.addRow(Intl.intl("Width:"), widthFld, 0, 1.0);
            
            addFlowrate(this, gbh);
            
            gbh.addRow(Intl.intl("One-way:"), onewayCombo, 0);
            
            setLayout(new BorderLayout());
            add(pnl, BorderLayout.CENTER);
        }
    }

//------------------------------
// FloorSect
//------------------------------
    private static class FloorSect extends EditorPanel
    {
        /**
         * Working Z and the two clipping filters; CURR_FLOOR and NEXT_FLOOR are aliased so those
         * values show as text.
         */
        public FloorSect()
        {
            guiLabel workZLbl = new guiLabel(Intl.intl("Working Z:"));
            guiLabel zMinLbl = new guiLabel(Intl.intl("Z Min Filter:"));
            guiLabel zMaxLbl = new guiLabel(Intl.intl("Z Max Filter:"));

            MerlinUDF wrkZFld = new MerlinUDF(0);
            MerlinUDF zMinFld = new MerlinUDF(0);
            zMinFld.aliasValue(Floor.CURR_FLOOR, Intl.intl("CURR_FLOOR"), "");
            MerlinUDF zMaxFld = new MerlinUDF(0);
            zMaxFld.aliasValue(Floor.NEXT_FLOOR, Intl.intl("NEXT_FLOOR"), "");
            
            addConnection(new UDPropConnection(new DefProp<>(Floor.WORKING_Z), wrkZFld));
            addConnection(new UDPropConnection(new DefProp<>(Floor.ZMIN_FILTER), zMinFld));
            addConnection(new UDPropConnection(new DefProp<>(Floor.ZMAX_FILTER), zMaxFld));
            
            guiPanel pnl = new guiPanel(new GridBagLayout());

            add(pnl, workZLbl, 0, 0, 0, 12, 3, 12);
            add(pnl, wrkZFld, 1, 0, 0, 0, 3, 12);
            
            add(pnl, zMinLbl, 0, 1, 0, 12, 3, 12);
            add(pnl, zMinFld, 1, 1, 0, 0, 3, 12);

            add(pnl, zMaxLbl, 0, 2, 0, 12, 0, 12);
            add(pnl, zMaxFld, 1, 2, 0, 0, 0, 12);

            setLayout(new BorderLayout());
            add(pnl, BorderLayout.CENTER);
        }
    }
    
//------------------------------
// OccCountSect
//------------------------------
    private static class OccCountSect extends EditorPanel
    {
        /**
         * Read-only total of agents in the selected agent groups, computed on bind.
         */
        private guiIntField occCountFld;
        
        public OccCountSect(MerlinData md)
        {
            guiLabel occCountLbl = new guiLabel("Occupant Count: ");
            occCountFld = new guiIntField(0);
            occCountFld.setEditable(false);
            
            guiPanel pnl = new guiPanel(new GridBagLayout());
            
            add(pnl, occCountLbl, 0, 0, 0, 12, 3, 12);
            add(pnl, occCountFld, 0, 1, 0, 12, 3, 12);

            setLayout(new BorderLayout());
            add(pnl, BorderLayout.CENTER);
        }
        
        @Override
        public void bind(Collection<ICompElement> objs)
        {
            super.bind(objs);
            
            occCountFld.setValue(numEgressAgents(objs));
        }
        
        /**
         * Each agent counts once; every other element is treated as an agent group and counted
         * recursively. For example, a group with three agents and a subgroup of two counts five.
         */
        public int numEgressAgents(Collection<ICompElement> objs)
        {
            int count = 0;
            for (ICompElement obj: objs)
            {
                if (obj instanceof EgressAgent)
                    count++;
                else
                    count += numEgressAgents(((EgressAgentComp)obj).getMembers());
            }
            
            return count;
        }
    }
    
//------------------------------
// Camera Sections
//------------------------------
    private static class CameraControlSect extends EditorPanel
    {
        /**
         * Security flag of the selected cameras.
         */
        public CameraControlSect()
        {
            guiMultiStateCheckBox securityChk = new guiMultiStateCheckBox(Intl.intl("Security Camera"));
            securityChk.setToolTipText(Intl.intl("Treats the camera as a security camera that can be controlled during the simulation."));
            addConnection(new BoolPropConnection(new DefProp<>(Camera.PROP_SECURITY), securityChk));
            
            GridBagHelper gbh = new GridBagHelper(this);
            gbh.addRow(securityChk);
        }
    }
    
    /**
     * Pan axis components x, y and z of the orientation vector, each in its own field.
     */
    private static class CameraOrientSect extends EditorPanel
    {
        public CameraOrientSect()
        {
            int cols = 5;
            
            guiDoubleField xFld = new guiDoubleField();
            xFld.setColumns(cols);
            addConnection(new DoublePropConn(new VectorProp(Camera.PROP_PTZ_ORIENT, 0), xFld));
            
            guiDoubleField yFld = new guiDoubleField();
            yFld.setColumns(cols);
            addConnection(new DoublePropConn(new VectorProp(Camera.PROP_PTZ_ORIENT, 1), yFld));
            
            guiDoubleField zFld = new guiDoubleField();
            zFld.setColumns(cols);
            addConnection(new DoublePropConn(new VectorProp(Camera.PROP_PTZ_ORIENT, 2), zFld));
            
            GridBagHelper gbh = new GridBagHelper(this);
            gbh.d_rowSpace = 1;
            gbh.addRow(Intl.intl("Pan Axis (X):"), xFld, 0);
            gbh.addRow(Intl.intl("Pan Axis (Y):"), yFld, 0);
            gbh.addRow(Intl.intl("Pan Axis (Z):"), zFld, 0);
        }
    }
    
    /**
     * Pan, tilt and zoom limits of security cameras: range minimum, maximum and maximum speed for
     * each. Tilt is limited to -90 through 90 degrees, zoom to at least 1, and speeds from 0
     * upward.
     */
    private static class CameraLimitsSect extends EditorPanel
    {
        private Collection<? extends ICompElement> d_boundObjs = Collections.emptyList();
        
        public CameraLimitsSect()
        {
            GridBagHelper gbh = new GridBagHelper(this, false);
            gbh.d_rowSpace = 1;
            
            addPTZSpec(gbh, Intl.intl("Pan"), Camera.PROP_PAN_INFO, 7, SI.RADIAN, UnitDoubleVR.UNBOUNDED,
                    14, SI.RADIAN.divide(SI.SECOND), UnitDoubleVR.above(0.0, SI.RADIAN.divide(SI.SECOND), true));
            addPTZSpec(gbh, Intl.intl("Tilt"), Camera.PROP_TILT_INFO, 7, SI.RADIAN, UnitDoubleVR.between(-90.0, 90.0, NonSI.DEGREE_ANGLE, true, true),
                    14, SI.RADIAN.divide(SI.SECOND), UnitDoubleVR.above(0.0, SI.RADIAN.divide(SI.SECOND), true));
            addPTZSpec(gbh, Intl.intl("Zoom"), Camera.PROP_ZOOM_INFO, 10, Unit.ONE, UnitDoubleVR.above(1.0, Unit.ONE, true),
                    15, Unit.ONE.divide(SI.SECOND), UnitDoubleVR.above(0.0, Unit.ONE.divide(SI.SECOND), true));
        }
        
        /**
         * Adds one row of three fields for the spec, each backed by CameraRangeProp with its
         * index.
         */
        private void addPTZSpec(GridBagHelper gbh, String name, IPropertySet.Prop<Camera.PTZSpec> prop, 
                int rangeUnitType, Unit rangeUnit, UnitDoubleVR rangeVR, int speedUnitType, Unit speedUnit, UnitDoubleVR speedVR)
        {
            guiUnitDoubleField minFld = newField(rangeUnitType, rangeVR);
            addConnection(new UDPropConnection(new CameraRangeProp(prop, rangeUnit, 0), minFld));
            
            guiUnitDoubleField maxFld = newField(rangeUnitType, rangeVR);
            addConnection(new UDPropConnection(new CameraRangeProp(prop, rangeUnit, 1), maxFld));
            
            guiUnitDoubleField speedFld = newField(speedUnitType, speedVR);
            addConnection(new UDPropConnection(new CameraRangeProp(prop, speedUnit, 2), speedFld));
            
            gbh.addRow(getBoldLbl(name), Intl.intl("Min:"), minFld, Intl.intl("Max:"), maxFld, Intl.intl("Max Speed:"), speedFld);
        }
        
        private static guiUnitDoubleField newField(int unitType, UnitDoubleVR vr)
        {
            guiUnitDoubleField field = new MerlinUDF(unitType, vr);
            field.setColumns(7);
            return field;
        }
        
        private static guiLabel getBoldLbl(String text)
        {
            return new guiLabel("<html><b>" + text + "</b></html>");
        }
        
        @Override
        public void bind(Collection<ICompElement> objs)
        {
            // Binds only the cameras found in the selection, groups flattened.
            List<ICompElement> cams = new ArrayList<ICompElement>(MerlinUtil.flatten(objs, Camera.class));
            super.bind(cams);
            d_boundObjs = cams;
            
            updateEnabled();
        }
        
        @Override
        public void release()
        {
            super.release();
            d_boundObjs = Collections.emptyList();
        }
        
        @Override
        public void update(Events events)
        {
            super.update(events);
            updateEnabled();
        }
        
        // The limits only apply to security cameras.
        private void updateEnabled()
        {
            // Enabled when the security flag is true for all bound cameras or mixed; false or
            // unsupported disables the section.
            Object security = Composite.getProperty(Camera.PROP_SECURITY, d_boundObjs);
            setEnabled((security instanceof Boolean && (Boolean) security) || security == ICompElement.NON_UNIFORM);
        }
    }
    
    /**
     * Begin time, path generation type and a read-only total time for camera tours.
     */
    private static class CameraTourPropsSect1 extends EditorPanel
    {
        @SuppressWarnings("unchecked")
        public CameraTourPropsSect1()
        {
            MerlinUDF startFld = new MerlinUDF(1);
            addConnection(new UDPropConnection(new DefProp<>(CameraTour.TSTART), startFld));
            guiLabel startLbl = new guiLabel(Intl.intl("Begin Time:"));
            startLbl.setToolTipText(Intl.intl("The time at which the camera starts to move from the first to the second position"));
            
            guiComboBox pathCombo = new guiComboBox(CameraTour.CRSTYPE.values);
            pathCombo.setRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
                {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    
                    CatmullRomSpline.Type type = (CatmullRomSpline.Type) value;
                    setText(CameraTour.CRSTYPE.nameMapper.apply(type));
                    return this;
                }
            });
            addConnection(new ComboPropConn<>(new DefProp(CameraTour.CRSTYPE), pathCombo));
            guiLabel pathLbl = new guiLabel(Intl.intl("Path Generation:"));
            pathLbl.setToolTipText(Intl.intl("Controls the path generation when camera positions are close together"));
            
            MerlinUDF totalFld = new MerlinUDF(1);
            addConnection(new UDPropConnection(new DefProp<>(CameraTour.TOTAL_TLENGTH), totalFld));
            totalFld.setEditable(false);
            guiLabel totalLbl = new guiLabel(Intl.intl("Total Time:"));
            totalLbl.setToolTipText(Intl.intl("The total time the tour will take, including the begin time but excluding repeats"));
            
            GridBagHelper gbh = new GridBagHelper(this);
            gbh.d_rowSpace = 1;
            gbh.addRow(startLbl, startFld, 0);
            gbh.addRow(pathLbl, pathCombo, 0);
            gbh.addRow(totalLbl, totalFld, 0);
        }
    }
    
    /**
     * Loop and repeat flags plus a preview button that starts or stops a tour preview.
     */
    private static class CameraTourPropsSect2 extends EditorPanel
    {
        private final JButton d_previewBtn;
        
        public CameraTourPropsSect2()
        {
            guiMultiStateCheckBox loopChk = new guiMultiStateCheckBox(Intl.intl("Loop"));
            loopChk.setToolTipText(Intl.intl("Whether the camera moves back to the initial position after reaching the last position."));
            addConnection(new BoolPropConnection(new DefProp<>(CameraTour.LOOP), loopChk));
            
            guiMultiStateCheckBox repeatChk = new guiMultiStateCheckBox(Intl.intl("Repeat"));
            repeatChk.setToolTipText(Intl.intl("Whether the camera repeats the tour after reaching the last position."));
            addConnection(new BoolPropConnection(new DefProp<>(CameraTour.REPEAT), repeatChk));
            
            d_previewBtn = new JButton("Preview");
            
            GridBagHelper gbh = new GridBagHelper(this);
            gbh.d_rowSpace = 1;
            gbh.addRow(loopChk, 0);
            gbh.addRow(repeatChk, 0);
            gbh.addRow(d_previewBtn, 0);
        }
        
        @Override
        public void update(Events events)
        {
            super.update(events);
            
            // The button's action is rebuilt on every update to match whether a preview is
            // running.
            updatePreviewButton(MerlinApp.getApp());
        }
        
        @Override
        public void bind(Collection<ICompElement> objs)
        {
            super.bind(objs);
            
            IFilteredCollection tours = theUtil.filter(objs, CameraTour.class);
            // Preview is enabled only when exactly one tour and nothing else is bound.
            d_previewBtn.setEnabled(tours.isExclusive() && tours.size() == 1);
        }
        
        private void updatePreviewButton(MerlinApp app)
        {
            if (!StartCameraTourPreview.isStarted(app))
                d_previewBtn.setAction(new UIHook(new StartPreviewOp(), Intl.intl("Preview,-,Previews the tour in the perspective view excluding the begin time")));
            else
                d_previewBtn.setAction(new UIHook(new EndPreviewOp(), Intl.intl("Stop Preview,-,Stop previewing the tour")));
        }
        
        private class EndPreviewOp extends AMerlinOp
        {
            @Override
            public void run(MerlinApp app, MerlinData data)
            {
                StopCameraTourPreview.stopTour(app, data);
            }
        }
        
        private class StartPreviewOp extends AMerlinOp
        {
            @Override
            public void run(MerlinApp app, MerlinData data)
            {
                // Previews the first bound tour.
                IFilteredCollection tours = theUtil.filter(CameraTourPropsSect2.this.getObjects(), CameraTour.class);
                assert !tours.isEmpty();
                
                if (tours.isEmpty())
                    return;
                
                StartCameraTourPreview.startTour(app, data, (CameraTour) tours.iterator().next());
            }
        }
    }
    
    /**
     * Transition and wait times of key frames and a button that captures the current view.
     */
    private static class CameraTourKeyFrameSect extends EditorPanel
    {
        public CameraTourKeyFrameSect()
        {
            MerlinUDF reachFld = new MerlinUDF(1);
            addConnection(new UDPropConnection(new DefProp<>(CameraTourKeyFrame.TREACH), reachFld));
            guiLabel reachLbl = new guiLabel(Intl.intl("Transition Time:"));
            reachLbl.setToolTipText(Intl.intl("The time to reach this view from the previous view"));
            
            MerlinUDF waitFld = new MerlinUDF(1);
            addConnection(new UDPropConnection(new DefProp<>(CameraTourKeyFrame.TWAIT), waitFld));
            guiLabel waitLbl = new guiLabel(Intl.intl("Wait Time:"));
            waitLbl.setToolTipText(Intl.intl("The time to wait at this view before transitioning to the next"));
            
            JButton captureBtn = new JButton(CaptureCamera.CONTEXT_HOOK);
            
            GridBagHelper gbh = new GridBagHelper(this);
            gbh.d_rowSpace = 1;
            gbh.addRow(reachLbl, reachFld, 0);
            gbh.addRow(waitLbl, waitFld, 0);
            gbh.addRow(captureBtn, 0);
        }
    }
    
    /**
     * Button that adds a captured view to a tour, either at the end or after the selected key
     * frame.
     */
    private static class CameraTourAddKeyFrameSect extends EditorPanel
    {
        private Collection<ICompElement> d_objs = Collections.emptyList();
        private final JButton d_addBtn = new JButton(Intl.intl("Insert View"));
        
        public CameraTourAddKeyFrameSect()
        {
            d_addBtn.addActionListener(e -> {
                AddAction act = new AddAction();
                UIHook.run(d_addBtn, "CameraTourAddKeyFrameSect.AddAction", act, 0);
            });
            
            GridBagHelper gbh = new GridBagHelper(this);
            gbh.d_rowSpace = 1;
            gbh.addRow(d_addBtn, 0);
        }
        
        @Override
        public void bind(Collection<ICompElement> objs)
        {
            d_objs = objs;
            
            // Visible for a single tour or a single key frame; appends if the new view goes at the end.
            boolean show = false;
            boolean append = false;
            
            IFilteredCollection tours = theUtil.filter(objs, CameraTour.class);
            IFilteredCollection frames = theUtil.filter(objs, CameraTourKeyFrame.class);
            
            if (tours.isExclusive() && tours.size() == 1)
            {
                show = true;
                append = true;
            }
            else if (frames.isExclusive() && frames.size() == 1)
            {
                show = true;
                
                CameraTourKeyFrame frame = (CameraTourKeyFrame) frames.iterator().next();
                Object parent = MerlinApp.getApp().getData().hierarchy.getParent(frame);
                if (parent instanceof CameraTour)
                {
                    CameraTour tour = (CameraTour) parent;
                    // Append when the frame is the tour's last member; for example, index 3 in a
                    // tour with four members.
                    append = tour.indexOf(frame) == tour.getMembers().size() - 1;
                }
            }
            
            setVisible(show);
            
            if (show)
            {
                if (append)
                {
                    d_addBtn.setText(Intl.intl("Add View"));
                    d_addBtn.setToolTipText(Intl.intl("Appends a snapshot of the perspective view at the end of the tour path"));
                }
                else
                {
                    d_addBtn.setText(Intl.intl("Insert View"));
                    d_addBtn.setToolTipText(Intl.intl("Inserts a snapshot of the current perspective view into the tour path"));
                }
            }
            
            super.bind(objs);
        }
        
        @Override
        public void release()
        {
            d_objs = Collections.emptyList();
            super.release();
        }
        
        /**
         * Captures the view, builds a key frame and inserts it at the index getTour returns, in
         * one Undo step under the write lock.
         */
        private class AddAction extends AMerlinOp
        {
            @Override
            public void run(MerlinApp app, MerlinData data)
            {
                // The capture is obtained through data.ui before any lock is taken.
                CameraRecord camData = data.ui(() -> app.getModelView().getPredefCamera(3).capture());
                
                CameraTourKeyFrame frame = new CameraTourKeyFrame();
                frame.set(CameraTourKeyFrame.CAMDATA, camData);
                
                data.beginRead();
                Pair<CameraTour, Integer> tourIx = getTour(data);
                data.endRead();
                
                if (tourIx == null)
                    return;
                
                data.beginWrite();
                Undo.begin(Intl.intl("Add Tour View"));
                AddObject.add(data, (Composite) tourIx.v1, tourIx.v2, Collections.singleton(frame));
                Undo.end(data);
                data.endWrite();
            }
            
            /**
             * Returns the tour and the insertion index: after the selected key frame, else at the end of the selected tour.
             */
            
            private Pair<CameraTour, Integer> getTour(MerlinData data)
            {
                // A selected key frame whose tour contains it gives the index after it, for
                // example frame 2 gives 3; frames not found are skipped. Otherwise the first
                // selected tour gives its member count; with neither the result is null and
                // nothing is added.
                for (CameraTourKeyFrame frame: data.selection.getSelected(CameraTourKeyFrame.class))
                {
                    Object parent = data.hierarchy.getParent(frame);
                    if (parent instanceof CameraTour)
                    {
                        CameraTour tour = (CameraTour) parent;
                        int ix = tour.indexOf(frame);
                        if (ix == -1)
                            continue;
                        
                        return new Pair<>(tour, ix + 1);
                    }
                }
                
                Set<CameraTour> tours = data.selection.getSelected(CameraTour.class);
                if (!tours.isEmpty())
                {
                    CameraTour tour = tours.iterator().next();
                    return new Pair<>(tour, tour.getMembers().size());
                }
                
                return null;
            }
        }
    }
    
//------------------------------
}
