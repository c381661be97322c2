/*
 * Builds, for any model class, a bundle of behaviours (delete checks, visibility, and tree-view
 * name, icon, font, children, parent and errors) and caches it as an EntryPoint. The static
 * initializer stores one default per FuncType plus overrides keyed by class or interface. get
 * resolves each FuncType by walking the class, its superclass branch and its interfaces, and falls
 * back to the default when nothing matches. Many error getters call get again for children or a
 * superclass, so error reports nest and composites summarise counts. All registration happens in
 * the static block, which ends by building entry points for every registered class, so the cached
 * entry points see the full table.
 */
package merlin;

import java.awt.Font;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.swing.Icon;

import merlin.EntryPoint.Action;
import merlin.EntryPoint.Func;
import merlin.EntryPoint.Getter;
import merlin.EntryPoint.Setter;
import merlin.actions.RenameAction;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.camera.Camera;
import merlin.data.camera.CameraList;
import merlin.data.camera.CameraTour;
import merlin.data.camera.ICameraObj;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.SimError;
import merlin.data.egress.SimError.Level;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorGroup;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.elevators.ElevatorUtil;
import merlin.data.egress.elevators.IElevatorComp;
import merlin.data.egress.geom.EgressBlockage;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressDoorDir;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressComp.ConflictType;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.Wait;
import merlin.data.image.RasterImage;
import merlin.data.material.Material;
import merlin.data.material.MaterialDB;
import merlin.gui.guiUtil;
import merlin.mv.ModelView;
import merlin.mv.displays.IMerlinDispMgr;
import merlin.treeview.TVEntryPoint;

import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;

public class EntryPointFactory {
    /**
     * Cache of built entry points, one per class. get fills it and nothing removes entries. A
     * LinkedHashMap keeps creation order, which is the order getAll exposes.
     */
    private static final Map<Class, EntryPoint> s_entryPoints = new LinkedHashMap<Class, EntryPoint>();
    /**
     * Explicit registrations keyed by the pair (class or interface, function type). Registering
     * the same pair again replaces the earlier function. Insertion order drives the pre-build loop
     * at the end of the static block.
     */
    private static final Map<Pair<Class, FuncType>, Func> s_funcs = new LinkedHashMap<Pair<Class, FuncType>, Func>();
    /**
     * One fallback per FuncType. The static block registers one for every enum value, so findFunc
     * always has something to return.
     */
    private static final Map<FuncType, Func> s_defaults = new HashMap<FuncType, Func>();
    
    /**
     * Tree icons are loaded once at class initialisation at 16 pixels. Several are shared:
     * floorIcon serves Floor and FloorComposite, roomIcon serves rooms and GotoRooms, and
     * elevatorIcon and behaviorIcon are reused for GeomComposite groups.
     */
    public static Icon occupantIcon = guiUtil.loadMerlinIcon("occupant16.png", 16);
    public static Icon occupantGroupIcon = guiUtil.loadMerlinIcon("occ_group16.png", 16);
    public static Icon occupantProfileIcon = guiUtil.loadMerlinIcon("occ_profile16.png", 16);
    public static Icon cameraListIcon = guiUtil.loadMerlinIcon("cameras16.png", 16);
    public static Icon cameraIcon = guiUtil.loadMerlinIcon("camera16.png", 16);
    public static Icon cameraTourIcon = guiUtil.loadMerlinIcon("camera_tour16.png", 16);
    public static Icon floorIcon = guiUtil.loadMerlinIcon("floor16.png", 16);
    public static Icon stairsIcon = guiUtil.loadMerlinIcon("stairs216.png", 16);
    public static Icon exitIcon = guiUtil.loadMerlinIcon("exit16.png", 16);
    public static Icon doorIcon = guiUtil.loadMerlinIcon("door216.png", 16);
    public static Icon rampIcon = guiUtil.loadMerlinIcon("ramp16.png", 16);
    public static Icon roomIcon = guiUtil.loadMerlinIcon("openrect16.png", 16);
    public static Icon importedGeometry2DIcon = guiUtil.loadMerlinIcon("2Dgeometry16.png", 16);
    public static Icon importedGeometry3DIcon = guiUtil.loadMerlinIcon("block16_2.gif", 16);
    public static Icon importedGeometryGroupIcon = guiUtil.loadMerlinIcon("composite16.png", 16);
    public static Icon floorGroupIcon = guiUtil.loadMerlinIcon("mesh16.png", 16);
    public static Icon backgroundImageIcon = guiUtil.loadMerlinIcon("backgroundImage16.gif", 16);
    public static Icon blankIcon = guiUtil.loadMerlinIcon("blank16.png", 16);
    public static Icon behaviorIcon = guiUtil.loadMerlinIcon("script16.png", 16);
    public static Icon gotoIcon = guiUtil.loadMerlinIcon("flag16.png", 16);
    public static Icon waitIcon = guiUtil.loadMerlinIcon("clock16.png", 16);
    public static Icon elevatorIcon = guiUtil.loadMerlinIcon("elevator16.png", 16);
    
    /**
     * Tree-view base fonts, all 11-point sans serif. s_plain is the default; the other styles mark
     * active floors, working geometry groups and discharge rooms.
     */
    private static final Font s_plain = new Font("Sans Serif", Font.PLAIN, 11);
    private static final Font s_bold = new Font("Sans Serif", Font.BOLD, 11);
    private static final Font s_italic = new Font("Sans Serif", Font.ITALIC, 11);
    /**
     * deriveFont with both style bits keeps the 11-point size and adds bold to the italic face.
     */
    private static final Font s_italicBold = s_italic.deriveFont(Font.BOLD | Font.ITALIC);

    /**
     * Looks up by the runtime class, so a subclass instance is resolved through its own hierarchy
     * rather than that of the declared type. A null obj throws NullPointerException at getClass.
     */
    public static <T> EntryPoint<T> get(T obj) {
        // The raw Class cast lets the call bind to get(Class<T>) and come back typed as
        // EntryPoint<T>.
        return get((Class) obj.getClass());
    }

    /**
     * Synchronized, so only one entry point is built and stored per class. The static initializer
     * calls it, and many getters below call it again while the tree is being queried.
     */
    public static synchronized <T> EntryPoint<T> get(Class<T> cls) {
        @SuppressWarnings("unchecked")
        EntryPoint<T> ep = (EntryPoint<T>) s_entryPoints.get(cls);
        // Once cached, every later call for this class returns the same instance. That instance is
        // built from whatever registrations existed at the first request.
        if (ep != null) {
            return ep;
        }

        // Each of the twelve tree-view functions is resolved on its own, so one class can take its
        // name from an interface, its icon from its own registration and its errors from a
        // superclass. They are passed positionally in the order the TV_ constants are declared.
        // Several share the raw Getter cast, so swapping two of them would still compile but mix
        // up behaviours.
        TVEntryPoint tvEntryPoint = new TVEntryPoint((Getter) findFunc(cls, FuncType.TV_GetErrors), (Getter) findFunc(cls, FuncType.TV_GetName), //
                (Setter) findFunc(cls, FuncType.TV_SetName), (Getter) findFunc(cls, FuncType.TV_CanRename), (Getter) findFunc(cls, FuncType.TV_GetIcon), //
                (Getter) findFunc(cls, FuncType.TV_GetBaseFont), (Getter) findFunc(cls, FuncType.TV_IsVisible), (Getter) findFunc(cls, FuncType.TV_IsEnabled), //
                (Getter) findFunc(cls, FuncType.TV_GetForcedAutoexpand), (Getter) findFunc(cls, FuncType.TV_IsLeaf), (Getter) findFunc(cls, FuncType.TV_GetChildren), //
                (Getter) findFunc(cls, FuncType.TV_GetParent));

        // The six non-tree functions are passed in enum order as well. Because the casts check the
        // runtime type, a function registered under the wrong kind (for example a Getter under
        // Delete) throws ClassCastException here, when the entry point is built.
        ep = new EntryPoint<T>(cls, tvEntryPoint, (Action) findFunc(cls, FuncType.CheckDelete), //
                (Getter) findFunc(cls, FuncType.GetOtherDeleteObjs), //
                (Action) findFunc(cls, FuncType.Delete), (Getter) findFunc(cls, FuncType.IsAutoDeleteGroup), //
                (Getter) findFunc(cls, FuncType.IsVisible), (Setter) findFunc(cls, FuncType.SetVisible));
        s_entryPoints.put(cls, ep);
        return ep;
    }

