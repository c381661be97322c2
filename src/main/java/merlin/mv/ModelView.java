package merlin.mv;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;
import java.util.function.Predicate;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinBoolAction;
import merlin.actions.AMerlinOp;
import merlin.actions.TransformAction;
import merlin.actions.UIHook;
import merlin.actions.UnitsAction;
import merlin.actions.importgeom.Import;
import merlin.animate.AnimEvt;
import merlin.animate.IAnimView;
import merlin.animate.IAnimator;
import merlin.builders.AgentDropper;
import merlin.builders.AgentRectDropper;
import merlin.builders.CorridorBuilder;
import merlin.builders.DoorBuilder;
import merlin.builders.FloorExtractor3D;
import merlin.builders.GotoActionBuilder;
import merlin.builders.PlanarGeomBuilder;
import merlin.builders.PolyBuilder;
import merlin.builders.RampBuilder;
import merlin.builders.RectBuilder;
import merlin.builders.StairBuilder;
import merlin.builders.WaitActionBuilder;
import merlin.builders.WallSubBuilder;
import merlin.builders.WorkingPlane;
import merlin.data.DisplayFilter;
import merlin.data.IMerlinObj;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.camera.ICameraObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.APropEditPanel;
import merlin.gui.IPropEditor;
import merlin.gui.MerlinUDF;
import merlin.gui.PropPanel;
import merlin.manip.ATransformManip;
import merlin.manip.MirrorManip;
import merlin.manip.RotateManip;
import merlin.manip.TranslateManip;
import merlin.mv.Snappers.GridSnapper;
import merlin.mv.animate.MVSessionRunner;
import merlin.mv.animate.session.MVAnimEvt;
import merlin.mv.animate.session.MVAnimSession;
import merlin.mv.animate.views.TimeView;
import merlin.mv.displays.AgentDispMgr;
import merlin.mv.displays.AgentDropperDisplay;
import merlin.mv.displays.AgentRenderer;
import merlin.mv.displays.DoorBuilderDisplay;
import merlin.mv.displays.GlobalDisplayMgr;
import merlin.mv.displays.GotoBuilderDisplay;
import merlin.mv.displays.IMerlinDispMgr;
import merlin.mv.displays.IMerlinDisplay;
import merlin.mv.displays.IPropsDisplay;
import merlin.mv.displays.MerlinDispProps;
import merlin.mv.displays.NavMeshTriDispMgr;
import merlin.mv.displays.PlanarGeomBuilderDisplay;
import merlin.mv.gui.FloorExtractor3DPanel;
import merlin.mv.gui.MirrorPanel;
import merlin.mv.gui.NewAgentPanel;
import merlin.mv.gui.NewAgentRectPanel;
import merlin.mv.gui.NewDoorPanel;
import merlin.mv.gui.NewPolyPanel;
import merlin.mv.gui.NewRampPanel;
import merlin.mv.gui.NewRectPanel;
import merlin.mv.gui.NewStairPanel;
import merlin.mv.gui.NewWallPanel;
import merlin.mv.gui.RotatePanel;
import merlin.mv.gui.SelectionEditorPanel;
import merlin.mv.gui.TranslatePanel;
import merlin.mv.gui.behaviors.NewGotoElevatorsPnl;
import merlin.mv.gui.behaviors.NewGotoRoomsPnl;
import merlin.mv.gui.behaviors.NewGotoWaypointPnl;
import merlin.mv.gui.behaviors.NewWaitActionPnl;
import merlin.mv.manip.ManipListener;
import merlin.mv.tools.ATransformTool;
import merlin.mv.tools.DeveloperTool;
import merlin.mv.tools.FloorExtractionTool;
import merlin.mv.tools.IPointPickListener;
import merlin.mv.tools.MeasureTool;
import merlin.mv.tools.Merlin3DSelector;
import merlin.mv.tools.MerlinPickRoot;
import merlin.mv.tools.MerlinTool;
import merlin.mv.tools.MirrorTool;
import merlin.mv.tools.NewAgentRectTool;
import merlin.mv.tools.NewAgentTool;
import merlin.mv.tools.NewBlockageTool;
import merlin.mv.tools.NewDoorTool;
import merlin.mv.tools.NewPolyTool;
import merlin.mv.tools.NewRampTool1Pt;
import merlin.mv.tools.NewRampTool2Pt;
import merlin.mv.tools.NewRectTool;
import merlin.mv.tools.NewStairTool1Pt;
import merlin.mv.tools.NewStairTool2Pt;
import merlin.mv.tools.NewWallSubTool;
import merlin.mv.tools.PointPicker;
import merlin.mv.tools.RotateTool;
import merlin.mv.tools.ThinWallTool;
import merlin.mv.tools.TranslateTool;
import merlin.mv.tools.behaviors.BehaviorActionTool;
import merlin.mv.tools.behaviors.GotoElevatorsTool;
import merlin.mv.tools.behaviors.GotoRoomsTool;
import merlin.mv.tools.behaviors.GotoWaypointTool;
import merlin.unitsystem.UnitSystem;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.gui.AbstractComponentListener;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.Utils;
import thunderheadeng.gui.colorscheme.ColorChangedEvent;
import thunderheadeng.gui.colorscheme.ColorChangedListener;
import thunderheadeng.gui.colorscheme.ColorMgrMenu;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiInputDlg;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiResponder;
import thunderheadeng.gui.guiStatusBar;
import thunderheadeng.gui.guiStatusMessage;
import thunderheadeng.gui.guiToolBar;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.gui.tool.ToolManager;
import thunderheadeng.io.nativexfer.Native;
import thunderheadeng.scene3d.manip.ManipMgr;
import thunderheadeng.scene3d.nativebuffered.AxesScene;
import thunderheadeng.scene3d.nativebuffered.BasicRenderer;
import thunderheadeng.scene3d.nativebuffered.BoundsCalculator;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.ClearableBackground;
import thunderheadeng.scene3d.nativebuffered.GradientBG;
import thunderheadeng.scene3d.nativebuffered.GridSnapperDisp;
import thunderheadeng.scene3d.nativebuffered.IRenderable;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.nativebuffered.OriginDisp;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.OverlayLayout;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.scene3d.nativebuffered.RenderComponent;
import thunderheadeng.scene3d.nativebuffered.RenderFile;
import thunderheadeng.scene3d.nativebuffered.SceneRenderOptions;
import thunderheadeng.scene3d.nativebuffered.View;
import thunderheadeng.scene3d.navtools.CompositeFunc;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.DragFunc;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.navtools.ManipFunc;
import thunderheadeng.scene3d.navtools.MultiFunc;
import thunderheadeng.scene3d.navtools.NavtoolUtil;
import thunderheadeng.scene3d.navtools.OrbitFunc;
import thunderheadeng.scene3d.navtools.RoamFunc;
import thunderheadeng.scene3d.navtools.SelectionFunc;
import thunderheadeng.scene3d.navtools.ZoomBoxFunc;
import thunderheadeng.scene3d.navtools.ZoomFunc;
import thunderheadeng.scene3d.picking.GeomPicker;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Events;
import thunderheadeng.util.Global;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.theUtil;

/**
 * Serves as the color-scheme listener through colorChanged and as the data-event observer through
 * update, and is passed as the IToolController to each CursorTool and modal tool built in the
 * constructor.
 */
public class ModelView implements ColorChangedListener, IEventObserver, IToolController {

    private static final float Z_RESOLVE_DIST = 1.0f;

    /**
     * Posted as a MerlinData change, this key makes update(Events) reset all four predefined
     * cameras without the full reset done after an import or load.
     */
    public static final Object EVT_RESET_CAMERAS = "ModelView.EVT_RESET_CAMERAS";
    public static final Object EVT_ANIMATION = "ModelView.EVT_ANIMATION";

    // data stored
    private final MerlinData d_data;

    // properties
    private MerlinDispProps d_dispProps;

    // drawable items that are always shown
    private final AxesScene d_axes = new AxesScene();
    /**
     * Drawn first in both the 2D and 3D overlay layouts; its two colors are assigned by
     * updateColors from the scheme's background entries.
     */
    private final GradientBG d_background = new GradientBG(1, 0, 0.15f);

    // scene objects
    // animating or imported stuff (in layers)
    private final ModelScene d_bgimageScene = new ModelScene();
    /**
     * Holds the grid snapper display, and only while an orthographic camera is active and the snap
     * grid action is selected; depth testing is off for it in the constructor.
     */
    private final ModelScene d_gridScene = new ModelScene();
    /**
     * Holds the 2D origin marker under the same conditions as the grid, driven by the show-origin
     * action.
     */
    private final ModelScene d_originScene = new ModelScene();
    /**
     * Filled by GlobalDisplayMgr; its draw options come from updateDrawProps with a fixed polygon
     * offset of 3.
     */
    private final ModelScene d_importedGeomScene = new ModelScene();
    /**
     * Target scene for the goto and wait behavior tools' displays; updateDrawProps makes it render
     * unlit and without outlines.
     */
    private final ModelScene d_behaviorScene = new ModelScene();

    // animating or imported or dynamic stuff (merged with rest of main)
    private final ModelScene d_mainScene = new ModelScene();
    /**
     * Shares a single draw-options instance with d_mainScene, so a change to one scene's options
     * object also shows in the other.
     */
    private final ModelScene d_elevatorScene = new ModelScene();

    // dynamic stuff: manipulation/creation handles and tools
    private final ModelScene d_handleScene = new ModelScene();
    /**
     * Receives the translate, rotate and mirror tool displays; lighting, outlines and depth
     * testing are switched off for it so its contents are not hidden by model depth.
     */
    private final ModelScene d_toolScene = new ModelScene();

    // drawers
    private final BasicRenderer d_toolLayer = new BasicRenderer();

    // rendering
    private final RenderComponent d_renderComp = new RenderComponent();
    /**
     * Shares the on-screen render component but gets its own overlay layout in updateLayout, which
     * is used for screenshots.
     */
    private final RenderFile d_renderFile = new RenderFile(d_renderComp);
    /**
     * Binds the render component to d_mainScene; the picker, cursor tools and the 2D/3D checks in
     * this class all read the camera through this view.
     */
    private final View d_mainView = new View(d_renderComp, d_mainScene);

    // 2D only
    private final OriginDisp d_origin = new OriginDisp();

    // colors and actions
    private final MerlinColors d_colors;
    /**
     * The view-option actions below are kept in step with d_drawMode.props by updateDrawProps
     * after each camera switch.
     */
    private final BooleanAction d_showTexturesAction;
    private final BooleanAction d_showOutlinesAction;
    private final BooleanAction d_useSmoothLightingAction;
    private final BooleanAction d_showGuidesAction;
    private final BooleanAction d_showPointerAction;
    private final BooleanAction d_wireframeAction;
    private final BooleanAction d_solidAction;
    private final BooleanAction d_showNavGeomVisAction;
    private final BooleanAction d_showNavMeshTrisAction;
    private final BooleanAction d_showGeomAction;
    private final BooleanAction d_showAgentsAction;
    private final BooleanAction d_showCamerasAction;
    private final BooleanAction d_colorByColorAction;
    private final BooleanAction d_colorByDensityAction;
    private final BooleanAction d_colorByMixedAction;
    private final BooleanAction d_etMD5GenericAction;
    private final BooleanAction d_etMD5CasualAction;
    private final BooleanAction d_etMD5SimpleDisksAction;
    private final BooleanAction d_etMD5SimpleSpheresAction;
    private final BooleanAction d_etMD5SimpleCylAction;
    private final BooleanAction d_showSnapGridAction;
    private final BooleanAction d_showOriginAction;
    private final BooleanAction d_showStairDirArrowAction;
    private final BooleanAction d_showOnewayAction;

    /**
     * Built once by the constructor; only d_navToolbar is refilled later, by updateNavToolbar on
     * each camera change.
     */
    private final JToolBar d_viewOptionsToolbar;
    private final JToolBar d_viewToolbar;
    private final JToolBar d_navToolbar;
    private final JToolBar d_creationToolbar;
    private final JToolBar d_editToolbar;
    private final JToolBar d_utilityToolbar;


    // widgets
    private final guiStatusMessage d_statusMessage;
    private final guiStatusBar d_statusBar;
    private final JComponent d_panel;
    private final JMenu d_menu;

    // navigation
    private final SelectionFunc d_selFunc;
    /**
     * Tracks the current tool; each tool added through addModalTool carries a ToolPropsInfo as its
     * meta object, which the tool-change listener uses to swap editors and displays.
     */
    private final ToolManager d_tools;
    /**
     * The 3D and 2D selection tools share the same manipulation and selection functions; they
     * differ only in the third function slot of their MultiFunc.
     */
    private final CursorTool d_selectionTool3D;
    private final CursorTool d_selectionTool2D;
    /**
     * Made current only for a while by startChoosingPoints and cancelled again by
     * stopChoosingPoints.
     */
    private final CursorTool d_pointPickerTool;
    private final CursorTool d_compositeViewTool3d;
    private final CursorTool d_orbitTool;
    private final CursorTool d_modGameRoamTool;
    private final CursorTool d_dragTool;
    private final CursorTool d_zoomTool;
    private final CursorTool d_zoomBoxTool;

    // other tools
    private final FloorExtractionTool d_floorExtractTool;
    private final MeasureTool d_measureTool;

    // dev tools
    private final DeveloperTool d_developerTool;

    // editing
    private final ManipMgr d_manipMgr;
    private final ManipListener d_manipListener;
    private final GeomPicker d_snapper;
    private final PropPanel d_toolPropsPanel;
    /**
     * Creation tools listed here are the ones setMainCamera enables or disables by view direction,
     * together with the agent and door tools.
     */
    private final NewPolyTool d_openSpacePolyTool;
    private final NewRectTool d_openSpaceRectTool;
    private final NewWallSubTool d_wallTool;
    private final ThinWallTool d_thinWallTool;
    private final NewStairTool2Pt d_stairTool2Pt;
    private final NewStairTool1Pt d_stairTool1Pt;
    private final NewRampTool2Pt d_rampTool2Pt;
    private final NewRampTool1Pt d_rampTool1Pt;
    private final NewAgentTool d_newAgentTool;
    private final NewAgentRectTool d_newAgentRectTool;
    private final NewDoorTool d_newDoorTool;
    private final NewBlockageTool d_newBlockageTool;

    // tools
    private final TranslateTool d_translateTool;
    private final RotateTool d_rotateTool;
    private final MirrorTool d_mirrorTool;

    // snapping
    private final GridSnapper d_gridSnapper;
    private final GridSnapperDisp d_gridSnapperDisp;

    // cameras
    public static final int CAM_TOP = 0;
    public static final int CAM_FRONT = 1;
    public static final int CAM_LEFT = 2;
    public static final int CAM_PERSP = 3;
    private final Camera[] d_cameras = new Camera[4];
    /**
     * Each entry pairs the up vector (v1) with the view direction (v2) that resetCameras passes to
     * Camera.reset for the camera at the same index.
     */
    private final Pair<Vector3d, Vector3d>[] d_camResetDirs = new Pair[d_cameras.length];