    /**
     * Lets callers start from an immutable Collections.emptyList() or emptySet() and allocate only
     * when a first error appears. An empty input is replaced by a new ArrayDeque; a non-empty one
     * is appended to in place. Callers must keep the returned collection. Example: emptyList plus
     * e1 gives a new deque [e1]; that deque plus e2 gives the same deque holding [e1, e2].
     */
    private static Collection<SimError> lazyAdd(Collection<SimError> errors, SimError newError) {
        if (errors.isEmpty()) {
            errors = new ArrayDeque<SimError>();
        }
        errors.add(newError);
        return errors;
    }

    /**
     * Function slots that make up an entry point. The first six feed EntryPoint and the TV_ ones
     * feed TVEntryPoint, each in declaration order inside get. Every value has a default in the
     * static block.
     */
    private enum FuncType {
        CheckDelete, //
        GetOtherDeleteObjs, //
        Delete, //
        IsAutoDeleteGroup, //
        IsVisible, SetVisible, //
        TV_GetErrors, TV_GetName, TV_SetName, TV_CanRename, TV_GetIcon, TV_GetBaseFont, //
        TV_IsVisible, TV_IsEnabled, TV_GetForcedAutoexpand, TV_IsLeaf, //
        TV_GetChildren, TV_GetParent
    }
    
    /**
     * Getter that ignores both model and object and always returns the value it was built with. It
     * is used for defaults and for per-class constants such as icons. The same value instance goes
     * to every caller, which is why the defaults use immutable empty lists.
     */
    private static class ConstantGetter<T, ReturnT> implements EntryPoint.Getter<T, ReturnT> {
        private final ReturnT d_value;
        
        public ConstantGetter(ReturnT value) {
            d_value = value;
        }
        
        @Override
        public ReturnT get(final MerlinData model, final T obj) {
            return d_value;
        }
    }
    
    /**
     * Summary error produced by the Composite error getter. Its message is just the count in
     * decimal and its suggestion is empty. errorCount keeps the count as an int, so an enclosing
     * composite adds it up instead of counting the summary as a single error.
     */
    public static class CompositeSimError extends SimError {
        public final int errorCount;
        
        public CompositeSimError(final Level level, final int errorCount, final Collection<? extends IMerlinObj> causes) {
            super(level, Integer.toString(errorCount), "", causes);
            this.errorCount = errorCount;
        }
    }
    
    /**
     * Action that ignores model, object and argument and returns a fixed value. As the CheckDelete
     * default its null result means no objection; as the Delete default it reports false.
     */
    private static class NullAction<T, ReturnT, ArgT> implements EntryPoint.Action<T, ReturnT, ArgT> {
        private final ReturnT d_value;
        
        public NullAction(ReturnT value) {
            d_value = value;
        }
        
        @Override
        public ReturnT perform(final MerlinData model, final T obj, final ArgT arg) {
            return d_value;
        }
    }
    
    /**
     * Setter that discards the value. It is the default for SetVisible and TV_SetName, so types
     * without visibility or names accept those calls and change nothing.
     */
    private static class NullSetter<T, ArgT> implements EntryPoint.Setter<T, ArgT> {
        @Override
        public void set(final MerlinData model, final T obj, final ArgT value) {}
    }
    
    /**
     * Sets the fallback for one FuncType; a second call for the same type replaces the first.
     */
    private static void registerDefault(FuncType type, Func func) {
        s_defaults.put(type, func);
    }

    /**
     * Stores under the exact class or interface given. Lookup later walks supertypes, so a
     * registration on an interface covers each implementing class that has no hit earlier in
     * findFuncHelper's search order.
     */
    private static <T> void register(Class<T> cls, FuncType type, Func func) {
        s_funcs.put(new Pair<>(cls, type), func);
    }

    /**
     * The typed overloads let each registration be written as a Getter, Action or Setter with
     * checked parameter types. All of them end in the raw Func overload above.
     */
    private static <T, ReturnT> void register(Class<T> cls, FuncType type, EntryPoint.Getter<T, ReturnT> getter) {
        register(cls, type, (Func) getter);
    }

    private static <T, ReturnT, ArgT> void register(Class<T> cls, FuncType type, EntryPoint.Action<T, ReturnT, ArgT> action) {
        register(cls, type, (Func) action);
    }

    private static <T, ArgT> void register(Class<T> cls, FuncType type, EntryPoint.Setter<T, ArgT> setter) {
        register(cls, type, (Func) setter);
    }

    /**
     * Gives the class a TV_GetIcon that returns the same icon for every instance.
     */
    private static void registerIcon(Class cls, Icon icon) {
        register(cls, FuncType.TV_GetIcon, new ConstantGetter(icon));
    }

    //====================================================================================================================
    
    
    static {
        // Add all the default functions to the EntryPointFactory.  If a function type is not found for a class, these will be used instead.
        
        // General
        registerDefault(FuncType.CheckDelete, new NullAction(null));
        // With the default CheckDelete above, an object with no overrides adds no extra objects to
        // a deletion, reports false from Delete and is never an auto-delete group.
        registerDefault(FuncType.GetOtherDeleteObjs, new ConstantGetter(Collections.emptyList()));
        registerDefault(FuncType.Delete, new NullAction(false));
        registerDefault(FuncType.IsAutoDeleteGroup, new ConstantGetter(false));
        // Objects are visible unless their type overrides IsVisible, and SetVisible calls are
        // dropped.
        registerDefault(FuncType.IsVisible, new ConstantGetter(true));
        registerDefault(FuncType.SetVisible, new NullSetter());
        
        // TreeView
        registerDefault(FuncType.TV_GetErrors, new ConstantGetter(Collections.emptyList()));
        // A type without a name getter shows an empty label and cannot be renamed. With the
        // defaults below it is also an enabled, visible, non-auto-expanding leaf with no icon, no
        // parent, no children, no errors and the plain font.
        registerDefault(FuncType.TV_GetName, new ConstantGetter(""));
        registerDefault(FuncType.TV_SetName, new NullSetter());
        registerDefault(FuncType.TV_CanRename, new ConstantGetter(false));
        registerDefault(FuncType.TV_GetIcon, new ConstantGetter(null));
        registerDefault(FuncType.TV_GetBaseFont, new ConstantGetter(s_plain));
        registerDefault(FuncType.TV_IsVisible, new ConstantGetter(true));
        registerDefault(FuncType.TV_IsEnabled, new ConstantGetter(true));
        registerDefault(FuncType.TV_GetForcedAutoexpand, new ConstantGetter(false));
        // IMerlinObj overrides IsLeaf, GetChildren and GetParent, so these defaults only reach
        // types outside that interface.
        registerDefault(FuncType.TV_IsLeaf, new ConstantGetter(true));
        registerDefault(FuncType.TV_GetChildren, new ConstantGetter(Collections.emptyList()));
        registerDefault(FuncType.TV_GetParent, new ConstantGetter(null));
        
        
        // Fill in specific functions
        
        //-----------------------
        // MerlinData
        
        register(MerlinData.class, FuncType.TV_GetChildren, (data, obj) -> Arrays.asList(data.cameras, data.sceneGeom, data.profiles, data.behaviors, data.agents, data.elevators, data.floors));
        
        // Root errors are a flat concatenation, with no summary at this level. Each child of
        // data.getChildren() is dispatched through its own entry point, so a group child
        // contributes whatever its Composite or class-specific getter returns, often
        // CompositeSimError summaries. The source is data.getChildren(), not the tree-children
        // list registered just above.
        register(MerlinData.class, FuncType.TV_GetErrors, (data, obj) -> {
            List<SimError> MerlinDataErrors = new ArrayList<SimError>();
            for (IMerlinObj child : data.getChildren()) {
                // get(child) resolves by the child's runtime class, so each top-level group uses
                // its own error rules.
                MerlinDataErrors.addAll(EntryPointFactory.get(child).tvEntryPoint.getErrors(data, child));
            }
            return MerlinDataErrors;
        });

        //-----------------------
        // INamed
        register(INamed.class, FuncType.TV_GetName, new EntryPoint.Getter<INamed, String>() {
            @Override
            public String get(final MerlinData model, final INamed named) {
                return named.getName();
            }
        });

        // Renaming from the tree goes through RenameAction with a one-element list rather than
        // calling a setter on the object, so it takes the same route as other renames in the
        // model.
        register(INamed.class, FuncType.TV_SetName, new EntryPoint.Setter<INamed, String>() {
            @Override
            public void set(final MerlinData model, final INamed named, final String name) {
                RenameAction.rename(model, Arrays.asList((INamed) named), name);
            }
        });

        // Every INamed can be renamed in the tree; without this registration TV_CanRename defaults
        // to false.
        register(INamed.class, FuncType.TV_CanRename, new EntryPoint.Getter<INamed, Boolean>() {
            @Override
            public Boolean get(final MerlinData model, final INamed named) {
                return true;
            }
        });

        //-----------------------
        // All
        register(IMerlinObj.class, FuncType.TV_GetChildren, (data, obj) -> {
            // Children come straight from the object. IsLeaf below calls the same method, so a
            // node is a leaf exactly when it lists no children.
            return obj.getChildren();
        });
        
        // The parent comes from the model's hierarchy, not from the object itself. MaterialDB
        // overrides this to report none.
        register(IMerlinObj.class, FuncType.TV_GetParent, (data, obj) -> {
            return data.hierarchy.getParent(obj);
        });
      
        register(IMerlinObj.class, FuncType.TV_IsLeaf, (data, obj) -> {
            return obj.getChildren().isEmpty();
        });

        //-----------------------
        // Occupant Profile
        registerIcon(OccProfile.class, occupantProfileIcon);
        // Vetoes a deletion that would remove every profile; objs is the whole pending deletion
        // set. With profiles {A, B}, deleting {A} returns null (allowed), while deleting {A, B}
        // returns the exception. The result does not depend on which profile is asked.
        register(OccProfile.class, FuncType.CheckDelete, new Action<OccProfile, Exception, Set<? extends IMerlinObj>>() {
            @Override
            public Exception perform(final MerlinData model, final OccProfile prof, final Set<? extends IMerlinObj> objs) {
                if (objs.containsAll(model.profiles.getMembers())) {
                    return new Exception(Intl.intl("You must have at least one profile defined at all times."));
                }
                return null;
            }
        });
        
        // Occupant Profile Component
        registerIcon(OccProfileComp.class, occupantProfileIcon);

        //-----------------------
        // ICompElement
        
        register(ICompElement.class, FuncType.Delete, new Action<ICompElement, Boolean, Object>() {
            // Deletion removes the element from its parent composite in the model hierarchy, and
            // returns whatever remove reports. An element whose parent is not a Composite,
            // including one with no parent, reports false and stays where it is.
            @Override
            public Boolean perform(final MerlinData model, final ICompElement elem, final Object context) {
                Object parent = model.hierarchy.getParent(elem);
                if (!(parent instanceof Composite<?>)) {
                    return false;
                }
                Composite<?> comp = (Composite<?>) parent;
                return comp.remove(elem);
            }
        });

        register(ICompElement.class, FuncType.IsVisible, new Getter<ICompElement, Boolean>() {
            @Override
            public Boolean get(final MerlinData model, final ICompElement elem) {
                // The stored VISIBILITY flag counts as visible when it is absent or not a Boolean.
                // The model's display filter can still hide the element even when the flag is
                // true.
                Object objVisibility = elem.getProperty(MerlinData.VISIBILITY);
                boolean visible = objVisibility instanceof Boolean ? (Boolean) objVisibility : true;
                return visible && !model.displayFilter.filter(elem);
            }
        });
        
        // ENABLED follows the same rule: missing or non-Boolean means enabled.
        register(ICompElement.class, FuncType.TV_IsEnabled, new Getter<ICompElement, Boolean>() {
            @Override
            public Boolean get(final MerlinData model, final ICompElement elem) {
                Object objEnabled = elem.getProperty(MerlinData.ENABLED);
                return objEnabled instanceof Boolean ? (Boolean) objEnabled : true;
            }
        });
        
        register(ICompElement.class, FuncType.SetVisible, new Setter<ICompElement, Boolean>() {
            @Override
            public void set(final MerlinData model, final ICompElement elem, final Boolean visible) {
                // Only the flag is written; the display filter is left alone. A filtered element
                // therefore still reports invisible from IsVisible after SetVisible(true).
                elem.setProperty(MerlinData.VISIBILITY, visible);
            }
        });
        
        register(ICompElement.class, FuncType.TV_IsVisible, new Getter<ICompElement, Boolean>() {
            @Override
            public Boolean get(final MerlinData model, final ICompElement elem) {
                // Unlike IsVisible, the tree's visibility reads only the flag and ignores the
                // display filter.
                Object objVisibility = elem.getProperty(MerlinData.VISIBILITY);
                return objVisibility instanceof Boolean ? (Boolean) objVisibility : true;
            }
        });

        //-----------------------
        // Composite
        
        register(Composite.class, FuncType.GetOtherDeleteObjs, new Getter<Composite<?>, Collection<? extends IMerlinObj>>() {
            @Override
            public Collection<? extends IMerlinObj> get(final MerlinData model, final Composite<?> comp) {
                // All children write into one set, so an object contributed by several children is
                // listed once.
                Set<IMerlinObj> objs = new LinkedIdentityHashSet<IMerlinObj>();
                Collection<?> children = comp.getChildren();
                // Each child may add further objects that must be deleted along with it
                for (Object obj : children) {
                    @SuppressWarnings("unchecked")
                    EntryPoint<Object> ep = EntryPointFactory.get(obj);
                    // The cast requires every child to be an IMerlinObj; a child of any other type
                    // throws ClassCastException here.
                    ep.getOtherDeleteObjs(model, objs, (IMerlinObj) obj);
                }
                return objs;
            }
        });
        
        register(Composite.class, FuncType.TV_GetErrors, new Getter<Composite<?>, Collection<? extends SimError>>() {
            @Override
            public Collection<? extends SimError> get(final MerlinData model, final Composite<?> comp) {
                // Only members that are ICompElement are examined; other member types add nothing
                // to the summary.
                Collection<? extends ICompElement> children = comp.getMembers(ICompElement.class);
                int numModerate = 0, numCritical = 0;
                List<IMerlinObj> modCauses = new ArrayList<IMerlinObj>(), critCauses = new ArrayList<IMerlinObj>();
                for (ICompElement child : children) {
                    // SimErrors from all children
                    EntryPoint<ICompElement> ep = EntryPointFactory.get(child);
                    for (SimError err : ep.tvEntryPoint.getErrors(model, child)) {
                        // A nested summary adds its stored count, and any other error adds 1.
                        // Children reporting CRITICAL (plain), MODERATE CompositeSimError(3) and
                        // MODERATE (plain) give numModerate 4 and numCritical 1.
                        int errCount = (err instanceof CompositeSimError) ? ((CompositeSimError)err).errorCount : 1;
                        // Every level other than CRITICAL is folded into the moderate count.
                        if (err.level == Level.CRITICAL) {
                            numCritical += errCount;
                            // Causes are appended as lists, so an object behind several errors
                            // appears once per error.
                            critCauses.addAll(err.causeObjs);
                        } else {
                            numModerate += errCount;
                            modCauses.addAll(err.causeObjs);
                        }
                    }
                }
                
                // With no errors the shared immutable empty list is returned, and callers must not
                // add to it.
                if (numModerate <= 0 && numCritical <= 0) { return Collections.emptyList(); }
                
                // Build one composite error for each level
                List<SimError> errorList = new ArrayList<SimError>(2);
                // The moderate summary comes first. The example above yields [MODERATE "4",
                // CRITICAL "1"], and each summary carries the collected causes for its level.
                if (numModerate > 0) { errorList.add(new CompositeSimError(Level.MODERATE, numModerate, modCauses)); }
                if (numCritical > 0) { errorList.add(new CompositeSimError(Level.CRITICAL, numCritical, critCauses)); }
                return errorList;
            }
        });
        
        //-----------------------
        // GeomComposite
        
        register(GeomComposite.class, FuncType.TV_GetBaseFont, new EntryPoint.Getter<GeomComposite, Font>() {
            @Override
            public Font get(final MerlinData model, final GeomComposite comp) {
                // The active floor's working geometry group is shown in italics.
                if (model.floors.getActive().getWorkingGeomGroup() == comp) {
                    return s_italic;
                } else {
                    // Falls back to the entry point of GeomComposite's static superclass. That
                    // lookup never reaches this registration, so there is no recursion. For a
                    // subclass of GeomComposite the fallback still jumps straight past
                    // GeomComposite.
                    return EntryPointFactory.get(GeomComposite.class.getSuperclass()).tvEntryPoint.getBaseFont(model, comp);
                }
            }
        });
        
        register(GeomComposite.class, FuncType.TV_GetIcon, new EntryPoint.Getter<GeomComposite, Icon>() {
            @Override
            public Icon get(final MerlinData model, final GeomComposite comp) {
                // The icon follows the top-level group that contains the composite, tested in this
                // order. blankIcon is used when the composite lies under none of the four.
                if (model.hierarchy.isDescendent(model.sceneGeom, comp)) {
                    return importedGeometryGroupIcon;
                } else if (model.hierarchy.isDescendent(model.floors, comp)) {
                    return floorGroupIcon;
                } else if (model.hierarchy.isDescendent(model.behaviors, comp)) {
                    return behaviorIcon;
                } else if (model.hierarchy.isDescendent(model.elevators, comp)) {
                    return elevatorIcon;
                } else {
                    return blankIcon;
                }
            }
        });
        
        //-----------------------
        // Occupant
        registerIcon(EgressAgent.class, occupantIcon);
        
        register(EgressAgent.class, FuncType.TV_GetErrors, new Getter<EgressAgent, Collection<? extends SimError>>() {
            @Override
            public Collection<? extends SimError> get(final MerlinData model, final EgressAgent agent) {
                // Four independent checks, so one occupant can carry several errors. Being outside
                // any room and overlapping a room boundary are CRITICAL; overlapping other
                // occupants and failing the location filter are MODERATE.
                OccLocation location = agent.getLocInfo();
                List<SimError> errorList = new ArrayList<SimError>(3);
                
                if (location.room == null) {
                    String message = String.format(Intl.intl("%s is not in a room."), agent.getName());
                    String suggestion = Intl.intl("Delete or move to a room.");
                    errorList.add(new SimError(Level.CRITICAL, message, suggestion, agent));
                }
                if (location.isOverlappingAgents()) {
                    String message = String.format(Intl.intl("%s is overlapping other occupants."), agent.getName());
                    String suggestion = Intl.intl("Delete or move to avoid overlap.");
                    errorList.add(new SimError(Level.MODERATE, message, suggestion, agent));
                }
                if (location.overlapsWalls) {
                    String message = String.format(Intl.intl("%s is overlapping a room boundary."), agent.getName());
                    String suggestion = Intl.intl("Delete or move to avoid overlap.");
                    errorList.add(new SimError(Level.CRITICAL, message, suggestion, agent));
                }
                if (location.failsFilter) {
                    String message = String.format(Intl.intl("%s should not be placed on stairs."), agent.getName());
                    String suggestion = Intl.intl("Delete or move to another location.");
                    errorList.add(new SimError(Level.MODERATE, message, suggestion, agent));
                }
                return errorList;
            }
        });
        
        //-----------------------
        // EgressAgentComp
        registerIcon(EgressAgentComp.class, occupantGroupIcon);
        
        register(EgressAgentComp.class, FuncType.IsAutoDeleteGroup, new Getter<EgressAgentComp, Boolean>() {
            @Override
            public Boolean get(final MerlinData model, final EgressAgentComp obj) {
                // Every occupant group counts as an auto-delete group except the model's top-level
                // agents group.
                return obj != model.agents;
            }
        });

        //-----------------------
        // CameraList
        registerIcon(CameraList.class, cameraListIcon);
        
        register(CameraList.class, FuncType.IsAutoDeleteGroup, new Getter<CameraList, Boolean>() {
            @Override
            public Boolean get(final MerlinData model, final CameraList obj) { 
                // Same rule as occupant groups: only the model's root camera list is excluded.
                return model.cameras != obj; 
            }
        });

        //-----------------------
        // Camera
        registerIcon(Camera.class, cameraIcon);

        //-----------------------
        // CameraTour
        registerIcon(CameraTour.class, cameraTourIcon);

        //-----------------------
        // ICameraObj
        register(ICameraObj.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter(true));

        //-----------------------
        // Floor
        registerIcon(Floor.class, floorIcon);
        
        register(Floor.class, FuncType.TV_GetBaseFont, new EntryPoint.Getter<Floor, Font>() {
            @Override
            public Font get(final MerlinData model, final Floor floor) {
                // isWorking holds when this floor is itself the active floor's working geometry
                // group. An active floor that is its own working group gets italic bold; an active
                // floor working elsewhere gets bold; a non-active working floor gets italic.
                boolean isActive = model.floors.getActive() == floor;
                boolean isWorking = model.floors.getActive().getWorkingGeomGroup() == floor;
                if (isActive && isWorking) {
                    return s_italicBold;
                } else if (isActive) {
                    return s_bold;
                } else if (isWorking) {
                    return s_italic;
                } else {
                    // Otherwise delegates to the entry point of Floor's static superclass, through
                    // its tree-view getFont.
                    return EntryPointFactory.get(Floor.class.getSuperclass()).tvEntryPoint.getFont(model, floor);
                }
            }
        });
        
        register(Floor.class, FuncType.CheckDelete, new Action<Floor, Exception, Set<? extends IMerlinObj>>() {
            @Override
            public Exception perform(final MerlinData model, final Floor floor, final Set<? extends IMerlinObj> objs) {
                // The active floor is compared by identity with model.activeFloor(), and its
                // deletion is refused with a message.
                if (floor == model.activeFloor()) {
                    return new Exception(Intl.intl("The active floor cannot be deleted."));
                }
                return null;
            }
        });
        
        register(Floor.class, FuncType.GetOtherDeleteObjs, new Getter<Floor, Collection<? extends IMerlinObj>>() {
            @Override
            public Collection<? extends IMerlinObj> get(final MerlinData model, final Floor floor) {
                // Deleting a non-active floor also deletes all its children. The active floor
                // contributes nothing extra, because CheckDelete already refuses it.
                if (floor != model.activeFloor()) {
                    return floor.getChildren();
                }
                return Collections.emptyList();
            }
        });

        //-----------------------
        // FloorComposite
        registerIcon(FloorComposite.class, floorIcon);
        
        //-----------------------
        // Egress Component
        register(IEgressComp.class, FuncType.TV_GetErrors, new Getter<IEgressComp, Collection<? extends SimError>>() {
            @Override
            public Collection<? extends SimError> get(final MerlinData model, final IEgressComp comp) {
                // Starts immutable; lazyAdd swaps in a mutable deque at the first error, so
                // components without conflicts allocate nothing.
                Collection<SimError> errors = Collections.emptyList();
                String message, suggestion;
                boolean nonManifold = false;
                // Each EDGE conflict adds its own overlap error naming the other component (v1).
                // NON_MANIFOLD conflicts only set a flag, so they are reported once. Example:
                // [EDGE with B, NON_MANIFOLD, NON_MANIFOLD] yields two errors, one overlap and one
                // connection message.
                for (Pair<IEgressComp, ConflictType> conflict : comp.getConflicts()) {
                    message = "";
                    suggestion = "";
                    switch (conflict.v2) {
                    case EDGE:
                        message = String.format(Intl.intl("%1$s overlaps %2$s."), comp.getName(), conflict.v1.getName());
                        suggestion = Intl.intl("Adjust edges so components no longer overlap.");
                        break;
                    case NON_MANIFOLD:
                        nonManifold = true;
                        break;
                    }
                    // Conflict types that leave the message empty add nothing inside the loop.
                    if (!message.isEmpty()) {
                        errors = lazyAdd(errors, new SimError(Level.MODERATE, message, suggestion, comp));
                    }
                }
                if (nonManifold) {
                    message = suggestion = "";
                    // The single non-manifold error is worded for doors or for corridors according
                    // to the component's type.
                    if (comp instanceof EgressDoor) {
                        message = String.format(Intl.intl("%s must be connected to exactly one or two rooms."), comp.getName());
                    } else if (comp instanceof EgressCorridor) {
                        message = String.format(Intl.intl("Each end of %s must be connected to an outer edge of exactly one room."), comp.getName());
                    }
                    errors = lazyAdd(errors, new SimError(Level.MODERATE, message, suggestion, comp));
                }
                return errors;
            }
        });
        
        //-----------------------
        // Room
        registerIcon(IEgressOccupiable.class, roomIcon);

        register(IEgressOccupiable.class, FuncType.GetOtherDeleteObjs, new Getter<IEgressOccupiable, Collection<? extends IMerlinObj>>() {
            @Override
            public Collection<? extends IMerlinObj> get(final MerlinData model, final IEgressOccupiable room) {
                // Deleting a room also deletes its occupants and waypoints; the list is pre-sized
                // to their total.
                List<IMerlinObj> objs = new ArrayList<IMerlinObj>(room.getOccupants().size() + room.getWaypoints().size());
                objs.addAll(room.getOccupants());
                objs.addAll(room.getWaypoints());
                return objs;
            }
        });

        //-----------------------
        // IEgressConnector
        register(IEgressConnector.class, FuncType.TV_GetIcon, new EntryPoint.Getter<IEgressConnector, Icon>() {
            @Override
            public Icon get(final MerlinData model, final IEgressConnector obj) {
                // Chosen on each call, so changing whether a connector is an exit changes its icon
                // without re-registering anything.
                return obj.isExit() ? exitIcon : doorIcon;
            }
        });

        //-----------------------
        // EgressStair
        registerIcon(EgressStair.class, stairsIcon);

        //-----------------------
        // EgressCorridor
        registerIcon(EgressCorridor.class, rampIcon);
        
        register(EgressCorridor.class, FuncType.TV_GetErrors, new EntryPoint.Getter<EgressCorridor, Collection<? extends SimError>>() {
            @Override
            public Collection<? extends SimError> get(final MerlinData model, final EgressCorridor corr) {
                @SuppressWarnings({ "rawtypes", "unchecked" })
                EntryPoint<IEgressComp> compEP = EntryPointFactory.get((Class) IEgressComp.class);
                Collection<SimError> errors = Collections.emptyList();
                // Add all errors from IEgressComps
                for (SimError error : compEP.tvEntryPoint.getErrors(model, corr)) {
                    errors = lazyAdd(errors, error);
                }
                // Error checking for disconnected stairs and ramps
                IEgressOccupiable room1 = corr.getDoor1().getRoom();
                IEgressOccupiable room2 = corr.getDoor2().getRoom();
                if (room1 == null && room2 == null) {
                    errors = lazyAdd(errors, new SimError(Level.MODERATE, // level
                            String.format(Intl.intl("%s is not connected to any rooms."), corr.getName()), // message
                            Intl.intl("Delete or adjust handles to connect to a room."), // resolution
                            corr // objects to highlight
                    ));
                } else if (room1 instanceof ElevatorRoom || room2 instanceof ElevatorRoom) {
                    errors = lazyAdd(errors, new SimError(Level.MODERATE, // level
                            Intl.intl("Stairs and ramps may not be connected to elevators."), // message
                            Intl.intl("Remove this object or reconnect to a non-elevator room."), // resolution
                            corr // objects to highlight
                    ));
                }
                if (room1 == null || room2 == null) {
                    // The wording says stairway for EgressStair instances and ramp for any other
                    // corridor.
                    String message = corr instanceof EgressStair ? //
                            Intl.intl("Disconnected Stairway") : Intl.intl("Disconnected Ramp");
                    errors = lazyAdd(errors, new SimError(Level.MODERATE, // level
                            message, // message
                            Intl.intl("Modify geometry or add a landing."), // resolution
                            corr // objects to highlight
                    ));
                }
                return errors;
            }
        });

        //-----------------------
        // Egress Door
        register(EgressDoor.class, FuncType.TV_GetErrors, new EntryPoint.Getter<EgressDoor, Collection<? extends SimError>>() {
            @Override
            public Collection<? extends SimError> get(final MerlinData model, final EgressDoor obj) {
                @SuppressWarnings({ "rawtypes", "unchecked" })
                EntryPoint<IEgressComp> compEP = EntryPointFactory.get((Class) IEgressComp.class);
                // Starts as an immutable empty set that lazyAdd replaces at the first error.
                Collection<SimError> errors = Collections.emptySet();
                // Add all errors from IEgressComps
                for (SimError error : compEP.tvEntryPoint.getErrors(model, obj)) {
                    errors = lazyAdd(errors, error);
                }
                // Error checking for room connections
                String msg = null, resolution = null;
                IEgressOccupiable room1 = obj.getRoom1();
                IEgressOccupiable room2 = obj.getRoom2();
                // At most one connection problem is reported, always CRITICAL, and the first match
                // in this order wins: no rooms; one room on a non-exit door; a non-elevator door
                // touching an ElevatorRoom. An exit with only one room skips the second test and
                // can still hit the third.
                if (room1 == null && room2 == null) {
                    msg = String.format(Intl.intl("%s is not connected to any elements."), obj.getName());
                    resolution = Intl.intl("Delete door.");
                } else if (((room1 == null || room2 == null) && !obj.isExit())) {
                    msg = String.format(Intl.intl("Non-exit, %s, is only connected to one room."), obj.getName());
                    resolution = Intl.intl("Delete or adjust handles to connect to another room.");
                } else if (!(obj instanceof ElevatorDoor) && //
                        (room1 instanceof ElevatorRoom || room2 instanceof ElevatorRoom)) {
                    msg = String.format(Intl.intl("Doors may not be connected to an existing elevator."));
                    resolution = Intl.intl("Remove this door or reconnect to a non-elevator room.");
                }
                if (msg != null) {
                    errors = lazyAdd(errors, new SimError(Level.CRITICAL, msg, resolution, // causes
                            obj));
                }
                // Check for oneway doors on exits
                if (obj.isExit() && obj.getDirection() != EgressDoorDir.ALL) {
                    msg = Intl.intl("Oneway markings on exits are ignored.");
                    resolution = Intl.intl("Remove oneway marking on exit.");
                    errors = lazyAdd(errors, new SimError(Level.MODERATE, msg, resolution, obj));
                }
                return errors;
            }
        });
        
        //-----------------------
        // Elevator
        register(Elevator.class, FuncType.IsAutoDeleteGroup, new ConstantGetter(true));
        
        register(Elevator.class, FuncType.TV_GetErrors, new Getter<Elevator, Collection<? extends SimError>>() {
            @Override
            public Collection<? extends SimError> get(final MerlinData model, final Elevator elevator) {
                @SuppressWarnings({ "rawtypes", "unchecked" })
                EntryPoint<Elevator> ep = (EntryPoint) EntryPointFactory.get(elevator.getClass().getSuperclass());
                
                Collection<? extends SimError> errs = ep.tvEntryPoint.getErrors(model, elevator);
                Collection<? extends IMerlinObj> children = elevator.getChildren();
                
                // Fill rest of list with errors from children
                List<SimError> errorList = new ArrayList<SimError>(errs);
                for (IMerlinObj child : children) {
                    errorList.addAll(EntryPointFactory.get(child).tvEntryPoint.getErrors(model, child));
                }
                
                // check that the elevator's discharge floor is assigned.
                if (elevator.getDischargeFloor() == null) {
                    Object objEnabled = elevator.getProperty(MerlinData.ENABLED);
                    // The discharge-floor error is raised only when ENABLED is stored as Boolean
                    // true. A missing or non-Boolean property counts as disabled here, the reverse
                    // of the TV_IsEnabled default.
                    if ((objEnabled instanceof Boolean) && (Boolean)objEnabled) {
                        // elevator is enabled
                        errorList.add(new SimError(Level.CRITICAL,
                                Intl.intl("Elevator is not connected at its discharge floor."),
                                Intl.intl("Make sure the elevator's doors are enabled at the discharge floor or change the elevator's discharge floor."),
                                elevator));
                    }
                }
                
                return errorList;
            }
        });
        
        //-----------------------
        // ElevatorGroup
        register(ElevatorGroup.class, FuncType.TV_GetErrors, new Getter<ElevatorGroup, Collection<? extends SimError>>() {
            @Override
            public Collection<? extends SimError> get(final MerlinData model, final ElevatorGroup group) {
                @SuppressWarnings({ "rawtypes", "unchecked" })
                EntryPoint<ElevatorGroup> ep = (EntryPoint) EntryPointFactory.get(group.getClass().getSuperclass());
                
                Collection<? extends SimError> errs = ep.tvEntryPoint.getErrors(model, group);
                Collection<? extends IMerlinObj> children = group.getChildren();
                
                // Fill rest of list with errors from children
                List<SimError> errorList = new ArrayList<SimError>(errs);
                for (IMerlinObj child : children) {
                    errorList.addAll(EntryPointFactory.get(child).tvEntryPoint.getErrors(model, child));
                }
                
                // Check that the elevators in the group have the same discharge floors; adds an error if not.
                Optional<Floor> oDischargeFloor = Optional.empty();
                // Discharge floors are compared by identity against the first one found. For
                // elevators on F1, none, F1 and F2, the error fires at F2 and the loop stops, so a
                // group gets at most one such error. All-equal or all-missing floors give none.
                for (Elevator elevator : group.flatten(Elevator.class)) {
                    Floor dischargeFloor = elevator.getDischargeFloor();
                    // Elevators without a discharge floor are reported by the Elevator itself
                    if (dischargeFloor == null) { continue; }
                    if (!oDischargeFloor.isPresent()) {
                        oDischargeFloor = Optional.of(dischargeFloor);
                    }
                    else if (oDischargeFloor.get() != dischargeFloor) {
                        errorList.add(new SimError(Level.MODERATE,
                                Intl.intl("Elevators in the same group (call set) should have the same discharge floor. Different floors may produce unknown behavior."),
                                Intl.intl("Set all elevators in the group to the same discharge floor."),
                                group));
                        break;
                    }
                }
                
                return errorList;
            }
        });
        
        //-----------------------
        // IElevatorComp
        register(IElevatorComp.class, FuncType.CheckDelete, new Action<IElevatorComp, Exception, Set<? extends IMerlinObj>>() {
            @Override
            public Exception perform(final MerlinData model, final IElevatorComp obj, final Set<? extends IMerlinObj> comps) {
                // Elevator parts may be deleted only as part of removing the whole elevator:
                // either the parent Elevator is in the set or all its children are. A part whose
                // parent is not an Elevator is always refused. For rooms R1, R2 and door D,
                // deleting {R1} is refused, while {R1, R2, D} or {elevator} is allowed.
                Object parent = model.hierarchy.getParent(obj);
                if (parent instanceof Elevator) {
                    Elevator elevator = (Elevator) parent;
                    if (comps.contains(elevator) || comps.containsAll(elevator.getChildren())) {
                        return null;
                    }
                }
                return new Exception(Intl.intl("Elevator rooms and doors cannot be individually deleted."));
            }
        });
        
        //-----------------------
        // ElevatorRoom
        register(ElevatorRoom.class, FuncType.TV_GetBaseFont, new Getter<ElevatorRoom, Font>() {
            @Override
            public Font get(final MerlinData model, final ElevatorRoom elevRoom) {
                // Bold marks the room that its parent elevator reports as the discharge room. The
                // parent is taken from the model hierarchy here.
                Object objParent = model.hierarchy.getParent(elevRoom);
                if (objParent instanceof Elevator && ((Elevator)objParent).getDischargeRoom() == elevRoom) {
                    return s_bold;
                } else {
                    @SuppressWarnings({ "rawtypes", "unchecked" })
                    TVEntryPoint<ElevatorRoom> superTVEP = (TVEntryPoint) EntryPointFactory.get(ElevatorRoom.class.getSuperclass()).tvEntryPoint;
                    return superTVEP.getBaseFont(model, elevRoom);
                }
            }
        });
        
        register(ElevatorRoom.class, FuncType.TV_GetErrors, new Getter<ElevatorRoom, Collection<? extends SimError>>() {
            @Override
            public Collection<? extends SimError> get(final MerlinData model, final ElevatorRoom elevRoom) {
                @SuppressWarnings({ "rawtypes", "unchecked" })
                EntryPoint<ElevatorRoom> ep = (EntryPoint) EntryPointFactory.get(elevRoom.getClass().getSuperclass());
                
                Collection<? extends SimError> errs = ep.tvEntryPoint.getErrors(model, elevRoom);
                Collection<? extends IMerlinObj> children = elevRoom.getChildren();
                
                // Fill rest of list with errors from children
                List<SimError> errorList = new ArrayList<SimError>(errs);
                for (IMerlinObj child : children) {
                    errorList.addAll(EntryPointFactory.get(child).tvEntryPoint.getErrors(model, child));
                }
                
                // Collects the distinct floors reached through this level's elevator doors,
                // skipping doors that resolve to no floor. Two doors on F1 and one on F2 give a
                // size of 2 and a CRITICAL error quoting 2.
                Set<Floor> floors = new LinkedIdentityHashSet<Floor>();
                for (ElevatorDoor door : elevRoom.getElevatorDoors()) {
                    Floor floor = ElevatorUtil.getFloor(model, elevRoom, door);
                    if (floor != null) { floors.add(floor); }
                }
                if (floors.size() > 1) {
                    errorList.add(new SimError(Level.CRITICAL,
                            String.format(Intl.intl("Elevator level is connected to %d floors.  It must only be connected to one."), floors.size()),
                            Intl.intl("Move all rooms connected to the elevator level to the same floor."),
                            elevRoom));
                }
                
                // With at least one floor, counts how many levels of the parent elevator resolve
                // to each floor, then looks up the first floor in this level's set. For levels
                // L1→F1, L2→F1 and L3→F2, checking L1 finds F1 counted twice and reports; checking
                // L3 finds a count of 1 and does not.
                if (floors.size() >= 1) {
                    // The parent here comes from the room's own getParent and is cast to Elevator.
                    // A parent of another type throws ClassCastException.
                    Elevator elevator = (Elevator)elevRoom.getParent();
                    if (elevator != null) {
                        Map<Floor,Integer> elevatorFloorCounts = new IdentityHashMap<Floor,Integer>();
                        for (ElevatorRoom rm : elevator.getMembers(ElevatorRoom.class)) {
                            // The per-level floor uses the two-argument ElevatorUtil.getFloor, and
                            // levels with no floor are left out of the counts.
                            Floor floor = ElevatorUtil.getFloor(model, rm);
                            if (floor == null) { continue; }
                            
                            Integer floorCount = elevatorFloorCounts.get(floor);
                            if (floorCount == null) {
                                elevatorFloorCounts.put(floor, 1);
                            } else {
                                elevatorFloorCounts.put(floor, ++floorCount);
                            }
                        }
                        Integer floorCount = elevatorFloorCounts.get(floors.iterator().next());
                        if (floorCount != null && floorCount > 1) {
                            errorList.add(new SimError(Level.CRITICAL,
                                    Intl.intl("Multiple elevator levels connected to one floor."),
                                    Intl.intl("This elevator level must be connected to its own floor."),
                                    elevRoom));
                        }
                    } else {
                        // A null parent gives an invalid-state error instead. It is only checked
                        // once a floor was found.
                        errorList.add(new SimError(Level.CRITICAL,
                                Intl.intl("This elevator is in an invalid state."),
                                Intl.intl("elevatorRoom.getParent() is returning null."),
                                elevRoom));
                    }
                }
                
                return errorList;
            }
        });
        
        //-----------------------
        // ElevatorDoor
        register(ElevatorDoor.class, FuncType.TV_GetErrors, new Getter<ElevatorDoor, Collection<? extends SimError>>() {
            @Override
            public Collection<? extends SimError> get(final MerlinData model, final ElevatorDoor elevDoor) {
                @SuppressWarnings({ "rawtypes", "unchecked" })
                EntryPoint<ElevatorDoor> ep = (EntryPoint) EntryPointFactory.get(elevDoor.getClass().getSuperclass());
                
                Collection<? extends SimError> errs = ep.tvEntryPoint.getErrors(model, elevDoor);
                
                // Fires only when the two sides are different ElevatorRooms; the same room on both
                // sides does not count.
                if ((elevDoor.getRoom1() instanceof ElevatorRoom) && (elevDoor.getRoom2() != elevDoor.getRoom1()) && (elevDoor.getRoom2() instanceof ElevatorRoom)) {
                    SimError err = new SimError(Level.CRITICAL,
                            Intl.intl("Elevator doors can only be connected to one elevator."),
                            Intl.intl("Delete one of the elevators."),
                            elevDoor);
                    // errs is wildcard-typed and may be an immutable collection, so a new list is
                    // built before adding. Otherwise the inherited collection is returned
                    // unchanged.
                    List<SimError> errList = new ArrayList<SimError>(errs);
                    errList.add(err);
                    return errList;
                }
                
                return errs;
            }
        });

        //-----------------------
        // Egress Blockage
        register(EgressBlockage.class, FuncType.Delete, new Action<EgressBlockage, Boolean, Object>() {
            @Override
            public Boolean perform(final MerlinData model, final EgressBlockage blockage, final Object obj) {
                // Deletion goes through the owning room's removeBlockage, and its result becomes
                // the Delete result.
                return blockage.getRoom().removeBlockage(blockage, true);
            }
        });

        //-----------------------
        // Imported Geometry
        register(ImportedGeom.class, FuncType.TV_GetIcon, new EntryPoint.Getter<ImportedGeom, Icon>() {
            @Override
            public Icon get(final MerlinData model, final ImportedGeom geom) {
                // Uses the 3D icon when getNumPrims(1) reports any primitives and the 2D icon
                // otherwise, evaluated on each call.
                return geom.getGeom().getNumPrims(1) > 0 ? importedGeometry3DIcon : importedGeometry2DIcon;
            }
        });

        //-----------------------
        // Background Image
        registerIcon(RasterImage.class, backgroundImageIcon);

        //-----------------------
        // Behavior
        registerIcon(Behavior.class, behaviorIcon);
        
        register(Behavior.class, FuncType.CheckDelete, new Action<Behavior, Exception, Set<? extends IMerlinObj>>() {
            @Override
            public Exception perform(final MerlinData model, final Behavior behavior, final Set<? extends IMerlinObj> objs) {
                // Same rule as occupant profiles: a deletion set containing every behavior is
                // refused, whichever behavior is asked.
                if (objs.containsAll(model.behaviors.getMembers())) {
                    return new Exception(Intl.intl("You must have at least one behavior defined at all times."));
                }
                return null;
            }
        });
        
        register(Behavior.class, FuncType.TV_GetErrors, new Getter<Behavior, Collection<? extends SimError>>() {
            @Override
            public Collection<? extends SimError> get(final MerlinData model, final Behavior behavior) {
                @SuppressWarnings({ "rawtypes", "unchecked" })
                EntryPoint<Behavior> ep = (EntryPoint) EntryPointFactory.get(Behavior.class.getSuperclass());
                
                Collection<? extends SimError> errors = ep.tvEntryPoint.getErrors(model, behavior);
                
                List<SimError> newErrors = new ArrayList<SimError>(errors);
                boolean exitNonExit = false;
                // Stops at the first listed door that is not an exit, so a behavior gets at most
                // one such CRITICAL error however many doors are wrong.
                for (EgressDoor exit : behavior.getExits()) {
                    if (!exit.isExit()) {
                        exitNonExit = true;
                        break;
                    }
                }
                if (exitNonExit) {
                    String message = String.format(Intl.intl("Behavior, %s, is set to exit out non-exit doors."), behavior.getName());
                    String suggest = Intl.intl("Edit behavior's exits.");
                    newErrors.add(new SimError(Level.CRITICAL, message, suggest, behavior));
                }
                return newErrors;
            }
        });
        
        //-----------------------
        // IBehaviorAction
        register(IBehaviorAction.class, FuncType.TV_GetForcedAutoexpand, new ConstantGetter(true));
        
        //-----------------------
        // Wait
        registerIcon(Wait.class, waitIcon);
        
        //-----------------------
        // GotoWaypoint
        registerIcon(GotoWaypoint.class, gotoIcon);

        register(GotoWaypoint.class, FuncType.TV_GetErrors, new Getter<GotoWaypoint, Collection<? extends SimError>>() {
            @Override
            public Collection<? extends SimError> get(final MerlinData model, final GotoWaypoint waypoint) {
                // Returns a fixed-size one-element list or the shared empty list; neither can be
                // added to by callers.
                if (waypoint.getRoom() == null) {
                    SimError error = new SimError(Level.CRITICAL,
                            Intl.intl("Waypoint is not in a room."),
                            Intl.intl("Move waypoint to a room."),
                            waypoint);
                    return Arrays.asList(error);
                } else {
                    return Collections.emptyList();
                }
            }
        });
        
        //-----------------------
        // GotoElevators
        registerIcon(GotoElevators.class, elevatorIcon);
        
        //-----------------------
        // GotoRooms
        registerIcon(GotoRooms.class, roomIcon);

        register(GotoRooms.class, FuncType.TV_GetErrors, new Getter<GotoRooms, Collection<? extends SimError>>() {
            @Override
            public Collection<? extends SimError> get(final MerlinData model, final GotoRooms gotoRooms) {
                // An empty room selection is CRITICAL; any selected room clears the error.
                if (gotoRooms.getRooms().isEmpty()) {
                    String message = String.format(Intl.intl("No rooms are selected."), gotoRooms.getName());
                    String suggest = Intl.intl("Specify rooms to go to.");
                    return Arrays.asList(new SimError(Level.CRITICAL, message, suggest, gotoRooms));
                } else {
                    return Collections.emptyList();
                }
            }
        });

        //-----------------------
        // Material DB has no parent in the tree
        register(MaterialDB.class, FuncType.TV_GetParent,  (data, matDB) -> null);
        
        //-----------------------
        // Materials
        register(Material.class, FuncType.Delete, new Action<Material, Boolean, Object>() {
            @Override
            public Boolean perform(final MerlinData model, final Material mat, final Object obj) {
                // Deletion goes through the model's material collection, and its result is
                // returned.
                return model.materials.remove(mat, true);
            }
        });
        
        register(Material.class, FuncType.TV_GetIcon, new EntryPoint.Getter<Material, Icon>() {
            @Override
            public Icon get(final MerlinData model, final Material mat) {
                // The icon is rebuilt on each call from the material at 16 by 16 with the NORMAL
                // filter, and the first icon returned is used.
                return guiUtil.getIcons(mat, 16, 16, 0, thunderheadeng.gui.guiUtil.ImageFilter.NORMAL)[0];
            }
        });


        // Pre-builds entry points for every registered class and interface. It must stay last in
        // the static block, because get caches its first result and an entry point built earlier
        // would miss later registrations. Classes with several registrations come up several times
        // and later visits hit the cache. Because get performs the casts, a registration under the
        // wrong FuncType kind fails during class initialisation.
        for (final Pair<Class, FuncType> funcEntry : s_funcs.keySet()) {
            get(funcEntry.v1);
        }
    }