    // 2D / 3D
    private DrawMode d_drawMode;
    private final DrawMode d_drawMode3d;
    private final DrawMode d_drawMode2d;

    // display managers
    private final GlobalDisplayMgr d_dispMgr;
    /**
     * Starts hidden: the DisplayVisToggleAction constructor calls setVisible(false) to match its
     * unselected default.
     */
    private final NavMeshTriDispMgr d_navMeshTris;

    // Egress / Animation
    private final AgentRenderer d_agentRenderer;

    // panels
    private final SelectionEditorPanel d_selectionEditorPanel;

    // only present while animating
    private Optional<AnimInfo> d_animInfo = Optional.empty();


    // pointers
    private JPanel d_middlePanel;

    // reset view buttons
    private final UIHook d_resetAllHook = new UIHook(
            new ResetToAllObjectsAction(),
            Intl.intl("Reset View to All Objects,R,Reset All,Reset view to all visible objects"),
            guiUtil.loadTeciIcon("ZoomFit16.gif"),
            UIHook.EVENT_OP);

    /**
     * Resets the current camera to the bounds of the deep-selected geometry; with an empty
     * selection it falls back to all objects.
     */
    private final UIHook d_resetToSelectedHook = new UIHook(
            new ResetToSelectedObjectsAction(),
            Intl.intl("Reset View to Selected Objects,E,Reset To Selection,Reset view to selected, visible objects"),
            merlin.gui.guiUtil.loadMerlinIcon("ZoomSelectedObjs16.gif"),
            UIHook.EVENT_OP);

    /**
     * Fits the current camera to all scene bounds without changing its view direction; bound to
     * the f and F keys in the constructor.
     */
    private final UIHook d_fillViewHook = new UIHook(
            new FillViewAction(),
            Intl.intl("&Fill View,-,Fill view without resetting view angle"),
            merlin.gui.guiUtil.loadMerlinIcon("fillview16.gif"),
            UIHook.EVENT_OP);