    //====================================================================================================================

    private static <T extends IMerlinObj> Func<T> findFunc(Class cls, FuncType type) {
        // Never null, because every FuncType has a default.
        Func<T> func = findFuncHelper(cls, type);
        return func != null ? func : (Func<T>) s_defaults.get(type);
    }

    /**
     * Search order is the exact class, then the whole superclass branch (each superclass and,
     * recursively, its interfaces), then this class's own interfaces in declaration order; the
     * first hit wins. For class C extends B implements I, with B implementing J, the order is C,
     * B, B's ancestors, J, then I. A registration on B or J therefore beats one on I.
     */
    private static <T extends IMerlinObj> Func<T> findFuncHelper(Class cls, FuncType type) {
        // Recursion ends at null, which getSuperclass returns for Object and for interfaces.
        if (cls == null) { return null; }
        Func func = s_funcs.get(new Pair<Class, FuncType>(cls, type));
        if (func != null) { return func; }

        func = findFuncHelper(cls.getSuperclass(), type);
        if (func != null) { return func; }

        // Superinterfaces are reached because each interface is searched through getInterfaces in
        // turn.
        for (Class iface : cls.getInterfaces()) {
            func = findFuncHelper(iface, type);
            if (func != null) { return func; }
        }
        return null;
    }

    /**
     * Returns the map's values view in creation order. It reflects entry points added later, and
     * the lock is held only while the view is obtained.
     */
    public static synchronized Collection<EntryPoint> getAll() {
        return s_entryPoints.values();
    }
    
    //////////////////////////////////////////////////////////////////////////////
    
    private static abstract class MVMgrConstructor<T> implements Action<T, Collection<? extends IMerlinDispMgr>, ModelView> {
        /**
         * Per-instance cache of the managers: the first perform stores create's result, and later
         * calls return that same collection whatever model, object or view they pass. A null
         * result is not kept, so create runs again on the next call.
         */
        private Collection<? extends IMerlinDispMgr> d_managers;
        
        @Override
        public Collection<? extends IMerlinDispMgr> perform(final MerlinData model, final T comp, final ModelView camera) {
            if (d_managers != null) { return d_managers; }
            d_managers = create(model, comp, camera);
            return d_managers;
        }
        
        protected abstract Collection<? extends IMerlinDispMgr> create(final MerlinData model, final T comp, final ModelView camera);
    }
}