    /**
     * Construction order matters: d_navMeshTris must exist before DisplayVisToggleAction,
     * d_dispMgr before the AgentDispMgr lookup, the orbit, zoom and drag tools before the
     * composite tool, every tool before the toolbars that fetch its button, and the cameras before
     * setMainCamera.
     */
    public ModelView(MerlinData data, MerlinColors colors) {
        MerlinApp app = MerlinApp.getApp();
        d_data = data;
        d_colors = colors;

        // properties
        d_dispProps = new MerlinDispProps(data);

        // renderers
        d_agentRenderer = new AgentRenderer();
        // Agents are drawn through the main scene, so they share its camera and draw options.
        d_mainScene.addRenderableObjects(d_agentRenderer);
        // Manipulation handles are drawn unlit, without depth testing and without auto clipping,
        // so model geometry does not cover them.
        d_handleScene.getDrawProps().setLightingEnabled(false);
        d_handleScene.getDrawProps().setDepthTestEnabled(false);
        d_handleScene.getDrawProps().setAutoClip(false);

        d_toolScene.getDrawProps().setLightingEnabled(false);
        d_toolScene.getDrawProps().setDrawOutlines(false);
        d_toolScene.getDrawProps().setDepthTestEnabled(false);
        d_toolScene.getDrawProps().setAutoClip(false);

        // z-resolve settings
        d_gridScene.getDrawProps().setDepthTestEnabled(false);
        // The grid and origin scenes skip depth testing so the grid lines and origin marker stay
        // visible behind the model layers drawn after them in the 2D layout.
        d_gridScene.getDrawProps().setAutoClip(false);
        d_originScene.getDrawProps().setDepthTestEnabled(false);
        d_originScene.getDrawProps().setAutoClip(false);

        // display managers
        d_dispMgr = new GlobalDisplayMgr(data, this, d_agentRenderer, d_importedGeomScene, d_bgimageScene, d_behaviorScene, d_elevatorScene, d_mainScene);
        // Draws navigation mesh triangles into the main scene; its visibility follows the Show
        // Mesh Triangles action.
        d_navMeshTris = new NavMeshTriDispMgr(d_data, d_mainScene);

        // drawing modes
        d_drawMode3d = new DrawMode();
        // The 3D mode's wireframe, materials, outlines and smooth-lighting flags come from the 3D
        // preferences; savePreferences writes them back under the same keys.
        d_drawMode3d.props = new SceneRenderOptions();
        d_drawMode3d.props.setAutoClip(false);
        d_drawMode3d.props.setLightingEnabled(true);
        d_drawMode3d.props.setDrawWireframe(app.getPrefs().getBoolean(MerlinPrefs.DrawWireframeProp3d));
        d_drawMode3d.props.setShowMaterials(app.getPrefs().getBoolean(MerlinPrefs.ShowTexturesProp3d));
        d_drawMode3d.props.setDrawOutlines(app.getPrefs().getBoolean(MerlinPrefs.ShowOutlinesProp3d));
        d_drawMode3d.props.setSmoothLightingEnabled(app.getPrefs().getBoolean(MerlinPrefs.UseSmoothLightingProp3d));

        // The 2D mode keeps its own copy of the same four flags, so toggling a view option in one
        // mode leaves the other mode unchanged.
        d_drawMode2d = new DrawMode();
        d_drawMode2d.props = new SceneRenderOptions();
        d_drawMode2d.props.setAutoClip(false);
        d_drawMode2d.props.setLightingEnabled(true);
        d_drawMode2d.props.setDrawWireframe(app.getPrefs().getBoolean(MerlinPrefs.DrawWireframeProp2d));
        d_drawMode2d.props.setShowMaterials(app.getPrefs().getBoolean(MerlinPrefs.ShowTexturesProp2d));
        d_drawMode2d.props.setDrawOutlines(app.getPrefs().getBoolean(MerlinPrefs.ShowOutlinesProp2d));
        d_drawMode2d.props.setSmoothLightingEnabled(app.getPrefs().getBoolean(MerlinPrefs.UseSmoothLightingProp2d));

        // 3D is made active first so the actions created next start from the 3D mode's values.
        d_drawMode = d_drawMode3d;

        // actions
        d_showTexturesAction = new ShowTexturesAction(d_drawMode.props.showMaterials());
        d_showOutlinesAction = new ShowOutlinesAction(d_drawMode.props.drawOutlines());
        d_useSmoothLightingAction = new UseSmoothLightingAction(d_drawMode.props.useSmoothLighting());
        // Both toggles are read by updateCurrentTool whenever a CursorTool becomes current, and
        // toggling either reapplies them to the current tool.
        d_showGuidesAction = new ToolUpdateBoolAction(Intl.intl("Show Cursor Guides"), app.getPrefs().getBoolean(MerlinPrefs.ShowGuidesProp));
        d_showPointerAction = new ToolUpdateBoolAction(Intl.intl("Show System Mouse"), app.getPrefs().getBoolean(MerlinPrefs.ShowSystemMouseProp));

        // A selected FilterAction means the type is shown; deselecting registers the predicate
        // with the data's display filter, and reselecting removes it again.
        d_showNavGeomVisAction = new FilterAction<>(Intl.intl("Show Navigation Geometry"), merlin.gui.guiUtil.loadMerlinIcon("mesh16.png"), true, IEgressObj.class, DisplayFilter.FILTER_ALL);
        // Imported geometry is filtered only for objects under d_data.sceneGeom, using the
        // descendant test in DescendentFilter.
        d_showGeomAction = new FilterAction(Intl.intl("Show Imported Geometry"), merlin.gui.guiUtil.loadMerlinIcon("composite16.png"), true, ImportedGeom.class, new DescendentFilter(d_data, d_data.sceneGeom));
        d_showAgentsAction = new FilterAction<>(Intl.intl("Show Occupants"), merlin.gui.guiUtil.loadMerlinIcon("occ_group16.png"), true, EgressAgent.class, DisplayFilter.FILTER_ALL);
        d_showCamerasAction = new FilterAction<>(Intl.intl("Show View Objects"), merlin.gui.guiUtil.loadMerlinIcon("cameras16.png"), true, ICameraObj.class, DisplayFilter.FILTER_ALL);
        // Must come after d_navMeshTris is assigned, because its constructor hides the mesh
        // triangles.
        d_showNavMeshTrisAction = new DisplayVisToggleAction();

        // Wireframe and Solid start with opposite selection states taken from the same flag; each
        // writes its own fixed wireframe value when it becomes selected.
        d_wireframeAction = new UseWireframeAction(Intl.intl("Wireframe"), Intl.intl("Use Wireframe Rendering for Imported Geometry"), d_drawMode.props.drawWireframe(), "merlin/icons/wireframe.png", true);
        d_solidAction = new UseWireframeAction(Intl.intl("Solid"), Intl.intl("Use Solid Rendering for Imported Geometry"), !d_drawMode.props.drawWireframe(), "merlin/icons/solid.png", false);
        // Shared by both actions so the outline, smooth-lighting and material toggles are disabled
        // while wireframe is selected and re-enabled when Solid is.
        PropertyChangeListener selectionListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Other property changes, such as enabled state or names, must not trigger the
                // enable update.
                if (!evt.getPropertyName().equals(Action.SELECTED_KEY))
                    return;

                boolean wire = d_wireframeAction.isSelected();
                d_showOutlinesAction.setEnabled(!wire);
                d_useSmoothLightingAction.setEnabled(!wire);
                d_showTexturesAction.setEnabled(!wire);
            }
        };
        d_wireframeAction.addPropertyChangeListener(selectionListener);
        d_solidAction.addPropertyChangeListener(selectionListener);

        // Selecting one of these sets the room color mode in d_dispProps and rebuilds egress
        // renderers; updateColorBy selects the one that matches the stored mode.
        d_colorByColorAction = new ColorByAction(MerlinDispProps.ColorBy.SET_COLOR, Intl.intl("Default"));
        d_colorByDensityAction = new ColorByAction(MerlinDispProps.ColorBy.OCC_DENSITY, Intl.intl("By Occupant Density"));
        d_colorByMixedAction = new ColorByAction(MerlinDispProps.ColorBy.MIXED, Intl.intl("Mixed"));

        // Each action passes its integer to the agent renderer only when selected; the cylinder
        // action is the one created selected.
        d_etMD5GenericAction = new SetEntityTypeAction(Intl.intl("Show as Generic"), false, 0);
        d_etMD5CasualAction = new SetEntityTypeAction(Intl.intl("Show as People"), false, 1);
        d_etMD5SimpleDisksAction = new SetEntityTypeAction(Intl.intl("Show as Disks"), false, 2);
        d_etMD5SimpleSpheresAction = new SetEntityTypeAction(Intl.intl("Show as Spheres"), false, 3);
        d_etMD5SimpleCylAction = new SetEntityTypeAction(Intl.intl("Show as Cylinders"), true, 4);

        // Both actions rerun updateGridSnapperDisplay, which reads the two selection states
        // together, so the grid and origin can be combined freely.
        d_showSnapGridAction = new UpdateSnapGridAction(Intl.intl("Show Snap Grid"), true);
        d_showOriginAction = new UpdateSnapGridAction(Intl.intl("Show Origin"), true);

        // The integer is an option flag handed to d_dispProps together with the selected state;
        // corridor renderers, and for doors also connector renderers, are rebuilt after it
        // changes.
        d_showStairDirArrowAction = new CorrDrawOptionsAction(Intl.intl("Show Stair/Ramp Direction"), 2, true);
        d_showOnewayAction = new DoorDrawOptionsAction(Intl.intl("Show Oneway Door Direction"), 1, true);

        // widgets
        d_statusMessage = new guiStatusMessage();
        d_statusBar = new guiStatusBar();
        // The status bar shows d_statusMessage; startAnimation later adds time and speed panes to
        // this bar.
        d_statusBar.setStatusMessage(d_statusMessage);

        // edit tab
        d_toolPropsPanel = new PropPanel();

        // geom builders
        guiResponder responder = new guiResponder(d_renderComp);

        // find the agent disp mgr
        IFilteredCollection<AgentDispMgr> mgrs = theUtil.filter(d_dispMgr.getManagers(), AgentDispMgr.class);
        // GlobalDisplayMgr must hold at least one AgentDispMgr, since next() on an empty iterator
        // throws NoSuchElementException; the first one found is handed to the pick root.
        AgentDispMgr agentDispMgr = mgrs.iterator().next();

        MerlinPickRoot pickroot = new MerlinPickRoot(d_data, this, agentDispMgr);
        // This picker is shared by the manipulation function, the selection function and the 3D
        // selector, so they all pick against the same roots and main view.
        d_snapper = new GeomPicker(pickroot, d_mainView);

        // tool mgr
        d_tools = new ToolManager(d_renderComp);

        // utility tools
        d_measureTool = new MeasureTool(this);
        // Converts the measured length from geometry units to the application's current length
        // unit before formatting it into an information dialog.
        d_measureTool.setListener(new MeasureTool.IMeasureListener() {
            @Override
            public void measurementMade(UnitDouble actualLen) {
                UnitDouble len = actualLen.convert(app.getUnitSystem().getLength());
                String msg = String.format(Intl.intl("Total measurement = %s"), Global.format(len));
                JOptionPane.showMessageDialog(app.getMainFrame(), msg, Intl.intl("Measurement Result"), JOptionPane.INFORMATION_MESSAGE);
            }
        });
        // The measure tool's display is passed as its ToolPropsInfo display, so it is added to the
        // main scene while the tool is active and removed afterwards.
        addModalTool(d_measureTool, Intl.intl("Measure"), Intl.intl("Take a measurement"), merlin.gui.guiUtil.loadMerlinIcon("ruler16.png"),
            new ToolPropsInfo(d_measureTool, null, d_measureTool.getDisplay()));

        // dev tools
        d_developerTool = new DeveloperTool(this, d_data);
        // Registered without ToolPropsInfo, so activating it shows the selection editor; its
        // toolbar button is added only when MerlinApp.isDev() is true.
        d_tools.addTool(d_developerTool, "Dev", "Dev", null);

        d_thinWallTool = new ThinWallTool(this, d_data);
        addModalTool(d_thinWallTool, Intl.intl("Add a Thin Wall"), Intl.intl("Add a Thin Wall"), merlin.gui.guiUtil.loadMerlinIcon("asplit16.png"),
                new ToolPropsInfo(d_thinWallTool, null, null));

        d_newBlockageTool = new NewBlockageTool(this, d_data);
        addModalTool(d_newBlockageTool, Intl.intl("Add a Blockage"), Intl.intl("Add a Blockage"), merlin.gui.guiUtil.loadMerlinIcon("blockage.png"),
                new ToolPropsInfo(d_newBlockageTool, null, null));

        // editing modes
        d_manipMgr = new ManipMgr(this.d_dispMgr);
        // The manip listener draws its handles into d_handleScene, whose draw options were set
        // above.
        d_manipListener = new ManipListener(d_data, this, d_manipMgr, this.d_handleScene);
        d_manipMgr.addListener(d_manipListener);

        OrbitFunc orbitFunc = new OrbitFunc();
        DragFunc dragFunc = new DragFunc();
        // A single ManipFunc instance serves both selection tools, so manipulation in 2D and 3D
        // goes through the same ManipMgr and picker.
        ManipFunc manipFunc = new ManipFunc(this, d_manipMgr, d_snapper, 10, UnitSystem.getType(0, true));
        // d_selFunc is also reused by the roam tool and the composite 3D navigation tool, so all
        // of them share one selection behavior.
        d_selFunc = new SelectionFunc(d_snapper, new Merlin3DSelector(d_snapper));

        // 3D tools
        MultiFunc func = new MultiFunc(manipFunc, d_selFunc, orbitFunc, dragFunc);
        // The 3D tool combines manipulation, selection, orbit and drag functions in that order.
        d_selectionTool3D = new CursorTool(this, func);
        d_tools.addTool(d_selectionTool3D, Intl.intl("Select/Edit"), Intl.intl("Select/Edit Objects"), guiUtil.loadTeciIcon("pointer16.gif"));

        // 2D tools
        func = new MultiFunc(manipFunc, d_selFunc, dragFunc, dragFunc);
        // The 2D tool passes dragFunc where the 3D tool passes orbitFunc, so no orbit function is
        // available in orthographic views; updateNavToolbar shows only one of the two Select/Edit
        // buttons at a time.
        d_selectionTool2D = new CursorTool(this, func);
        d_tools.addTool(d_selectionTool2D, Intl.intl("Select/Edit"), Intl.intl("Select/Edit Objects"), guiUtil.loadTeciIcon("pointer16.gif"));

        // utility
        PointPicker pointPicker = new PointPicker(d_data, d_renderComp);
        // The PointPicker function gets its listener in startChoosingPoints just before this tool
        // is made current.
        d_pointPickerTool = new CursorTool(this, pointPicker);
        addModalTool(d_pointPickerTool, Intl.intl("Select Point"), Intl.intl("Select Point"), merlin.gui.guiUtil.loadTeciIcon("pointer16.gif"),
            new ToolPropsInfo(d_pointPickerTool, null, null));

        // Besides its own button, the orbit function is reused by create3DCompositeTool.
        d_orbitTool = new CursorTool(this, orbitFunc);
        d_tools.addTool(d_orbitTool, Intl.intl("Rotate"), Intl.intl("Rotate View"), OrbitFunc.ICON);

        // updateCurrentTool gives the roam function the current scene bounds each time this tool
        // becomes current, and getResetDirs uses a different perspective reset direction while it
        // is current.
        d_modGameRoamTool = new CursorTool(this, new RoamFunc(d_selFunc));
        d_tools.addTool(d_modGameRoamTool, Intl.intl("Roam"), Intl.intl("Roam"), RoamFunc.ICON);

        d_dragTool = new CursorTool(this, dragFunc);
        d_tools.addTool(d_dragTool, Intl.intl("Drag"), Intl.intl("Pan View"), DragFunc.ICON);

        // zoom
        ZoomFunc zoomFunc = new ZoomFunc();
        d_zoomTool = new CursorTool(this, zoomFunc);
        d_tools.addTool(d_zoomTool, Intl.intl("Zoom"), Intl.intl("Zoom"), ZoomFunc.ICON);

        ZoomBoxFunc zoomBoxFunc = new ZoomBoxFunc();
        d_zoomBoxTool = new CursorTool(this, zoomBoxFunc);
        d_tools.addTool(d_zoomBoxTool, Intl.intl("Zoom Box"), Intl.intl("Zoom Box"), ZoomBoxFunc.ICON);

        // nav tools
        d_compositeViewTool3d = new CursorTool(this, create3DCompositeTool());
        // Created after the orbit, zoom and drag tools because create3DCompositeTool reads their
        // functions; it is the 3D mode's starting tool.
        d_tools.addTool(d_compositeViewTool3d, Intl.intl("3D Orbit Navigation"), Intl.intl("3D Orbit Navigation"), OrbitFunc.ICON);

        // common display
        IPropsDisplay displayListener = new PlanarGeomBuilderDisplay(this);

        // behaviors
        GotoActionBuilder gotoPointBuilder = new GotoActionBuilder(d_data, GotoActionBuilder.Type.WAYPOINT);
        // The behavior tools draw into d_behaviorScene and pass clearSel false, so activating them
        // keeps the current selection.
        GotoWaypointTool gotoPointTool = new GotoWaypointTool(this);
        NewGotoWaypointPnl gotoPointPnl = new NewGotoWaypointPnl();
        // The waypoint tool is the only behavior tool with a display; the elevator, rooms and wait
        // tools pass null.
        MerlinToolPropsInfo gotoPointInfo = new MerlinToolPropsInfo<GotoActionBuilder>(d_behaviorScene, gotoPointTool, gotoPointPnl, new GotoBuilderDisplay(this), gotoPointBuilder, false);
        addModalTool(gotoPointTool, Intl.intl("Add Goto Waypoint..."), "", merlin.gui.guiUtil.loadMerlinIcon("flag16.png"), gotoPointInfo);

        GotoActionBuilder gotoElevsBuilder = new GotoActionBuilder(d_data, GotoActionBuilder.Type.ELEVATORS);
        GotoElevatorsTool gotoElevsTool = new GotoElevatorsTool(this);
        NewGotoElevatorsPnl gotoElevsPnl = new NewGotoElevatorsPnl();
        MerlinToolPropsInfo gotoElevsInfo = new MerlinToolPropsInfo<GotoActionBuilder>(d_behaviorScene, gotoElevsTool, gotoElevsPnl, null, gotoElevsBuilder, false);
        addModalTool(gotoElevsTool, Intl.intl("Add Goto Elevators..."), "", merlin.gui.guiUtil.loadMerlinIcon("elevator16.png"), gotoElevsInfo);

        GotoActionBuilder gotoRoomsBuilder = new GotoActionBuilder(d_data, GotoActionBuilder.Type.ROOMS);
        GotoRoomsTool gotoRoomsTool = new GotoRoomsTool(this);
        NewGotoRoomsPnl gotoRoomsPnl = new NewGotoRoomsPnl();
        MerlinToolPropsInfo gotoRoomsInfo = new MerlinToolPropsInfo<GotoActionBuilder>(d_behaviorScene, gotoRoomsTool, gotoRoomsPnl, null, gotoRoomsBuilder, false);
        addModalTool(gotoRoomsTool, Intl.intl("Add Goto Rooms..."), "", merlin.gui.guiUtil.loadMerlinIcon("openRect16.png"), gotoRoomsInfo);        

        WaitActionBuilder waitBuilder = new WaitActionBuilder(d_data);
        BehaviorActionTool<WaitActionBuilder> waitTool = new BehaviorActionTool(this);
        NewWaitActionPnl waitPnl = new NewWaitActionPnl();
        MerlinToolPropsInfo waitInfo = new MerlinToolPropsInfo<WaitActionBuilder>(d_behaviorScene, waitTool, waitPnl, null, waitBuilder, false);
        addModalTool(waitTool, Intl.intl("Add Wait..."), "", merlin.gui.guiUtil.loadMerlinIcon("clock16.png"), waitInfo);

        // editing
        d_selectionEditorPanel = new SelectionEditorPanel(d_toolPropsPanel, d_data,
                new ModelView.SelPanelToolAction(d_tools.getToolAction(gotoPointTool)),
                new ModelView.SelPanelToolAction(d_tools.getToolAction(gotoRoomsTool)),
                new ModelView.SelPanelToolAction(d_tools.getToolAction(gotoElevsTool)),
                new ModelView.SelPanelToolAction(d_tools.getToolAction(waitTool)));
        // The selection editor is also what the tool-change listener shows when the new tool has
        // no ToolPropsInfo.
        d_toolPropsPanel.addEditor(d_selectionEditorPanel);

        // One working plane is shared by the polygon, rectangle and thick-wall builders.
        WorkingPlane workingPlane = new WorkingPlane(d_data);
        TranslateManip translateManip = new TranslateManip();
        d_translateTool = new TranslateTool(this);
        TranslatePanel translatePanel = new TranslatePanel(d_data);
        // Transform tool displays stay in d_toolScene from construction on; their ToolPropsInfo
        // targets the same scene and has no separate display.
        d_toolScene.addObjects(d_translateTool.getDisplay());
        addModalTool(d_translateTool, Intl.intl("Copy/Move Objects"), Intl.intl("Copy/Move Objects"), merlin.gui.guiUtil.loadMerlinIcon("moveObj16.gif"),
            new MerlinToolPropsInfo<TranslateManip>(d_toolScene, d_translateTool, translatePanel, null, translateManip, false));

        RotateManip rotateManip = new RotateManip();
        d_rotateTool = new RotateTool(this);
        RotatePanel rotatePanel = new RotatePanel(d_data);
        d_toolScene.addObjects(d_rotateTool.getDisplay());
        addModalTool(d_rotateTool, Intl.intl("Rotate Objects"), Intl.intl("Rotate Objects"), merlin.gui.guiUtil.loadMerlinIcon("rotateObj16.gif"),
            new MerlinToolPropsInfo<RotateManip>(d_toolScene, d_rotateTool, rotatePanel, null, rotateManip, false));

        MirrorManip mirrorManip = new MirrorManip();
        d_mirrorTool = new MirrorTool(this);
        MirrorPanel mirrorPanel = new MirrorPanel(d_data);
        d_toolScene.addObjects(d_mirrorTool.getDisplay());
        addModalTool(d_mirrorTool, Intl.intl("Mir"), Intl.intl("Mirror Objects"), merlin.gui.guiUtil.loadMerlinIcon("mirror16.png"),
            new MerlinToolPropsInfo<MirrorManip>(d_toolScene, d_mirrorTool, mirrorPanel, null, mirrorManip, false));

        // The polygon and rectangle builders get the same boolean op setting and the same working
        // plane and responder.
        PolyBuilder polyBuilder = new PolyBuilder(d_data, responder, workingPlane);
        polyBuilder.setBooleanOp(0);
        NewPolyPanel polyPanel = new NewPolyPanel(d_data, 9);
        d_openSpacePolyTool = new NewPolyTool(this);
        addModalTool(d_openSpacePolyTool, Intl.intl("Add Polygonal Room"), Intl.intl("Add a Polygonal Room"), merlin.gui.guiUtil.loadMerlinIcon("openpoly16.png"),
                new GeomToolPropsInfo<PolyBuilder>(d_openSpacePolyTool, polyPanel, displayListener, polyBuilder));

        RectBuilder rectBuilder = new RectBuilder(d_data, responder, workingPlane);
        rectBuilder.setBooleanOp(0);
        NewRectPanel rectPanel = new NewRectPanel(d_data);
        d_openSpaceRectTool = new NewRectTool(this);
        addModalTool(d_openSpaceRectTool, Intl.intl("Add Rectanglular Room"), Intl.intl("Add a Rectangular Room"), merlin.gui.guiUtil.loadMerlinIcon("openrect16.png"),
                new GeomToolPropsInfo<RectBuilder>(d_openSpaceRectTool, rectPanel, displayListener, rectBuilder));

        WallSubBuilder wallBuilder = new WallSubBuilder(d_data, responder, workingPlane);
        NewWallPanel wallPanel = new NewWallPanel(d_data);
        d_wallTool = new NewWallSubTool(this);
        addModalTool(d_wallTool, Intl.intl("Add a Thick Wall"), Intl.intl("Add a Thick Wall"), merlin.gui.guiUtil.loadMerlinIcon("block16.gif"),
                new GeomToolPropsInfo<WallSubBuilder>(d_wallTool, wallPanel, displayListener, wallBuilder));

        // Stair and ramp builders take a corridor mode rather than the working plane; the 1 Pt and
        // 2 Pt tools differ only in that mode and their panels.
        d_stairTool2Pt = new NewStairTool2Pt(this);
        StairBuilder stairBuilder2Pt = new StairBuilder(d_data, CorridorBuilder.Mode.TWO_POINT);
        NewStairPanel stairPanel2Pt = new NewStairPanel(CorridorBuilder.Mode.TWO_POINT);
        addModalTool(d_stairTool2Pt, Intl.intl("Create Stairs (2 Pt)"), Intl.intl("Create stairs between two edges by choosing a point on each"), merlin.gui.guiUtil.loadMerlinIcon("astairs216.png"),
                new MerlinToolPropsInfo<StairBuilder>(d_stairTool2Pt, stairPanel2Pt, null, stairBuilder2Pt));

        d_stairTool1Pt = new NewStairTool1Pt(this);
        StairBuilder stairBuilder1Pt = new StairBuilder(d_data, CorridorBuilder.Mode.ONE_POINT);
        NewStairPanel stairPanel1Pt = new NewStairPanel(CorridorBuilder.Mode.ONE_POINT);
        addModalTool(d_stairTool1Pt, Intl.intl("Create Stairs (1 Pt)"), Intl.intl("Create stairs by choosing one point on an edge"), merlin.gui.guiUtil.loadMerlinIcon("astairs116.png"),
                new MerlinToolPropsInfo<StairBuilder>(d_stairTool1Pt, stairPanel1Pt, null, stairBuilder1Pt));

        d_rampTool2Pt = new NewRampTool2Pt(this);
        RampBuilder rampBuilder2Pt = new RampBuilder(d_data, CorridorBuilder.Mode.TWO_POINT);
        NewRampPanel rampPanel2Pt = new NewRampPanel(CorridorBuilder.Mode.TWO_POINT);
        addModalTool(d_rampTool2Pt, Intl.intl("Create Ramp (2 Pt)"), Intl.intl("Create ramp between two edges by choosing a point on each"), merlin.gui.guiUtil.loadMerlinIcon("aramp216.png"),
                new MerlinToolPropsInfo<RampBuilder>(d_rampTool2Pt, rampPanel2Pt, null, rampBuilder2Pt));

        d_rampTool1Pt = new NewRampTool1Pt(this);
        RampBuilder rampBuilder1Pt = new RampBuilder(d_data, CorridorBuilder.Mode.ONE_POINT);
        NewRampPanel rampPanel1Pt = new NewRampPanel(CorridorBuilder.Mode.ONE_POINT);
        addModalTool(d_rampTool1Pt, Intl.intl("Create Ramp (1 Pt)"), Intl.intl("Create a ramp by choosing one point on an edge"), merlin.gui.guiUtil.loadMerlinIcon("aramp116.png"),
                new MerlinToolPropsInfo<RampBuilder>(d_rampTool1Pt, rampPanel1Pt, null, rampBuilder1Pt));

        // egress
        final AgentDropperDisplay agentDispDropper = new AgentDropperDisplay(d_renderComp, d_agentRenderer);
        d_newAgentTool = new NewAgentTool(this);
        AgentDropper agentDropper = new AgentDropper(d_data);
        NewAgentPanel agentPanel = new NewAgentPanel(d_data);
        // The dropper display is added to the scene after the standard activation and removed
        // before the standard deactivation, mirroring the order of the two steps.
        MerlinToolPropsInfo agentInfo = new MerlinToolPropsInfo<AgentDropper>(d_newAgentTool, agentPanel, agentDispDropper, agentDropper) {
            @Override
            public void activate() {
                super.activate();
                agentDispDropper.addToScene();
            }

            @Override
            public void deactivate() {
                agentDispDropper.removeFromScene();
                super.deactivate();
            }
        };
        addModalTool(d_newAgentTool, Intl.intl("Add an Occupant"), Intl.intl("Add an Occupant"), merlin.gui.guiUtil.loadMerlinIcon("occupant16.png"), agentInfo);

        // The rectangular group tool receives d_data directly as well as the controller.
        d_newAgentRectTool = new NewAgentRectTool(this, d_data);
        AgentRectDropper agentRectDropper = new AgentRectDropper(d_data);
        NewAgentRectPanel agentRectPanel = new NewAgentRectPanel(d_data);
        addModalTool(d_newAgentRectTool, Intl.intl("Add Rectangular Group of Occupants"), Intl.intl("Add Rectangular Group of Occupants"), merlin.gui.guiUtil.loadMerlinIcon("occ_group16.png"),
                new MerlinToolPropsInfo<AgentRectDropper>(d_newAgentRectTool, agentRectPanel, null, agentRectDropper));

        // doors
        DoorBuilder doorBuilder = new DoorBuilder(d_data);
        DoorBuilderDisplay doorDisplay = new DoorBuilderDisplay(this);
        d_newDoorTool = new NewDoorTool(this);
        addModalTool(d_newDoorTool, Intl.intl("dor"), Intl.intl("Add a New Door"), merlin.gui.guiUtil.loadMerlinIcon("adoor16.png"),
                new MerlinToolPropsInfo<DoorBuilder>(d_newDoorTool, new NewDoorPanel(), doorDisplay, doorBuilder));

        // models
        FloorExtractor3D floorExtractor = new FloorExtractor3D();
        // Its toolbar button is placed on the edit toolbar rather than the creation toolbar.
        d_floorExtractTool = new FloorExtractionTool(this);
        FloorExtractor3DPanel floorExtractPanel = new FloorExtractor3DPanel();
        addModalTool(d_floorExtractTool, Intl.intl("Ext"), Intl.intl("Extract Floor from Imported Geometry"), merlin.gui.guiUtil.loadMerlinIcon("extract16.png"),
            new MerlinToolPropsInfo<FloorExtractor3D>(d_floorExtractTool, floorExtractPanel, null, floorExtractor));

        // tool listener
        d_tools.addToolChangeListener(new ToolManager.ToolChangeListener() {
            @Override
            public void toolWillChanged(Tool currTool, Tool newTool) {
                // Runs first so d_drawMode.currentTool records the incoming tool before any panel
                // or display is swapped.
                updateCurrentTool(currTool, newTool);

                // deactivate current tool's panel
                if (currTool != null) {
                    // Only tools registered with a ToolPropsInfo meta have a panel and display to
                    // tear down; navigation tools skip this.
                    Object meta = d_tools.getProps(currTool).meta;
                    if (meta instanceof ToolPropsInfo) {
                        ToolPropsInfo info = (ToolPropsInfo) meta;
                        info.deactivate();
                    }
                }

                if (newTool != null) {
                    Object meta = d_tools.getProps(newTool).meta;
                    if (meta instanceof ToolPropsInfo) {
                        ToolPropsInfo info = (ToolPropsInfo) meta;
                        info.activate();
                        // Clearing the selection is queued through UIHook and done under the data
                        // write lock, so it is a data edit rather than a direct change from this
                        // listener.
                        if (info.d_clearSelOnActivate) {
                            UIHook.run(null, "ModelView.ToolChangeListener.toolWillChanged", new AMerlinOp() {
                                @Override
                                public void run(MerlinApp app, MerlinData data) {
                                    data.beginWrite();
                                    try {
                                        data.selection.clear();
                                    }
                                    finally {
                                        data.endWrite();
                                    }
                                }
                            }, UIHook.RETAIN_MODELESS_OPS);
                        }
                    }
                    else {
                        // Tools without a ToolPropsInfo, such as the navigation and selection
                        // tools, show the selection editor.
                        d_toolPropsPanel.setEditor(d_selectionEditorPanel);
                    }
                }
            }
        });

        // predefined cameras
        initPredefCameras();

        // snap grid
        d_gridSnapper = new GridSnapper(new UnitDouble(0.5, SI.METER));
        // The display starts with spacing 0 and gets its real spacing from the observer below and
        // from updateGridSnapperDisplay.
        d_gridSnapperDisp = new GridSnapperDisp(0);
        // Whenever the snapper's spacing changes, the display spacing is resynced in
        // Geometry.LENGTH_UNIT so the drawn grid matches the snap spacing.
        d_gridSnapper.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                d_gridSnapperDisp.setSpacing(d_gridSnapper.getSpacing().getValue(Geometry.LENGTH_UNIT));
            }
        });

        updateGridSnapperDisplay();

        // layout
        d_viewToolbar = createViewToolbar();
        // Toolbars are built after every tool is registered, since they fetch each button from
        // d_tools.
        d_viewOptionsToolbar = createViewOptionsToolbar();
        d_navToolbar = createNavToolbar();
        d_creationToolbar = createCreationToolbar();
        d_editToolbar = createEditToolbar();
        d_utilityToolbar = createUtilityToolBar();

        // Both the lower- and upper-case f keys are bound to the fill-view hook.
        d_fillViewHook.putValue("AcceleratorKey", KeyStroke.getKeyStroke('f'));
        d_fillViewHook.putValue("AcceleratorKey1", KeyStroke.getKeyStroke('F'));
        d_panel = createMainPanel();
        d_menu = createMainMenu();

        // Each draw mode remembers its own tool: 2D starts with the 2D selection tool and 3D with
        // the composite navigation tool.
        d_drawMode2d.currentTool = d_selectionTool2D;
        d_drawMode3d.currentTool = d_compositeViewTool3d;
        d_drawMode = d_drawMode3d;

        // updateColors does not read its event argument, so null is accepted here.
        updateColors(null);

        // views
        setMainCamera(d_cameras[CAM_PERSP]);
        d_tools.setCurrentTool(d_drawMode.currentTool);
        // Builds the per-scene draw options from the active mode and syncs the view-option
        // actions.
        updateDrawProps();
        updatePrefs();

        // reset the cameras once the component gets its first size
        d_renderComp.addComponentListener(new AbstractComponentListener() {
            // The listener removes itself on the first resize, so the cameras are reset once, when
            // the component first has a real width and height for Camera.reset.
            @Override
            public void componentResized(ComponentEvent e) {
                d_renderComp.removeComponentListener(this);
                resetCameras(d_cameras);
                d_renderComp.repaint();
            }
        });

        // listen for events
        d_colors.addColorChangedListener(this);

        // finally, enforce prefs
        applyPrefs();

        // apply color by preference
        int iColorBy = app.getPrefs().getInt(MerlinPrefs.ColorByProp);
        // A stored value outside the enum's ordinal range is ignored, leaving d_dispProps and the
        // color-by actions as they were.
        if (iColorBy >= 0 && iColorBy < MerlinDispProps.ColorBy.values().length) {
            MerlinDispProps.ColorBy colorBy = MerlinDispProps.ColorBy.values()[iColorBy];
            d_dispProps.setColorBy(colorBy);
            updateColorBy();
        }

        // Disables the transform tools if the data has no valid objects for them at start-up.
        updateTransformToolEnabled();

        // listen for object updates
        d_data.getEvents().addObserver(this);

        // Selects the four show actions, refreshes the current tool and resets all cameras to the
        // scene bounds.
        reset();

        // F12 in the render component prints heap use before and after garbage collection.
        d_renderComp.addKeyListener(new GCListener());
    }

    /**
     * camIndex must be one of the CAM_ constants; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public Camera getPredefCamera(int camIndex) {
        return d_cameras[camIndex];
    }

    public PropPanel getToolPropsPanel() {
        return d_toolPropsPanel;
    }

    public ToolManager getTools() {
        return d_tools;
    }

    public boolean validateEditor(boolean validating, boolean modal) {
        return d_toolPropsPanel.validateData(validating, modal);
    }

    /**
     * Selects the action matching d_dispProps; any value not listed falls into the SET_COLOR case
     * through the default label.
     */
    private void updateColorBy() {
        switch (d_dispProps.getColorBy()) {
            default:
            case SET_COLOR:
                d_colorByColorAction.setSelected(true); break;
            case OCC_DENSITY:
                d_colorByDensityAction.setSelected(true); break;
            case MIXED:
                d_colorByMixedAction.setSelected(true); break;
        }
    }

    public MerlinDispProps getDisplayProps() {
        return d_dispProps;
    }

    public ManipMgr getManipMgr() {
        return d_manipMgr;
    }

    public ManipListener getManipListener() {
        return d_manipListener;
    }

    /**
     * Combines the orbit, zoom and drag functions of the existing tools with the shared selection
     * function, so those tools must already exist.
     */
    private CompositeFunc create3DCompositeTool() {
        return NavtoolUtil.newCompositeNav3DTool(d_orbitTool.getFunction(), d_zoomTool.getFunction(), d_dragTool.getFunction(), d_selFunc);
    }

    /**
     * The internal geometry unit comes first and the application's display length unit second.
     */
    public Unit[] getLengthUnits() {
        return new Unit[] {Geometry.LENGTH_UNIT, MerlinApp.getApp().getUnitSystem().getLength()};
    }

    /**
     * The second entry is null; only the main scene is returned for tools.
     */
    public ModelScene[] getToolScenes() {
        return new ModelScene[] {d_mainScene, null};
    }

    /**
     * The vertex-buffer preference is inverted: using vertex buffers means not forcing immediate
     * mode.
     */
    public void applyPrefs() {
        // vbs
        forceImmediate(!MerlinPrefs.getBoolean(MerlinPrefs.KEY_USEVERTEXBUFFERS));

        // hw skinning
        useHardwareSkinning(MerlinPrefs.getBoolean(MerlinPrefs.KEY_HARDWARE_SKINNING_VP10), MerlinPrefs.getBoolean(MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140));

        // vb size
        setMaxVBSize(MerlinPrefs.getLong(MerlinPrefs.KEY_RFIXED_MAX_VB_SIZE));
    }

    /**
     * Reflection walks the declared fields of this object's runtime class, so a ModelScene added
     * as a new field is covered without changing this method; each field's accessibility flag is
     * restored afterwards.
     */
    public void forceImmediate(boolean force) {
        // use reflection on the fields to update every ModelScene held here
        for (Field field : getClass().getDeclaredFields()) {
            boolean accessible = field.isAccessible();

            if (!accessible)
                field.setAccessible(true);

            try {
                Object objScene = field.get(this);
                if (objScene instanceof ModelScene) {
                    ((ModelScene) objScene).forceImmediate(force);
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

            if (!accessible)
                field.setAccessible(false);
        }

        // The agent renderer is not a ModelScene field, so it is switched separately.
        d_agentRenderer.forceImmediate(force);
        repaint();
    }

    public void useHardwareSkinning(boolean vp10, boolean glsl140) {
        d_agentRenderer.enableHardwareSkinning(vp10, glsl140);
        repaint();
    }

    public void setMaxVBSize(long maxSize) {
        d_agentRenderer.setMaxVBSize(maxSize);
    }

    /**
     * Builds two matching layouts, one for the screen and one for screenshots, choosing the 3D or
     * 2D stack from whether the main view's camera is a PerspectiveCamera.
     */
    private void updateLayout() {
        OverlayLayout layout = new OverlayLayout();
        OverlayLayout exportLayout = new OverlayLayout();

        if (d_mainView.getCamera() instanceof PerspectiveCamera) {
            initLayout3D(layout);
            initLayout3D(exportLayout);
        }
        else {
            initLayout2D(layout);
            initLayout2D(exportLayout);
        }

        // Only the on-screen layout gets the axes and the cursor tool layer, so exported images
        // contain neither.
        layout.add(d_axes, 13, 0.15f, 0.15f);
        layout.add(d_toolLayer);

        // main display
        d_renderComp.getRootPanel().setLayoutManager(layout);

        // screenshots
        d_renderFile.getRootPanel().setLayoutManager(exportLayout);
    }

    /**
     * Background first, then one renderer that draws the imported, background-image, elevator,
     * main, behavior and handle scenes with the main scene's camera, and the tool scene last with
     * its own camera.
     */
    private void initLayout3D(OverlayLayout layout) {
        // background
        layout.add(d_background);
        layout.add(new ClearableBackground(false, true));

        // scenes
        layout.add(new BasicRenderer(d_mainScene.getCamera(),
                new IRenderable[] {d_importedGeomScene, d_bgimageScene, d_elevatorScene, d_mainScene, d_behaviorScene, d_handleScene}));
        layout.add(new BasicRenderer(d_toolScene));
    }

    /**
     * In 2D the background image and then the grid and origin (using the grid scene's camera) are
     * drawn before a second ClearableBackground, after which the model scenes and the tool scene
     * follow; the background-image scene is drawn here on its own rather than inside the model
     * renderer.
     */
    private void initLayout2D(OverlayLayout layout) {
        // background with grid
        layout.add(d_background);
        layout.add(new ClearableBackground(false, true));
        layout.add(new BasicRenderer(d_bgimageScene));
        layout.add(new BasicRenderer(d_gridScene.getCamera(), new IRenderable[] {d_gridScene, d_originScene}));

        // objects
        layout.add(new ClearableBackground(false, true));
        layout.add(new BasicRenderer(d_mainScene.getCamera(),
                new IRenderable[] {d_importedGeomScene, d_elevatorScene, d_mainScene, d_behaviorScene, d_handleScene}));
        layout.add(new BasicRenderer(d_toolScene));
    }

    /**
     * Registers the tool as modal with info as its meta; the editor is added to the props panel up
     * front so ToolPropsInfo.activate can later just select it with setEditor.
     */
    private void addModalTool(Tool tool, String text, String tooltip, Icon icon, ToolPropsInfo info) {
        d_tools.addTool(tool, text, tooltip, icon, true, info);

        if (info != null && info.d_editor != null) {
            d_toolPropsPanel.addEditor(info.d_editor);
        }
    }

    /**
     * Orthographic cameras span depths 0 to 10000, the perspective camera 0.1 to 10000; each
     * camera is created together with its reset pair at the same index.
     */
    private void initPredefCameras() {
        // must keep same order as CAM_... fields
        int idx = 0;
        d_cameras[idx] = new OrthoCamera(
            new Point3d(0,0,1), new Point3d(0,0,0), new Vector3d(0,1,0),
            0, 10000, 1);
        // Top camera: eye at +Z looking at the origin, so the reset pair is up +Y and view
        // direction -Z.
        d_camResetDirs[idx++] = new Pair(GeomConstants.VEC3D_YPOS, GeomConstants.VEC3D_ZNEG);

        d_cameras[idx] = new OrthoCamera(
            new Point3d(0,-1,0), new Point3d(0,0,0), new Vector3d(0,0,1),
            0, 10000, 1);
        // Front camera: eye at -Y looking toward the origin, so the view direction is +Y with +Z
        // up.
        d_camResetDirs[idx++] = new Pair(GeomConstants.VEC3D_ZPOS, GeomConstants.VEC3D_YPOS);

        d_cameras[idx] = new OrthoCamera(
            new Point3d(-1,0,0), new Point3d(0,0,0), new Vector3d(0,0,1),
            0, 10000, 1);
        // Left camera: eye at -X, so the view direction is +X with +Z up.
        d_camResetDirs[idx++] = new Pair(GeomConstants.VEC3D_ZPOS, GeomConstants.VEC3D_XPOS);

        d_cameras[idx] = new PerspectiveCamera(
            new Point3d(0,0,1), new Point3d(0,0,0), new Vector3d(0,1,0),
            0.1, 10000, 65);
        // This stored pair is not used for the perspective camera, because getResetDirs computes
        // that camera's directions from the current tool.
        d_camResetDirs[idx++] = new Pair(GeomConstants.VEC3D_YPOS, GeomConstants.VEC3D_ZNEG);
    }

    /**
     * The four ChangeViewListener actions switch cameras when selected; findChangeViewAction later
     * scans this toolbar's buttons to select the one for a given camera.
     */
    private final JToolBar createViewToolbar() {
        JToolBar viewToolbar = new JToolBar();
        viewToolbar.setFloatable(false);

        // create toolbar items
        ChangeViewListener ctoplv = new ChangeViewListener("Top", Intl.intl("Switch to the Top View"), "thunderheadeng/gui/graphics/ViewXY.gif", CAM_TOP);
        ChangeViewListener cfrontlv = new ChangeViewListener("Front", Intl.intl("Switch to the Front View"), "thunderheadeng/gui/graphics/ViewXZ.gif", CAM_FRONT);
        ChangeViewListener clefflv = new ChangeViewListener("Left", Intl.intl("Switch to the Left View"), "thunderheadeng/gui/graphics/ViewYZ.gif", CAM_LEFT);
        ChangeViewListener cperspectivelv = new ChangeViewListener("Perspective", Intl.intl("Switch to the Perspective View"), "merlin/icons/perspective16.png", CAM_PERSP);
        merlin.gui.guiUtil.addMEToolbarItems(viewToolbar, cperspectivelv, ctoplv, cfrontlv, clefflv);

        // Matches the perspective camera that the constructor makes current.
        cperspectivelv.setSelected(true);
        Utils.noToolBarFocus(viewToolbar);
        return viewToolbar;
    }

    /**
     * Wireframe and Solid come first, then the three render toggles, then the four visibility
     * filters.
     */
    private final JToolBar createViewOptionsToolbar() {
        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);

        merlin.gui.guiUtil.addMEToolbarItems(toolbar, d_wireframeAction, d_solidAction);
        toolbar.addSeparator();
        toolbar.add(merlin.gui.guiUtil.createToolbarToggleButton(d_showTexturesAction));
        toolbar.add(merlin.gui.guiUtil.createToolbarToggleButton(d_showOutlinesAction));
        toolbar.add(merlin.gui.guiUtil.createToolbarToggleButton(d_useSmoothLightingAction));

        toolbar.addSeparator();
        toolbar.add(merlin.gui.guiUtil.createToolbarToggleButton(d_showNavGeomVisAction));
        toolbar.add(merlin.gui.guiUtil.createToolbarToggleButton(d_showGeomAction));
        toolbar.add(merlin.gui.guiUtil.createToolbarToggleButton(d_showAgentsAction));
        toolbar.add(merlin.gui.guiUtil.createToolbarToggleButton(d_showCamerasAction));

        Utils.noToolBarFocus(toolbar);
        return toolbar;
    }

    private final JToolBar createNavToolbar() {
        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);
        Utils.noToolBarFocus(toolbar);
        updateNavToolbar(toolbar);
        return toolbar;
    }

    /**
     * Refilled on each camera change: an orthographic camera gets only the 2D selection tool, any
     * other camera gets the 3D selection, composite navigation and roam tools; pan, zoom, zoom box
     * and the three reset hooks follow in both cases.
     */
    private final void updateNavToolbar(JToolBar toolbar) {
        if (toolbar == null)
            return;

        toolbar.removeAll();

        if (getMainScene().getCamera() instanceof OrthoCamera) {
            toolbar.add(d_tools.getToolbarButton(d_selectionTool2D));
        }
        else {
            toolbar.add(d_tools.getToolbarButton(d_selectionTool3D));
            toolbar.add(d_tools.getToolbarButton(d_compositeViewTool3d));
            toolbar.add(d_tools.getToolbarButton(d_modGameRoamTool));
        }

        toolbar.add(d_tools.getToolbarButton(d_dragTool));
        toolbar.add(d_tools.getToolbarButton(d_zoomTool));
        toolbar.add(d_tools.getToolbarButton(d_zoomBoxTool));
        toolbar.addSeparator();
        toolbar.add(d_resetAllHook);
        toolbar.add(d_resetToSelectedHook);
        toolbar.add(d_fillViewHook);

        Utils.noToolBarFocus(toolbar);
    }

    /**
     * The blockage button is added only when MerlinApp.isFP() is true and the developer button
     * only when MerlinApp.isDev() is true; both tools are registered either way.
     */
    private final JToolBar createCreationToolbar() {
        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);

        toolbar.add(d_tools.getToolbarButton(d_translateTool));
        toolbar.add(d_tools.getToolbarButton(d_rotateTool));
        toolbar.add(d_tools.getToolbarButton(d_mirrorTool));
        toolbar.addSeparator();

        toolbar.add(d_tools.getToolbarButton(d_openSpacePolyTool));
        toolbar.add(d_tools.getToolbarButton(d_openSpaceRectTool));
        toolbar.add(d_tools.getToolbarButton(d_thinWallTool));
        toolbar.add(d_tools.getToolbarButton(d_wallTool));

        if (MerlinApp.isFP()) {
            toolbar.add(d_tools.getToolbarButton(d_newBlockageTool));
        }

        toolbar.add(d_tools.getToolbarButton(d_stairTool1Pt));
        toolbar.add(d_tools.getToolbarButton(d_stairTool2Pt));
        toolbar.add(d_tools.getToolbarButton(d_rampTool1Pt));
        toolbar.add(d_tools.getToolbarButton(d_rampTool2Pt));

        toolbar.add(d_tools.getToolbarButton(d_newDoorTool));
        toolbar.add(d_tools.getToolbarButton(d_newAgentTool));
        toolbar.add(d_tools.getToolbarButton(d_newAgentRectTool));

        if (MerlinApp.isDev()) {
            toolbar.add(d_tools.getToolbarButton(d_developerTool));
        }

        Utils.noToolBarFocus(toolbar);
        return toolbar;
    }

    private final JToolBar createEditToolbar() {
        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);

        toolbar.add(d_tools.getToolbarButton(d_floorExtractTool));

        Utils.noToolBarFocus(toolbar);
        return toolbar;
    }

    private final JToolBar createUtilityToolBar() {
        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);

        toolbar.add(d_tools.getToolbarButton(d_measureTool));

        Utils.noToolBarFocus(toolbar);
        return toolbar;
    }

    /**
     * Nests the view, view-options and navigation toolbars in one top toolbar; the navigation part
     * is the one refilled on camera changes.
     */
    private JToolBar getViewOptionsToolBar() {
        JToolBar toolbar = new guiToolBar();
        toolbar.add(d_viewToolbar);
        toolbar.addSeparator();
        toolbar.add(d_viewOptionsToolbar);
        toolbar.addSeparator();
        toolbar.add(d_navToolbar);

        Utils.noToolBarFocus(toolbar);
        return toolbar;
    }

    private JToolBar get3DToolToolBar() {
        JToolBar toolbar = new guiToolBar();
        toolbar.add(d_creationToolbar);
        toolbar.addSeparator();
        toolbar.add(d_editToolbar);
        toolbar.addSeparator();
        toolbar.add(d_utilityToolbar);

        return toolbar;
    }

    /**
     * The tool property panel sits above the body, the vertical tool toolbar is on the west, and
     * d_middlePanel holds the render component with the status bar below it inside a lowered
     * bevel.
     */
    private JPanel createMainPanel() {
        JToolBar topToolbar = getViewOptionsToolBar();
        JToolBar rightToolbar = get3DToolToolBar();
        rightToolbar.setOrientation(JToolBar.VERTICAL);
        rightToolbar.setFloatable(false);
        topToolbar.setFloatable(false);

        JPanel panel = new JPanel(new BorderLayout());

        // north:
        JPanel northPanel = new JPanel(new BorderLayout());
        northPanel.add(topToolbar, BorderLayout.NORTH);
        northPanel.add(new JSeparator(JSeparator.HORIZONTAL), BorderLayout.SOUTH);

        // center:
        JPanel mainPanel = new JPanel(new BorderLayout());
        JPanel rollupPanel = new JPanel(new BorderLayout());
        rollupPanel.setBorder(BorderFactory.createLoweredBevelBorder());

        d_middlePanel = new JPanel(new BorderLayout());
        d_middlePanel.add(d_renderComp, BorderLayout.CENTER);

        rollupPanel.add(d_middlePanel, BorderLayout.CENTER);
        rollupPanel.add(d_statusBar, BorderLayout.SOUTH);

        JPanel bodyPanel = new JPanel(new BorderLayout());
        bodyPanel.add(rightToolbar, BorderLayout.WEST);
        bodyPanel.add(rollupPanel, BorderLayout.CENTER);

        mainPanel.add(d_toolPropsPanel, BorderLayout.NORTH);
        mainPanel.add(bodyPanel, BorderLayout.CENTER);

        // done
        panel.add(northPanel, BorderLayout.NORTH);
        panel.add(mainPanel, BorderLayout.CENTER);

        return panel;
    }

	/**
	 * The snap grid, agent display, visibility, guide, color and unit items here share their
	 * action objects with the toolbars, so menu and toolbar selection states stay the same.
	 */
	private JMenu createMainMenu() {
		JMenu menuView = new JMenu(Intl.intl("View"));

        merlin.gui.guiUtil.addSelectableMenuItem(menuView, d_showOriginAction);
        merlin.gui.guiUtil.addSelectableMenuItem(menuView, d_showSnapGridAction);
        menuView.add(new AbstractAction(Intl.intl("Edit Snap Grid...")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The editor's value range starts above zero meters.
                MerlinUDF editor = new MerlinUDF(0);
                editor.setValueRange(UnitDoubleVR.above(0, SI.METER, false));

                guiInputDlg dlg = new guiInputDlg(MerlinApp.getApp().getMainFrame(), Intl.intl("Edit Snap Grid"), Intl.intl("Snap grid spacing:"), editor, d_gridSnapper.getSpacing(), UnitDouble.class);
                // The spacing changes only when the dialog returns 1 and yields a value; the
                // snapper's observer then resyncs the drawn grid spacing.
                if (dlg.doModal() == 1) {
                    UnitDouble gridSize = (UnitDouble) dlg.getValue();
                    if (gridSize != null) {
                        d_gridSnapper.setSpacing(gridSize);
                        d_renderComp.repaint();
                    }
                }
            }
        });
        menuView.addSeparator();

        JMenu mnuAgentType = new JMenu(Intl.intl("Agents"));
        merlin.gui.guiUtil.addMEMenuItems(mnuAgentType, d_etMD5SimpleDisksAction, d_etMD5SimpleCylAction, d_etMD5SimpleSpheresAction, d_etMD5GenericAction, d_etMD5CasualAction);
		menuView.add(mnuAgentType);
		menuView.addSeparator();

        merlin.gui.guiUtil.addSelectableMenuItem(menuView, d_showAgentsAction);
        merlin.gui.guiUtil.addSelectableMenuItem(menuView, d_showCamerasAction);
        merlin.gui.guiUtil.addSelectableMenuItem(menuView, d_showGeomAction);
		menuView.addSeparator();

        merlin.gui.guiUtil.addSelectableMenuItem(menuView, d_showNavGeomVisAction);
        merlin.gui.guiUtil.addSelectableMenuItem(menuView, d_showNavMeshTrisAction);
        merlin.gui.guiUtil.addSelectableMenuItem(menuView, d_showStairDirArrowAction);
        merlin.gui.guiUtil.addSelectableMenuItem(menuView, d_showOnewayAction);
		menuView.addSeparator();

        merlin.gui.guiUtil.addSelectableMenuItem(menuView, d_showGuidesAction);
        merlin.gui.guiUtil.addSelectableMenuItem(menuView, d_showPointerAction);
		menuView.addSeparator();

        menuView.add(new ColorMgrMenu(Intl.intl("Color Scheme"), d_colors));

        JMenu mnuColorBy = new JMenu(Intl.intl("Color Rooms"));
        merlin.gui.guiUtil.addMEMenuItems(mnuColorBy, d_colorByColorAction, d_colorByDensityAction, d_colorByMixedAction);
        menuView.add(mnuColorBy);

		JMenu menuUnits = new JMenu(Intl.intl("Units"));
        merlin.gui.guiUtil.addMEMenuItems(menuUnits, UnitsAction.SI_ACTION, UnitsAction.ENGLISH_ACTION);
		menuView.add(menuUnits);
		menuView.addSeparator();
        menuView.add(d_resetAllHook.getMenuItem());
        menuView.add(d_resetToSelectedHook.getMenuItem());
        menuView.add(d_fillViewHook.getMenuItem());

        return menuView;
    }

    public void repaint() {
        d_renderComp.repaint();
    }

    /**
     * Starting the session that is already running does nothing; otherwise any earlier session is
     * stopped first, so only one runner, time panel and set of status panes exist at a time.
     */
    public void startAnimation(MVAnimSession session, boolean showTimeView) {
        if (d_animInfo.isPresent() && d_animInfo.get().session == session)
            return;

        stopAnimation();

        List<IAnimator> animators = new ArrayList();
        // The session's viewport supplies the animators for this view, and each is registered with
        // the session.
        session.viewport.getAnimators(animators, this, session);

        for (IAnimator anim : animators)
            session.addAnimator(anim);

        Camera camera = session.viewport.getCamera(this);

        // The camera switch is queued on the event thread before the time panel and the runner, so
        // in FIFO order the view changes first and the runner starts last.
        SwingUtilities.invokeLater(() -> {
            ChangeViewListener action = findChangeViewAction(camera);

            action.setSelected(true);
            setMainCamera(camera);
        });

        // Re-renders the component on every session update, whatever events it carries.
        IAnimView view = (session1, events) -> d_renderComp.render();

        Optional<Component> timeView = Optional.empty();
        List<Integer> status = new ArrayList();

        if (showTimeView) {
            TimeView time = new TimeView(session);
            session.addView(time);

            JPanel pane = new JPanel(new BorderLayout());
            pane.add(time.getUI(), BorderLayout.CENTER);
            pane.add(new JSeparator(), BorderLayout.SOUTH);

            SwingUtilities.invokeLater(() -> d_middlePanel.add(pane, BorderLayout.SOUTH));

            timeView = Optional.of(pane);

            // update time
            int timeStatus = d_statusBar.addPane(new guiLabel(), 100.0);
            // The two pane indices are kept in AnimInfo so stopAnimation can remove exactly these
            // panes.
            int speedStatus = d_statusBar.addPane(new guiLabel(), 100.0);

            status.add(timeStatus);
            status.add(speedStatus);

            // Each update is scanned for at most one TIME_CHANGED and one CLOCK_CHANGED event;
            // several of the same kind in one batch still produce one message.
            session.addView((roSession, events) -> {
                // time
                events.stream()
                    .filter(evt -> evt instanceof AnimEvt)
                    .map(evt -> (AnimEvt) evt)
                    .filter(evt -> evt.type == AnimEvt.Type.TIME_CHANGED)
                    .findAny()
                    .ifPresent(evt -> {
                        String msg = String.format(Intl.intl("Time: %s"), formatTime(roSession.t));
                        d_statusBar.setMessage(timeStatus, msg);
                    });

                // speed
                events.stream()
                        .filter(evt -> evt instanceof MVAnimEvt)
                        .map(evt -> (MVAnimEvt) evt)
                        .filter(evt -> evt.type == MVAnimEvt.Type.CLOCK_CHANGED)
                        .findAny()
                        .ifPresent(evt -> {
                            String msg = String.format(Intl.intl("Speed: %s"), formatSpeed(session.clock.getScale()));
                            d_statusBar.setMessage(speedStatus, msg);
                        });
            });
        }

        session.addView(view);

        MVSessionRunner runner = new MVSessionRunner(session);
        SwingUtilities.invokeLater(runner);

        // AnimInfo is stored right away, before the queued UI work runs, so a second
        // startAnimation with the same session returns early.
        d_animInfo = Optional.of(new AnimInfo(session, runner, timeView, status));
    }

    /**
     * Splits seconds into hours, minutes and tenths: 3725.3 gives hours 1, minutes 2 and 5.3
     * seconds, shown as 1:02:05.3; 65.0 has no hours and is shown as 01:05.0.
     */
    private static String formatTime(double t) {
        long hours = (long) (t / 60 / 60);
        t -= hours * 60 * 60;

        long mins = (long) (t / 60);
        t -= mins * 60;

        if (hours > 0)
            return String.format("%d:%02d:%04.1f", hours, mins, t);

        return String.format("%02d:%04.1f", mins, t);
    }

    /**
     * Speeds below 1 are shown as a fraction and the rest as a rounded multiple: 0.25 gives 1/4 X,
     * 0.3 gives 1/3 X (1/0.3 = 3.33 rounded), and -2.0 gives -2 X.
     */
    private static String formatSpeed(double t) {
        String str = "";

        if (t < 0)
            str += "-";

        t = Math.abs(t);

        if (t < 1) {
            str += "1/";
            t = 1.0 / t;
        }

        long scale = Math.round(t);

        str += scale + " X";

        return str;
    }

    public Optional<MVAnimSession> getAnimation() {
        return d_animInfo.flatMap(info -> Optional.of(info.session));
    }

    /**
     * Stops the runner, takes the time panel out of d_middlePanel and removes the status panes
     * highest index first, so panes 3 and 4 are removed as 4 and then 3.
     */
    public void stopAnimation() {
        d_animInfo.ifPresent(info -> {
            info.runner.stop();

            info.timeView.ifPresent(timeView -> d_middlePanel.remove(timeView));

            // remove in reverse order
            info.status.stream()
                    .sorted((a, b) -> b - a)
                    .sequential()
                    .forEach(status -> d_statusBar.removePane(status));

            d_animInfo = Optional.empty();
        });

    }

    public ModelScene getMainScene() {
        return d_mainScene;
    }

    public ModelScene getElevatorScene() {
        return d_elevatorScene;
    }

    public ModelScene getImportedGeomScene() {
        return d_importedGeomScene;
    }

    public ModelScene getBehaviorScene() {
        return d_behaviorScene;
    }

    public ModelScene getBGImageScene() {
        return d_bgimageScene;
    }

    public RenderFile getScreenshotGenerator() {
        return d_renderFile;
    }

    public AgentRenderer getAgentRenderer() {
        return d_agentRenderer;
    }


    /**
     * True only when the active mode draws wireframe and the object sits under d_data.sceneGeom,
     * so the wireframe option affects imported geometry alone.
     */
    public boolean isWireframe(Object descendent) {
        return d_drawMode.props.drawWireframe() && d_data.hierarchy.isDescendent(d_data.sceneGeom, descendent);
    }

    /**
     * Setting the listener and switching tools must happen on the event dispatch thread, so calls
     * from other threads are queued there.
     */
    public void startChoosingPoints(final IPointPickListener listener) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                PointPicker picker = (PointPicker) d_pointPickerTool.getFunction();
                picker.setListener(listener);

                beginTempTool(d_pointPickerTool);
            }
        };

        if (EventQueue.isDispatchThread())
            r.run();
        else
            EventQueue.invokeLater(r);
    }

    /**
     * Cancelling the current tool ends point picking; off the dispatch thread the cancel is
     * queued.
     */
    public void stopChoosingPoints() {
        if (EventQueue.isDispatchThread())
            endTempTool();
        else
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    endTempTool();
                }});
    }

    private void beginTempTool(Tool tool) {
        d_tools.setCurrentTool(tool, true);
    }

    private void endTempTool() {
        d_tools.cancelCurrentTool();
    }

    /**
     * Transform tools are enabled only when TransformAction finds valid objects; a transform tool
     * that is already current also gets the new object set.
     */
    private void updateTransformToolEnabled() {
        Collection objs = TransformAction.getValidObjs(d_data);
        boolean enable = !objs.isEmpty();

        ATransformTool[] tools = {d_translateTool, d_rotateTool, d_mirrorTool};

        for (ATransformTool tool : tools) {
            d_tools.getToolAction(tool).setEnabled(enable);
        }

        Tool tool = d_tools.getCurrentTool();

        if (tool instanceof ATransformTool) {
            ATransformTool transTool = (ATransformTool) tool;
            // The current transform tool's props must be an ATransformManip, which
            // MerlinToolPropsInfo.activate installs when the tool becomes current.
            ATransformManip manip = (ATransformManip) transTool.props();

            manip.setSelection(objs);
        }
    }

    /**
     * Shows all filtered object types again, reapplies the current tool's settings and fits all
     * four cameras to the scene bounds.
     */
    public void reset() {
        d_showNavGeomVisAction.setSelected(true);
        d_showGeomAction.setSelected(true);
        d_showAgentsAction.setSelected(true);
        d_showCamerasAction.setSelected(true);

        updateCurrentTool();

        resetCameras(d_cameras);
    }

    /**
     * Handles one batch of data events: preferences, transform tool state, display managers, then
     * tool cancellation and camera resets, and a repaint at the end.
     */
    @Override
    public void update(Events events) {
        if (events.getEvents(MerlinData.class).containsChange(MerlinData.PREFS_CHANGED))
            applyPrefs();

        // update trans
        IEventRecord evtGeomSrcs = events.getEvents(IMerlinGeomSrc.class);
        // The transform tools are rechecked when geometry sources are added or removed or the
        // selection changes.
        if (evtGeomSrcs.hasAddedObjs() || evtGeomSrcs.hasRemovedObjs() ||
            evtGeomSrcs.containsChange(MerlinData.SELECTION_CHANGED))
            updateTransformToolEnabled();

        // update tool?
        boolean selChanged = false;
        // The current tool is cancelled only when the batch holds changes alone, all of them
        // SELECTION_CHANGED, and the selection is not empty afterwards.
        IEventRecord evtSelChanged = events.getEvents(Object.class);
        if (evtSelChanged.areChangesOnly())
            selChanged = evtSelChanged.areChangesExclusiveTo(MerlinData.SELECTION_CHANGED) && !d_data.selection.isEmpty();

        // reset on import
        boolean importChanged = false;
        IEventRecord evtData = events.getEvents(MerlinData.class);
        if (evtData.containsChange(Import.MODEL_IMPORTED) || evtData.containsChange(MerlinData.MODEL_LOADED))
            importChanged = true;

        // and let display handlers process it
        d_dispProps.update(events);
        // The display managers process the batch before any reset, so the scene bounds measured by
        // reset already include added or removed renderables.
        d_dispMgr.update(events);
        d_navMeshTris.update(events);

        // reset state
        if (selChanged)
            stopCurrentTool();

        // An import or model load triggers a full reset; otherwise a posted EVT_RESET_CAMERAS
        // resets only the cameras.
        if (importChanged)
            reset();
        else if (evtData.containsChange(EVT_RESET_CAMERAS))
            resetCameras(d_cameras);

        d_renderComp.repaint();
    }

    /**
     * The record is applied to the perspective camera, which then becomes the main camera with its
     * toolbar button selected.
     */
    public void applyCamera(CameraRecord cam) {
        // applies to the perspective camera
        d_cameras[CAM_PERSP].apply(cam);

        ChangeViewListener action = findChangeViewAction(d_cameras[CAM_PERSP]);
        action.setSelected(true);
        setMainCamera(d_cameras[CAM_PERSP]);

        repaint();
    }

    /**
     * Scans the view toolbar for the ChangeViewListener whose index maps to this exact camera
     * instance; a camera not in d_cameras gives null.
     */
    private ChangeViewListener findChangeViewAction(Camera camera) {
        if (d_viewToolbar != null) {
            for (int i = 0; i < d_viewToolbar.getComponentCount(); ++i) {
                Component comp = d_viewToolbar.getComponentAtIndex(i);
                if (comp instanceof AbstractButton) {
                    AbstractButton button = (AbstractButton) comp;

                    if (button.getAction() instanceof ChangeViewListener) {
                        ChangeViewListener action = (ChangeViewListener) button.getAction();
                        if (d_cameras[action.d_camera] == camera)
                            return (ChangeViewListener) button.getAction();
                    }
                }
            }
        }

        return null;
    }

    public JComponent getMainPanel() {
        return d_panel;
    }

    public JMenu getMainMenu() {
        return d_menu;
    }

    public RenderComponent getRenderComp() {
        return d_renderComp;
    }

    public MerlinColors getColors() {
        return d_colors;
    }

    public guiStatusMessage getStatusMessage() {
        return d_statusMessage;
    }

    public GeomPicker getSnapper() {
        return d_snapper;
    }

    public View getMainView() {
        return d_mainView;
    }

    /**
     * Each scene gets its own copy of the active mode's options, in anonymous subclasses whose
     * overridden setters ignore their arguments and pass fixed values, so any call on that copy
     * ends with those settings: offsets 3, 1 and 2, and no outlines, lighting or wireframe where
     * overridden.
     */
    private void updateDrawProps() {
        d_importedGeomScene.setDrawProps(new SceneRenderOptionsClone(d_drawMode.props) {
            @Override
            public void setPolygonOffset(float factor, float units) {
                super.setPolygonOffset(3, 3);
            }
        });

        // render just the behavior faces unlit
        d_behaviorScene.setDrawProps(new SceneRenderOptionsClone(d_drawMode.props) {
            @Override
            public void setPolygonOffset(float factor, float units) {
                super.setPolygonOffset(1, 1);
            }

            @Override
            public void setDrawOutlines(boolean drawOutlines) {
                super.setDrawOutlines(false);
            }

            @Override
            public void setDrawSelectedFaceOutlines(boolean drawOutlines) {
                super.setDrawSelectedFaceOutlines(false);
            }

            @Override
            public void setLightingEnabled(boolean lighting) {
                super.setLightingEnabled(false);
            }
        }
        );

        // render the main faces without wireframe or outlines
        SceneRenderOptionsClone flatProps = new SceneRenderOptionsClone(d_drawMode.props) {
            @Override
            public void setPolygonOffset(float factor, float units) {
                super.setPolygonOffset(2, 2);
            }

            @Override
            public void setDrawWireframe(boolean wireframe) {
                super.setDrawWireframe(false);
            }

            @Override
            public void setDrawOutlines(boolean drawOutlines) {
                super.setDrawOutlines(false);
            }

            @Override
            public void setDrawSelectedFaceOutlines(boolean drawOutlines) {
                super.setDrawSelectedFaceOutlines(false);
            }
        };

        // The main and elevator scenes get the same options object rather than two copies.
        d_mainScene.setDrawProps(flatProps);
        d_elevatorScene.setDrawProps(flatProps);

        // background images: unlit in 2D, never wireframe or outlined
        SceneRenderOptions bgProps;
        // In orthographic views background images are drawn from fresh unlit options; in
        // perspective they clone the active mode's options; in both cases wireframe and outlines
        // are turned off and the offset is 3.
        if (getMainView().getCamera() instanceof OrthoCamera) {
            bgProps = new SceneRenderOptions();
            bgProps.setLightingEnabled(false);
        }
        else
            bgProps = (SceneRenderOptions) d_drawMode.props.clone();

        bgProps.setDrawWireframe(false);
        bgProps.setDrawOutlines(false);
        bgProps.setPolygonOffset(3, 3);
        d_bgimageScene.setDrawProps(bgProps);

        // update actions
        d_wireframeAction.setSelected(d_drawMode.props.drawWireframe());
        // After a mode switch the actions show the new mode's flags, so each mode can keep
        // different view options.
        d_solidAction.setSelected(!d_drawMode.props.drawWireframe());
        d_useSmoothLightingAction.setSelected(d_drawMode.props.useSmoothLighting());
        d_showTexturesAction.setSelected(d_drawMode.props.showMaterials());
        d_showOutlinesAction.setSelected(d_drawMode.props.drawOutlines());
    }

    private void updatePrefs() {
    }

    /**
     * Both modes are saved from their own options whichever one is active, together with the
     * guide, system mouse and color-by settings.
     */
    public void savePreferences() {
        TeciProps prefs = MerlinApp.getApp().getPrefs();

        prefs.set(MerlinPrefs.ShowSystemMouseProp, d_showPointerAction.isSelected());
        prefs.set(MerlinPrefs.ShowGuidesProp, d_showGuidesAction.isSelected());

        prefs.set(MerlinPrefs.DrawWireframeProp3d, d_drawMode3d.props.drawWireframe());
        prefs.set(MerlinPrefs.ShowTexturesProp3d, d_drawMode3d.props.showMaterials());
        prefs.set(MerlinPrefs.ShowOutlinesProp3d, d_drawMode3d.props.drawOutlines());
        prefs.set(MerlinPrefs.UseSmoothLightingProp3d, d_drawMode3d.props.useSmoothLighting());

        prefs.set(MerlinPrefs.DrawWireframeProp2d, d_drawMode2d.props.drawWireframe());
        prefs.set(MerlinPrefs.ShowTexturesProp2d, d_drawMode2d.props.showMaterials());
        prefs.set(MerlinPrefs.ShowOutlinesProp2d, d_drawMode2d.props.drawOutlines());
        prefs.set(MerlinPrefs.UseSmoothLightingProp2d, d_drawMode2d.props.useSmoothLighting());

        // color by
        int colorBy = d_dispProps.getColorBy().ordinal();
        prefs.set(MerlinPrefs.ColorByProp, colorBy);
    }

    /**
     * The axes background is the first background color at 0.9 alpha; after all colors are set,
     * every display manager rebuilds its renderers.
     */
    public void updateColors(ColorChangedEvent e) {
        Color col0 = d_colors.getColor(MerlinColors.BACKGROUND_COLOR);
        Color col1 = d_colors.getColor(MerlinColors.BACKGROUND_COLOR2);

        d_background.setColors(col0, col1);

        // Only the first three components of the background color are reused for the axes
        // background.
        float[] comps = col0.getComponents(new float[4]);

        d_axes.setBackgroundColor(new Color(comps[0], comps[1], comps[2], 0.9f));
        d_axes.setAxisColor(d_colors.getColor(MerlinColors.AXIS_COLOR));
        d_axes.setBoxColor(d_colors.getColor(MerlinColors.AXIS_BOX_COLOR));
        d_axes.setTextColor(d_colors.getColor(MerlinColors.AXIS_TEXT_COLOR));

        d_origin.setColor(d_colors.getColor(MerlinColors.ORIGIN2D_COLOR));

        d_gridSnapperDisp.setColors(
            d_colors.getColor(MerlinColors.SNAP_TO_GRID_COLOR),
            d_colors.getColor(MerlinColors.SNAP_TO_POINTS_COLOR));

        updateAll();
    }

    // recreate ALL renderers of ALL types
    private void updateAll() {
        d_dispMgr.updateAll();
    }

    // recreate renderers of proper type
    private void updateAll(Class clazz) {
        // A manager is refreshed when its type is clazz or a supertype of it; for example
        // EgressCorridor.class also refreshes managers whose type is an interface it implements.
        for (IMerlinDispMgr mgr : d_dispMgr.getManagers()) {
            if (mgr.getType().isAssignableFrom(clazz)) {
                mgr.updateAll();
            }
        }
    }

    private void setToolEnabled(Tool tool, boolean enable) {
        d_tools.getToolAction(tool).setEnabled(enable);
    }

    /**
     * Same lookup as getPredefCamera; id must be a CAM_ constant.
     */
    public Camera getCamera(int id) {
        return d_cameras[id];
    }

    /**
     * Cancels the current tool, gives the main scene the camera itself and every other scene its
     * own copy, sets the axes base camera, then under the data read lock switches draw mode and
     * tool and rebuilds layout, draw options and grid display.
     */
    public void setMainCamera(Camera camera) {
        stopCurrentTool();

        // update cameras
        d_mainScene.setCamera(camera);
        d_elevatorScene.setCamera(camera.createCopyCam());
        d_importedGeomScene.setCamera(camera.createCopyCam());
        d_behaviorScene.setCamera(camera.createCopyCam());
        d_bgimageScene.setCamera(camera.createCopyCam());
        d_gridScene.setCamera(camera.createCopyCam());
        d_originScene.setCamera(camera.createCopyCam());
        d_axes.setBaseCamera(camera);
        d_handleScene.setCamera(camera.createCopyCam());
        d_toolScene.setCamera(camera.createCopyCam());

        boolean is2d = camera instanceof OrthoCamera;

        // update UI
        d_data.beginRead();
        try {
            d_drawMode = is2d ? d_drawMode2d : d_drawMode3d;
            d_tools.setCurrentTool(d_drawMode.currentTool);

            // disable creation tools in 2D views that look along the floor plane
            Plane3d floorPlane = new Plane3d(0, 0, 1, 0);
            boolean enable = true;
            if (is2d && Util3D.areParallel(floorPlane, camera.getViewVector(), 1.0e-6))
                enable = false;

            // Only these eleven creation tools are switched; transform, behavior, measure and
            // floor extraction tools keep their state.
            setToolEnabled(d_newAgentTool, enable);
            setToolEnabled(d_newAgentRectTool, enable);
            setToolEnabled(d_newDoorTool, enable);
            setToolEnabled(d_openSpacePolyTool, enable);
            setToolEnabled(d_openSpaceRectTool, enable);
            setToolEnabled(d_thinWallTool, enable);
            setToolEnabled(d_wallTool, enable);
            setToolEnabled(d_stairTool2Pt, enable);
            setToolEnabled(d_stairTool1Pt, enable);
            setToolEnabled(d_rampTool2Pt, enable);
            setToolEnabled(d_rampTool1Pt, enable);

            // apply
            updateLayout();
            updateDrawProps();
            updateCurrentTool();
            updateGridSnapperDisplay();
        }
        finally {
            d_data.endRead();
        }

        // The navigation toolbar is refilled after the read lock is released, since it only
        // depends on the new camera.
        updateNavToolbar(d_navToolbar);
    }

    private void stopCurrentTool() {
        d_tools.cancelCurrentTool();
    }

    private void updateCurrentTool() {
        updateCurrentTool(d_tools.getCurrentTool(), d_tools.getCurrentTool());
    }

    /**
     * Gives the roam tool current scene bounds, applies the guide and pointer flags and main view
     * to a new CursorTool, and records the tool in the active draw mode so switching back to this
     * mode restores it.
     */
    private void updateCurrentTool(Tool oldTool, Tool newTool) {
        if (newTool == d_modGameRoamTool) {
            AABox bounds = getModelSceneBounds();
            RoamFunc roamFunc = (RoamFunc) d_modGameRoamTool.getFunction();
            roamFunc.setModelBounds(bounds);
        }

        if (newTool instanceof CursorTool) {
            CursorTool cursorTool = (CursorTool) newTool;
            cursorTool.setGuidesVisible(d_showGuidesAction.isSelected());
            cursorTool.setPointerVisible(d_showPointerAction.isSelected());
            cursorTool.setView(d_mainView);

            // The tool layer is emptied only when the new tool is a CursorTool, so it holds at
            // most the latest cursor tool.
            d_toolLayer.clear();
            d_toolLayer.add(cursorTool);
        }

        // remember tool for this draw mode
        d_drawMode.currentTool = newTool;
    }

    /**
     * The color update and repaint are run through UIHook as an event operation rather than
     * directly in the listener.
     */
    @Override
    public void colorChanged(final ColorChangedEvent e) {
        UIHook.run(null, "ModelView.colorChanged", new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData data) {
                updateColors(e);
                d_renderComp.repaint();
            }
        }, UIHook.EVENT_OP | UIHook.RETAIN_MODELESS_OPS);
    }

    /**
     * Bounds cover the model, elevator, imported, behavior, background-image and handle scenes;
     * tool, grid and origin scenes are left out so helpers don't enlarge the reset region.
     */
    private AABox getModelSceneBounds() {
        BoundsCalculator bounds = new BoundsCalculator();
        bounds.add(d_mainScene);
        bounds.add(d_elevatorScene);
        bounds.add(d_importedGeomScene);
        bounds.add(d_behaviorScene);
        bounds.add(d_bgimageScene);
        bounds.add(d_handleScene);

        return bounds.getBounds();
    }

    public void resetCurrentCamera() {
        resetCameras(d_mainView.getCamera());
    }

    public void resetCameras(Camera... cams) {
        resetCameras(getModelSceneBounds(), cams);
    }

    public void resetCurrentCamera(Collection<?> objs) {
        resetCameras(objs, d_mainView.getCamera());
    }

    /**
     * An empty collection falls back to all scene bounds; otherwise geometry sources add their own
     * bounds and each AgentDispMgr adds the box of the listed agents it draws.
     */
    public void resetCameras(Collection<?> objs, Camera... cams) {
        if (objs.isEmpty()) {
            resetCameras(cams);
            return;
        }

        AABox bounds = new AABox();

        for (IMerlinGeomSrc geom : theUtil.filter(objs, IMerlinGeomSrc.class))
            bounds.add(geom.getBounds());

        IFilteredCollection<EgressAgent> agents = theUtil.filter(objs, EgressAgent.class);
        for (AgentDispMgr mgr : MerlinUtil.filter(d_dispMgr.getManagers(), AgentDispMgr.class))
            bounds.add(mgr.getBoundingBox(agents));

        resetCameras(bounds, cams);
    }

    /**
     * The incoming box is copied, and each camera gets its own further copy, so whatever
     * ensureValidForReset does to one box does not reach the caller or the next camera.
     */
    private void resetCameras(AABox bounds, Camera... cams) {
        AABox cbounds = new AABox(bounds.getMinX(), bounds.getMinY(), bounds.getMinZ(), bounds.getMaxX(), bounds.getMaxY(), bounds.getMaxZ());

        for (Camera cam : cams) {
            AABox ubounds = new AABox(cbounds);
            cam.ensureValidForReset(ubounds, 5);

            // special reset view for roam tool
            final Pair<Vector3d, Vector3d> dirs = getResetDirs(cam);
            // Camera.reset receives the view direction (v2) before the up vector (v1), sized to
            // the render component's current width and height.
            cam.reset(dirs.v2, dirs.v1, ubounds, d_renderComp.getWidth(), d_renderComp.getHeight());
        }
    }

    /**
     * The perspective camera's directions depend on the current tool: with roam active it looks
     * along +Y with +Z up, otherwise it looks down -Z with +Y up; cameras not in d_cameras get the
     * top-down pair.
     */
    private Pair<Vector3d, Vector3d> getResetDirs(Camera cam) {
        int idx = -1;
        for (int i=0; i<d_cameras.length; ++i) {
            if (cam == d_cameras[i]) {
                idx = i;
                break;
            }
        }

        if (idx != -1) {
            if (idx == CAM_PERSP) {
                final Vector3d vMainUp, vMainView;

                if (d_tools.getCurrentTool() == d_modGameRoamTool) {
                    vMainView = new Vector3d(0, 1, 0);
                    vMainUp = new Vector3d(0, 0, 1);
                }
                else {
                    vMainView = new Vector3d(0, 0, -1);
                    vMainUp = new Vector3d(0, 1, 0);
                }

                return new Pair(vMainUp, vMainView);
            }

            return d_camResetDirs[idx];
        }

        return new Pair(GeomConstants.VEC3D_YPOS, GeomConstants.VEC3D_ZNEG);
    }

    /**
     * Unlike resetCurrentCamera this calls fillView, which fits the bounds while keeping the
     * camera's current direction.
     */
    public void fillCamera() {
        fillCameras(getModelSceneBounds(), d_mainView.getCamera());
    }

    public void fillCameras(AABox bounds, Camera... cams) {
        for (Camera cam : cams) {
            AABox ubounds = new AABox(bounds);
            cam.ensureValidForReset(ubounds, 5);
            cam.fillView(ubounds, d_renderComp.getWidth(), d_renderComp.getHeight());
        }
    }

    public UIHook getResetViewOp() {
        return d_resetAllHook;
    }

    public UIHook getResetViewToSelOp() {
        return d_resetToSelectedHook;
    }

    /**
     * Rebuilds renderers of managers whose type is IEgressComp or one of its supertypes, which is
     * how the color-by actions take effect.
     */
    public void updateEgressColors() {
        updateAll(IEgressComp.class);
    }

    /**
     * In perspective views nothing is shown and the snapper is removed; in 2D, grid only shows the
     * grid, origin only snaps with setOriginOnly(true), both show both with grid snapping, and
     * neither removes the snapper from the locator.
     */
    private void updateGridSnapperDisplay() {
        boolean inOrtho = getMainView().getCamera() instanceof OrthoCamera;
        boolean showGrid = inOrtho && d_showSnapGridAction.isSelected();
        boolean showOrigin = inOrtho && d_showOriginAction.isSelected();
        boolean doSnap = showGrid || showOrigin;

        if (showGrid)
            d_gridScene.addRenderableObjects(d_gridSnapperDisp);
        else
            d_gridScene.removeRenderableObjects(d_gridSnapperDisp);

        if (showOrigin)
            d_originScene.addRenderableObjects(d_origin);
        else
            d_originScene.removeRenderableObjects(d_origin);

        if (doSnap)
            d_data.geomLocation.getLocator().add(d_gridSnapper);
        else
            d_data.geomLocation.getLocator().remove(d_gridSnapper);

        d_gridSnapper.setOriginOnly(showOrigin && !showGrid);
        d_gridSnapperDisp.setSpacing(d_gridSnapper.getSpacing().getValue(Geometry.LENGTH_UNIT));
    }

    /**
     * Everything stopAnimation needs to undo one session: its runner, the optional time panel and
     * the status pane indices.
     */
    private static class AnimInfo {
        public final MVAnimSession session;
        public final MVSessionRunner runner;
        public final Optional<Component> timeView;
        public final List<Integer> status;

        public AnimInfo(MVAnimSession session, MVSessionRunner runner, Optional<Component> timeView, List<Integer> status) {
            this.session = session;
            this.runner = runner;
            this.timeView = timeView;
            this.status = status;
        }
    }

    /**
     * Per-view-kind state: the render options for that kind of camera and the tool last current in
     * it.
     */
    private static class DrawMode {
        public Tool currentTool;
        public SceneRenderOptions props;

        public DrawMode() {
            // This default is replaced in the ModelView constructor by options built from
            // preferences.
            props = new SceneRenderOptions();
        }
    }

    /**
     * On F12 prints heap use before and after System.gc and runFinalization; values are whole
     * megabytes, so 512 MB total with 200 MB free reports 312 MB in use.
     */
    private static class GCListener extends KeyAdapter {
        @Override
        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_F12) {
                long memStart = Runtime.getRuntime().totalMemory() / 1024 / 1024 - Runtime.getRuntime().freeMemory() / 1024 / 1024;
                System.out.printf("in use before: %d MB%n", memStart);

                System.gc();
                System.runFinalization();
                long totMem = Runtime.getRuntime().totalMemory() / 1024 / 1024;
                long freeMem = Runtime.getRuntime().freeMemory() / 1024 / 1024;
                long memEnd = totMem - freeMem;

                System.out.printf("in use after: %d MB (freed %d MB)%n", memEnd, memStart - memEnd);
                System.out.printf("total: %d (%d) MB%n", totMem, freeMem);
            }
        }
    }

    private class TestAction extends guiAction {
        BufferedReader reader = null;

        public TestAction() {
            super("Test");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The clipboard is read only when no reader is open; later invocations continue from
            // the same reader.
            if (reader == null) {
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
                    try {
                        String text = (String) clipboard.getContents(this).getTransferData(DataFlavor.stringFlavor);
                        reader = new BufferedReader(new StringReader(text));
                    } catch (Exception ex) {
                        System.out.println("no clipboard text available");
                        return;
                    }
                }
            }

            parseCB();
        }

        /**
         * Handles one line per invocation and resets the camera after it; at end of text the
         * reader is dropped so the next invocation rereads the clipboard, and an IOException ends
         * the step without output.
         */
        private void parseCB() {
            try {
                String line = reader.readLine();
                if (line == null) {
                    reader = null;
                    return;
                }

                parseLine(line);
                resetCurrentCamera();
                d_renderComp.redraw();

                if (!reader.ready())
                    JOptionPane.showMessageDialog(null, "Done");
            } catch (IOException e) {
            }
        }

        private void parseLine(String line) {
        }
    }

    /**
     * A selected view action makes its predefined camera the main camera; deselection, as happens
     * when another view is chosen, is ignored.
     */
    private class ChangeViewListener extends AMerlinBoolAction {
        private int d_camera;

        public ChangeViewListener(String name, String tip, String iconPath, int camera) {
            // Icons are loaded from the given classpath resource through the system class loader.
            super(false, name, false, new ImageIcon(ClassLoader.getSystemResource(iconPath)));

            putValue(Action.SHORT_DESCRIPTION, tip);
            d_camera = camera;
        }

        @Override
        protected void work(MerlinData data, boolean selected) {
            if (!selected)
                return;

            setMainCamera(d_cameras[d_camera]);
            d_renderComp.repaint();
        }
    }

    /**
     * Used for the guide and system mouse toggles; updateCurrentTool rereads both selection states
     * and applies them to the current CursorTool.
     */
    private class ToolUpdateBoolAction extends AMerlinBoolAction {

        public ToolUpdateBoolAction(String name, boolean defSelected) {
            super(false, name, defSelected);
        }

        protected void work(MerlinData data, boolean on) {
            data.beginRead();
            try {
                updateCurrentTool();
            }
            finally {
                d_data.endRead();
            }
            d_renderComp.repaint();
        }
    }
    /**
     * Only the action that becomes selected passes its type to the agent renderer; deselections
     * are ignored.
     */
    private class SetEntityTypeAction extends SetPropAction {

        private final int d_type;

        public SetEntityTypeAction(String name, boolean defSelected, int type) {
            super(defSelected, name, null);
            this.d_type = type;
        }

        protected void setProp(boolean on) {
            if (!on)
                return;

            d_agentRenderer.setAgentType(d_type);
        }
    }

    /**
     * Runs under the data write lock because updateGridSnapperDisplay adds or removes the snapper
     * in d_data.geomLocation's locator; the repaint is handed to data.ui.
     */
    private class UpdateSnapGridAction extends AMerlinBoolAction {
        public UpdateSnapGridAction(String name, boolean defSelected) {
            super(true, name, defSelected);
        }

        @Override
        protected void work(MerlinData data, boolean on) {
            data.beginWrite();
            try {
                updateGridSnapperDisplay();
            }
            finally {
                data.endWrite();
            }
            data.ui(() -> repaint());
        }
    }

    /**
     * Holds the type and predicate registered with data.displayFilter; the wait cursor covers the
     * write-locked update.
     */
    private class FilterAction<T extends IMerlinObj> extends AMerlinBoolAction {
        private final Predicate<T> d_filter;
        private final Class<T> d_type;

        public FilterAction(String name, Icon icon, boolean defSeleted, Class<T> type, Predicate<T> filter) {
            super(true, name, defSeleted, icon);
            this.d_type = type;
            this.d_filter = filter;
        }

        @Override
        protected void work(MerlinData data, boolean on) {
            Application.getApp().beginWaitCursor();
            data.beginWrite();
            try {
                if (!on)
                    data.displayFilter.registerFilter(d_type, d_filter);
                else
                    data.displayFilter.removeFilter(d_type, d_filter);
            }
            finally {
                data.endWrite();
            }
            Application.getApp().endWaitCursor();
        }
    }

    // hides objects that are descendents of the root
    private static class DescendentFilter implements Predicate<IMerlinObj> {
        private final MerlinData d_data;
        private final IMerlinObj d_root;

        public DescendentFilter(MerlinData data, IMerlinObj root) {
            this.d_data = data;
            this.d_root = root;
        }

        /**
         * True for objects outside d_root's subtree and false for those inside it.
         */
        @Override
        public boolean test(IMerlinObj obj) {
            return !d_data.hierarchy.isDescendent(d_root, obj);
        }
    }

    /**
     * Sets the door draw option flag, then rebuilds corridor and connector renderers so the change
     * shows.
     */
    private class DoorDrawOptionsAction extends AMerlinBoolAction {
        private final int d_options;

        public DoorDrawOptionsAction(String name, int options, boolean defSeleted) {
            super(false, name, defSeleted, null);
            this.d_options = options;
        }

        protected void work(MerlinData data, boolean on) {
            d_dispProps.setDoorDrawOptions(d_options, on);
            updateAll(EgressCorridor.class);
            updateAll(IEgressConnector.class);
            repaint();
        }
    }

    /**
     * Sets the stair draw option flag and rebuilds corridor renderers only.
     */
    private class CorrDrawOptionsAction extends AMerlinBoolAction {
        private final int d_options;

        public CorrDrawOptionsAction(String name, int options, boolean defSeleted) {
            super(false, name, defSeleted, null);
            this.d_options = options;
        }

        protected void work(MerlinData data, boolean on) {
            d_dispProps.setStairDrawOptions(d_options, on);
            updateAll(EgressCorridor.class);
            repaint();
        }
    }

    private class ColorByAction extends AMerlinBoolAction {
        private final MerlinDispProps.ColorBy d_colorByType;

        public ColorByAction(MerlinDispProps.ColorBy type, String name) {
            super(false, name, false);
            this.d_colorByType = type;
        }

        @Override
        protected void work(MerlinData data, boolean on) {
            // Only the action that becomes selected applies its mode; the color mode is changed
            // under the data read lock.
            if (!on)
                return;

            data.beginRead();
            try {
                setMode();
            }
            finally {
                data.endRead();
            }

            repaint();
        }

        private void setMode() {
            d_dispProps.setColorBy(d_colorByType);
            updateEgressColors();
        }
    }

    /**
     * The initial hidden state matches the action's unselected default.
     */
    private class DisplayVisToggleAction extends AMerlinBoolAction {
        public DisplayVisToggleAction() {
            super(false, Intl.intl("Show Mesh Triangles"), false);
            d_navMeshTris.setVisible(false);
        }

        @Override
        protected void work(MerlinData data, boolean on) {
            data.beginRead();
            try {
                d_navMeshTris.setVisible(on);
            }
            finally {
                data.endRead();
            }
            d_renderComp.repaint();
        }
    }

    /**
     * Writes to the active mode's options only, so wireframe in 2D and in 3D are kept apart.
     */
    private class UseWireframeAction extends BooleanAction {
        private final boolean d_wireframe;

        public UseWireframeAction(String label, String tooltip, boolean defSelected, String iconPath, boolean wireframe) {
            super(label, defSelected, new ImageIcon(ClassLoader.getSystemResource(iconPath)));
            putValue(Action.SHORT_DESCRIPTION, tooltip);
            d_wireframe = wireframe;
        }

        @Override
        protected void stateChanged() {
            // Only the action that becomes selected writes, so the Wireframe/Solid pair sets true
            // or false without the deselected one undoing it.
            if (isSelected()) {
                d_drawMode.props.setDrawWireframe(d_wireframe);
                d_renderComp.repaint();
            }
        }
    }

    /**
     * The camera reset runs under the data read lock, since bounds come from scenes built from the
     * data.
     */
    private class ResetToAllObjectsAction extends AMerlinOp {

        @Override
        public void run(MerlinApp app, MerlinData data) {
            data.beginRead();
            try {
                resetCurrentCamera();
            }
            finally {
                data.endRead();
            }
            d_renderComp.repaint();
        }
    }

    private class ResetToSelectedObjectsAction extends AMerlinOp {

        @Override
        public void run(MerlinApp app, MerlinData data) {
            data.beginRead();
            try {
                // Uses deep-selected geometry sources; an empty result makes resetCurrentCamera
                // fall back to all scene bounds.
                resetCurrentCamera(data.selection.getDeepSelected(IMerlinGeomSrc.class));
            }
            finally {
                data.endRead();
            }
            d_renderComp.repaint();
        }
    }

    private class FillViewAction extends AMerlinOp {
        @Override
        public void run(MerlinApp app, MerlinData data) {
            data.beginRead();
            try {
                fillCamera();
            }
            finally {
                data.endRead();
            }
            d_renderComp.repaint();
        }
    }

    /**
     * These three subclasses each change one flag on the active mode's options.
     */
    private class ShowOutlinesAction extends SetPropAction {
        public ShowOutlinesAction(boolean defSelected) {
            super(defSelected, Intl.intl("Show Object Outlines for Imported Geometry"), "merlin/icons/outlines.png");
        }

        @Override
        protected void setProp(boolean on) {
            d_drawMode.props.setDrawOutlines(on);
        }
    }

    private class ShowTexturesAction extends SetPropAction {
        public ShowTexturesAction(boolean defSelected) {
            super(defSelected, Intl.intl("Show Materials"), "merlin/icons/textures.png");
        }

        @Override
        protected void setProp(boolean on) {
            d_drawMode.props.setShowMaterials(on);
        }
    }

    private class UseSmoothLightingAction extends SetPropAction {

        public UseSmoothLightingAction(boolean defSelected) {
            super(defSelected, Intl.intl("Use Smooth Lighting"), "merlin/icons/shaded.png");
        }

        @Override
        protected void setProp(boolean on) {
            d_drawMode.props.setSmoothLightingEnabled(on);
        }
    }

    /**
     * Wraps setProp in a wait cursor and the data read lock, then repaints and calls
     * Native.manager.flush(); the tooltip is the action name.
     */
    private abstract class SetPropAction extends AMerlinBoolAction {

        public SetPropAction(boolean defSelected, String name, String pathImage) {
            super(false, name, defSelected, pathImage == null ? null : new ImageIcon(ClassLoader.getSystemResource(pathImage)));
            putValue(Action.SHORT_DESCRIPTION, name);
        }

        @Override
        protected void work(MerlinData data, boolean selected) {
            Application.getApp().beginWaitCursor();
            
            data.beginRead();
            try {
                setProp(selected);
            } finally {
                data.endRead();
            }
            d_renderComp.repaint();
            Native.manager.flush();

            Application.getApp().endWaitCursor();
        }

        protected abstract void setProp(boolean selected);

    }

    /**
     * Used for the polygon, rectangle and thick-wall tools; through the four-argument
     * MerlinToolPropsInfo constructor they use the main scene and clear the selection on
     * activation.
     */
    private class GeomToolPropsInfo<T extends PlanarGeomBuilder> extends MerlinToolPropsInfo<T> {
        public GeomToolPropsInfo(MerlinTool<T> tool, APropEditPanel<T> editor, IPropsDisplay<T> dispListener, T props) {
            super(tool, editor, dispListener, props);
        }

        @Override
        public void activate() {
            super.activate();
        }
    }

    /**
     * Ties a tool to a props object that is pushed to the tool, its editor panel and its display
     * on every activation.
     */
    private class MerlinToolPropsInfo<PropType extends MerlinProps> extends ToolPropsInfo {
        public final PropType d_props;
        public final IPropsDisplay<? super PropType> d_propDisp;

        public MerlinToolPropsInfo(MerlinTool<PropType> tool, APropEditPanel<PropType> editor, IPropsDisplay<? super PropType> dispListener, PropType props) {
            // The short form targets the main scene and clears the selection when the tool becomes
            // current.
            this(d_mainScene, tool, editor, dispListener, props, true);
        }

        public MerlinToolPropsInfo(ModelScene scene, MerlinTool<PropType> tool, APropEditPanel<PropType> editor, IPropsDisplay<? super PropType> dispListener, PropType builder, boolean clearSel) {
            // The base record stores the display that the listener provides, so that display's
            // objects are what activate adds to the scene.
            super(scene, tool, editor, dispListener != null ? dispListener.getDisplay() : null, clearSel);
            d_props = builder;
            d_propDisp = dispListener;
        }

        public void setProps() {
            if (d_tool != null)
                ((MerlinTool) d_tool).setProps(d_props);

            if (d_editor != null)
                ((APropEditPanel) d_editor).setProps(d_props);

            if (d_propDisp != null)
                d_propDisp.setProps(d_props);
        }

        @Override
        public void activate() {
            // Props are pushed before the editor is shown and the display is added, so both start
            // from this tool's props object.
            setProps();

            super.activate();
        }

        @Override
        public void deactivate() {
            super.deactivate();
        }
    }

    /**
     * Stored as a modal tool's meta object: activate shows its editor and adds its display objects
     * to its scene, and deactivate removes those objects; the next tool's activation picks the
     * editor.
     */
    private class ToolPropsInfo {
        public final ModelScene d_scene;
        public final Tool d_tool;
        public final IPropEditor d_editor;
        public final IMerlinDisplay d_display;
        public final boolean d_clearSelOnActivate;

        /**
         * The short form uses the main scene and clears the selection when the tool becomes
         * current.
         */
        public ToolPropsInfo(Tool tool, IPropEditor editor,  IMerlinDisplay dispListener) {
            this(d_mainScene, tool, editor, dispListener, true);
        }

        public ToolPropsInfo(ModelScene scene, Tool tool, IPropEditor editor, IMerlinDisplay dispListener, boolean clearSel) {
            d_scene = scene;
            d_tool = tool;
            d_editor = editor;
            d_display = dispListener;
            d_clearSelOnActivate = clearSel;
        }

        public void activate() {
            d_toolPropsPanel.setEditor(d_editor);

            if (d_display != null)
                d_scene.addObjects(d_display.getDisplayObjs());
        }

        public void deactivate() {
            if (d_display != null)
                d_scene.removeObjects(d_display.getDisplayObjs());
        }
    }

    /**
     * Lets the selection editor panel use a ToolManager tool action as a plain Swing Action by
     * forwarding values, listeners and enabled state to it.
     */
    private static class SelPanelToolAction implements Action {

        private final ToolManager.ToolAction action;

        public SelPanelToolAction(ToolManager.ToolAction action) {
            this.action = action;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // A click flips the wrapped action's selected state instead of forwarding the
            // ActionEvent.
            action.setSelected(!action.isSelected());
        }

        @Override
        public void addPropertyChangeListener(PropertyChangeListener listener) {
            action.addPropertyChangeListener(listener);
        }

        @Override
        public void removePropertyChangeListener(PropertyChangeListener listener) {
            action.removePropertyChangeListener(listener);
        }

        @Override
        public Object getValue(String key) {
            return action.getValue(key);
        }

        @Override
        public void putValue(String key, Object value) {
            action.putValue(key, value);
        }

        @Override
        public boolean isEnabled() {
            return action.isEnabled();
        }

        @Override
        public void setEnabled(boolean b) {
            action.setEnabled(b);
        }



    }
}
