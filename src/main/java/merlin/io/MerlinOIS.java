/*
 * Reads saved model files through Java serialization: it checks a version header, then rebuilds a
 * MerlinData graph that older files stored under retired class names and older shapes. The
 * constructor reads the header and builds a legacy dictionary for the file's version. During
 * readObject, resolveClass maps old class names to legacy or current classes, and resolveObject
 * swaps legacy objects for current ones, noting each converted pre-9 door. readModel then reads
 * the model and runs a chain of version-gated fix-ups in a fixed order, and each fix-up may add
 * user-facing entries to the shared warning report. Static helpers let other classes'
 * deserialization code ask which file version they are reading.
 */
package merlin.io;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.MerlinHierarchy;
import merlin.data.SimParams;
import merlin.data.camera.CameraList;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.FloorSort;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccArea;
import merlin.data.egress.agents.OccAreaMgr;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoot;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.RoomUtil;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.BehaviorRoot;
import merlin.data.image.ImageGroup;
import merlin.data.image.RasterImage;
import merlin.data.material.Material;
import merlin.data.material.MaterialDB;
import merlin.data.stat.ICurve;
import merlin.data.stat.IDistributedVal;
import merlin.legacy.v0009.AEgressComp;
import merlin.legacy.v0009.OccLocation;
import merlin.legacy.v0011.thunderheadeng.util.theHashSet;
import merlin.legacy.v0011.thunderheadeng.util.theLinkedHashSet;
import merlin.legacy.v0013.data.geom.AABox;
import merlin.legacy.v0013.data.geom.AGeom;
import merlin.legacy.v0013.data.geom.AOutlinedShape;
import merlin.legacy.v0013.data.geom.Circle;
import merlin.legacy.v0013.data.geom.CircularArc;
import merlin.legacy.v0013.data.geom.ConvexPoly;
import merlin.legacy.v0013.data.geom.Ellipse;
import merlin.legacy.v0013.data.geom.EllipticalArc;
import merlin.legacy.v0013.data.geom.FaceProp;
import merlin.legacy.v0013.data.geom.FilledShape;
import merlin.legacy.v0013.data.geom.GeneralShape;
import merlin.legacy.v0013.data.geom.Geom3D;
import merlin.legacy.v0013.data.geom.GeomMeta;
import merlin.legacy.v0013.data.geom.IGeom;
import merlin.legacy.v0013.data.geom.LineSeg2d;
import merlin.legacy.v0013.data.geom.Mesh;
import merlin.legacy.v0013.data.geom.PlanarGeom;
import merlin.legacy.v0013.data.geom.Point;
import merlin.legacy.v0013.data.geom.PolyLine2d;
import merlin.legacy.v0013.data.geom.PolyLine3d;
import merlin.legacy.v0013.data.image.BGImage;
import merlin.legacy.v0015.data.BabyNameGen;
import merlin.legacy.v0029.data.egress.geom.EgressBlockage;
import merlin.legacy.v0029.data.egress.geom.EgressScript;
import merlin.legacy.v0029.data.egress.geom.EgressState;
import merlin.legacy.v0029.data.egress.geom.SpeedModifier;
import merlin.legacy.v0030.data.image.Texture;
import merlin.unitsystem.SIUS;

import thunderheadeng.TeciIO;
import thunderheadeng.geometry.AParametric2D;
import thunderheadeng.geometry.IParametric2D;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg2D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.SerPathIterator;
import thunderheadeng.geometry.SerShape;
import thunderheadeng.geometry.Spline2D;
import thunderheadeng.geometry.Spline3D;
import thunderheadeng.geometry.TrimmedCurve3D;
import thunderheadeng.geometry.nmt.AModelObj;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Vertex;
import thunderheadeng.io.LegacyDictionary;
import thunderheadeng.legacy.v10.scene3d.geom.DefMaterial;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.geom.UVEmpty;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ColorPool;
import thunderheadeng.util.HashPool;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.theUtil;

//--------------------------------------------------------
/**
 * Provides an ObjectInputStream for reading input saved in the native Merlin
 * formats.
 */
public class MerlinOIS extends ObjectInputStream
{
    //----------------------- data members --------------------------

    private final int d_version;
    /**
     * Build revision read from the header. Files before VER_0011 carry none, so for them it stays
     * empty.
     */
    private String  d_revision;
    /**
     * Created with the version number stored in the header, or 1 for pre-VER_0011 files that store
     * none. resolveClass and resolveObject fall back to it for the classes and objects this class
     * does not handle itself.
     */
    private final TeciIO  d_teciio;  // provides ObjectStream for shared Teci classes

    /**
     * Lookup of old class names, built for this file's version. resolveClass consults it before
     * any other way of finding a class.
     */
    private final LegacyDictionary d_classLookup;

    /**
     * One pool, passed to every legacy IGeom conversion in resolveObject, so all geometry read
     * from this stream shares it.
     */
    private final HashPool<IPrimProps> d_propsPool;

    /**
     * Collects the warnings raised by the fix-up steps in readModel. Callers read it through
     * getWarnings after loading.
     */
    private final WarningReport<Warning> d_warnings;



    //----------------------- constructor --------------------------

    public MerlinOIS(InputStream in) throws IOException
    {
        // The superclass constructor reads and checks the serialization stream header, so the
        // version integer read below is the first item after it.
        super(in);
        // Patterns are tried left to right and the first match decides: the listed packages are
        // allowed, and the final !* rejects every other class. A single * covers one package only,
        // while ** also covers subpackages. The filter has to be set before any object is read.
        // ObjectInputStream checks it against the class that resolveClass returns, so legacy
        // classes substituted there must also fall inside these packages.
        setObjectInputFilter(ObjectInputFilter.Config.createFilter("merlin.**;thunderheadeng.**;inferno.**;org.jscience.**;"
                + "javax.vecmath.*;java.lang.*;java.util.*;java.math.*;java.awt.*;java.awt.geom.*;!*"));

        // First value after the stream header. Every later choice of layout and conversion depends
        // on it.
        d_version = readInt();
        d_propsPool = new HashPool<IPrimProps>();
        d_warnings = new WarningReport<Warning>(Warning.class,
                                                Warning.getWarningInfoTypes(),
                                                Warning.getWarningInfoDescriptions(),
                                                0);

        // Files before VER_0011 hold no TeciIO version and no revision, so defaults are used and
        // nothing more is read from the header.
        if (d_version < MerlinIO.Version.VER_0011.num) {
            d_teciio = new TeciIO(1);
            d_revision = "";
        }
        else {
            // Newer headers carry the TeciIO version next, then the revision as a serialized
            // String.
            final int teciVer = readInt();
            d_teciio = new TeciIO(teciVer);

            try {
                // A String is read without a class descriptor, so this read works even though the
                // legacy dictionary that resolveClass depends on is not built yet.
                d_revision = (String) readObject();
            }
            catch (ClassNotFoundException e) {  // shouldn't happen
                assert false;
                d_revision = "";
            }
        }

        // Without this call the stream never invokes resolveObject, and no legacy object read
        // later would be converted.
        enableResolveObject(true);
        // Built last. It must exist before readModel calls readObject, because resolveClass reads
        // it for every class descriptor in the model.
        d_classLookup = initLegDictionary(d_version);
    }

    //----------------------- public methods --------------------------


    /**
     * Returns the MerlinIO version associated with the given data stream.
     * Returns Integer.MAX_VALUE if the stream is not a MerlinOIS.
     */
    public static int getVersion(ObjectInputStream ois)
    {
        // Example: for a plain ObjectInputStream the result is Integer.MAX_VALUE. Then isPrior is
        // false for every version, isLater and isSameOrLater are true, and isBetween is false,
        // because no int last.num can exceed that value.
        return (ois instanceof MerlinOIS)
            ? ((MerlinOIS) ois).getVersion()
            : Integer.MAX_VALUE;
    }


    /**
     * Returns true only if the data stream is associated with a prior version.
     */
    public static boolean isPrior(ObjectInputStream ois, MerlinIO.Version ver)
    {
        return (getVersion(ois) < ver.num);
    }

    /**
     * Returns true only if the data stream is associated with the given version.
     */
    public static boolean isVersion(ObjectInputStream ois, MerlinIO.Version ver)
    {
        return (getVersion(ois) == ver.num);
    }

    /**
     * Returns true only if the data stream is associated with a later version.
     */
    public static boolean isLater(ObjectInputStream ois, MerlinIO.Version ver)
    {
        return (getVersion(ois) > ver.num);
    }

    /**
     * Returns true only if the data stream is associated with the same or a
     * later version.
     */
    public static boolean isSameOrLater(ObjectInputStream ois, MerlinIO.Version ver)
    {
        return (getVersion(ois) >= ver.num);
    }

    /**
     * Returns true only if the data stream is associated with a version
     * between the given versions (first inclusive, last exclusive).
     */
    public static boolean isBetween(ObjectInputStream ois, MerlinIO.Version first,
                                                           MerlinIO.Version last)
    {
        int ver = getVersion(ois);
        // Example: if first.num is 20 and last.num is 26, file versions 20 through 25 give true
        // and version 26 gives false.
        return (first.num <= ver) && (ver < last.num);
    }


    /**
     * Returns the list of warnings accumulated while loading the input data.
     */
    public WarningReport<Warning> getWarnings()
    {
        return d_warnings;
    }


    /**
     * Returns whether the version associated with the input is readable by
     * this version Merlin.
     */
    public boolean canOpenVersion()
    {
        return true;
    }


    /**
     * Return whether the version associated with the input file is newer than
     * this open application.
     */
    public boolean isNewer()
    {
        // True only when the file's version number is above the current one; an equal version
        // gives false.
        return d_version > MerlinIO.Version.curr().num;
    }


    /**
     * Returns the file version of the current stream.  This is most often
     * needed for backward compatibility file parsing, such as when a new
     * version introduces a field which is not present in prior versions,
     * and so must be initialized when loading older files.
     */
    public int getVersion()
    {
        return d_version;
    }


    /**
     * Returns the build revision associated with the current data stream.
     */
    public String getRevision()
    {
        return d_revision;
    }


    /**
     * Returns whether the model topology must be reset prior to use.
     */
    public boolean isTopologyResetNeeded()
    {
        // Only files before VER_0009 need the reset; any later version gives false.
        return d_version < MerlinIO.Version.VER_0009.num;
    }


    /**
     * Loads the model from the underlying input stream and applies the
     * backward compatibility conversions for older versions.
     */
    public MerlinData readModel() throws IOException, ClassNotFoundException
    {
        System.out.println("Loading model (v " + d_version + ")...");

        if (!canOpenVersion())
            throw new IOException(String.format(Intl.intl("[%s] Unsupported model version."),getClass().getName()));


        // The exit map is needed only for pre-17 files. correctPre0009LegacyRefs and
        // createPre17Behaviors are its only users, and both run only for versions that also pass
        // this check, so for newer files the map stays null.
        if (d_version < MerlinIO.Version.VER_0017.num)
            d_pre17AgentExitMap = new IdentityHashMap<EgressAgent,Set<EgressDoor>>();

        // Reading the root object calls resolveClass and resolveObject for every object in the
        // graph. This converts the legacy objects and fills d_pre0009ConvertedDoors before any
        // fix-up below runs.
        MerlinData mdata = (MerlinData) readObject();
        mdata.initNameGenerators();


        //  Backward compatibility

        if (d_version < MerlinIO.Version.VER_0027.num)
            mdata.materials = new MaterialDB(null);
        else {
            // For versions from VER_0027 up to, but not including, VER_0101, the material database
            // follows the model in this stream, so it has to be read right here, before anything
            // else reads from the stream. Files from VER_0101 on need no extra read.
            if (d_version < MerlinIO.Version.VER_0101.num) {
                mdata.materials = merlin.legacy.v100.data.material.MaterialDB.readObject(this);
            }
        }

        if (d_version < MerlinIO.Version.VER_0007.num)
            checkPre7DoorsAndStairs(mdata);

        if (d_version < MerlinIO.Version.VER_0009.num) {
            // Fills d_pre17AgentExitMap from the legacy doors recorded during readObject, which
            // createPre17Behaviors reads later. A pre-9 file also passes every later version
            // check, so both steps always run for it.
            correctPre0009LegacyRefs(mdata);
        }

        if (d_version < MerlinIO.Version.VER_0014.num) {
            try {
                // Pre-14 models have no sort options, so a new FloorSort is written into the final
                // field by reflection. Any failure there is rethrown as an IOException carrying
                // its message.
                theUtil.assignFinalField(mdata,"floorSortOptions",new FloorSort());
            }
            catch (Exception e) {
                throw new IOException(e.getLocalizedMessage());
            }
        }

        if (d_version < MerlinIO.Version.VER_0016.num) {
            reorganizePre16Data(mdata);
        }

        if (d_version < MerlinIO.Version.VER_0017.num) {  // must follow 0009 & 0016 fix-ups
            mdata.behaviors = new BehaviorRoot();
            // This step must also run before convertPre26Profiles, which deletes the initial delay
            // property that this step reads from each agent's profile.
            createPre17Behaviors(mdata);
        }

        if (d_version < MerlinIO.Version.VER_0020.num)
            mdata.elevators = new ElevatorRoot();

        if (d_version < MerlinIO.Version.VER_0023.num) {
            // derive each elevator's nominal load from its discharge room area
            final double factor = mdata.simParams.elevatorSizeFactor;
            // For files before VER_0020 the elevator root was replaced above by a new
            // ElevatorRoot, so this loop works on the members of that new root.
            for (Elevator elev : mdata.elevators.getDeepMembers(Elevator.class)) {
                double nomLoad = Elevator.getNominalLoad(elev.getDischargeRoom().getArea(),factor);
                elev.setNominalLoad(new UnitDouble(nomLoad,SIUS.unit(9)));
            }
        }

        if (d_version < MerlinIO.Version.VER_0025.num) {
            convertPre25Transparency(mdata);
        }

        if (d_version < MerlinIO.Version.VER_0026.num) {
            convertPre26Profiles(mdata);
        }

        if (d_version < MerlinIO.Version.VER_0029.num) {
            convertPre29SimParams(mdata);
        }

        if (d_version < MerlinIO.Version.VER_0032.num) {
            correctPre32Materials(mdata);
        }

        if (d_version < MerlinIO.Version.VER_0033.num) {
            // clean up the room geometry
            for (EgressRoom room : mdata.floors.getDeepMembers(EgressRoom.class)) {
                // Rooms get a cleaned model. This runs before fixPre102FacePlanes, which then
                // recomputes the planes on the cleaned models.
                room.setModel(room.cleanup(room.getModel()));
            }
        }

        if (d_version < MerlinIO.Version.VER_0100.num) {
            mdata.cameras = new CameraList(Intl.intl("Views"));
        }

        if (d_version < MerlinIO.Version.VER_0102.num) {
            fixPre102FacePlanes(mdata);
        }

        // Unless MerlinApp.isDev() is true, the visualization flag is cleared whatever the file
        // stored.
        if (!MerlinApp.isDev())
            mdata.simParams.showVis = false;

        return mdata;
    }


    /**
     * Wraps a message and a suggested action into one Warning in the shared report.
     */
    private void addWarning(String msg, String suggestion)
    {
        d_warnings.addWarning(new Warning(msg,suggestion));
    }


    /**
     * Checks for and fixes invalid door geometries; stairs with invalid
     * geometry are deleted.
     */
    private void checkPre7DoorsAndStairs(MerlinData mdata)
    {
        // Names of every door repaired and every stair marked for deletion, in the order found,
        // doors first.
        List<String> fixed = new ArrayList<String>();

        for (EgressDoor door : mdata.floors.getDeepMembers(EgressDoor.class))
            if (!door.getGeom().isValid()) {
                // Invalid doors are repaired in place; only stairs are removed.
                door.makeGeomValid();
                fixed.add(door.getName());
            }

        List<EgressStair> toDel = new ArrayList<EgressStair>();
        for (EgressStair stair : mdata.floors.getDeepMembers(EgressStair.class))
            if (!stair.getGeom().isValid()) {
                toDel.add(stair);
                fixed.add(stair.getName());
            }

        // later iteration; won't affect for-each above
        for (EgressStair stair : toDel) {
            // The stair's direct parent is searched for from the floors root. If none is found the
            // stair stays in place, but its name is already in the warning list.
            Composite parent = findParent(mdata.floors,stair);
            if (parent != null)
                parent.remove(stair);
        }

        if (!fixed.isEmpty()) {
            // Joins the names with ", ". For example, the names Door 1 and Stair 4 become "Door 1,
            // Stair 4".
            String names = "";
            for (int i = 0; i < fixed.size(); ++i) {
                if (i > 0)
                    names += ", ";
                names += fixed.get(i);
            }
            String defect = String.format(Intl.intl("Some objects had invalid geometry: %s"),names);
            String action = Intl.intl("These objects may have been deleted.  Please check.");
            // One warning covers all affected objects. No warning is added when every door and
            // stair had valid geometry.
            d_warnings.addWarning(new Warning(defect,action));
        }
    }


    /**
     * Depth-first search that returns the first composite, checking root before its children,
     * whose direct members include the stair. Returns null when no composite under root holds it.
     */
    private Composite findParent(Composite root, EgressStair stair)
    {
        if (root.contains(stair))
            return root;
        for (Composite comp : (Collection<Composite>) root.getMembers(Composite.class)) {
            Composite toFind = findParent(comp,stair);
            if (toFind != null)
                return toFind;
        }
        return null;
    }


    /**
     * Maps legacy pre-9 doors to their converted doors, so that the pre-9
     * agent exits can be restored.
     */
    private Map<merlin.legacy.v0009.EgressDoor,EgressDoor> d_pre0009ConvertedDoors = new IdentityHashMap<merlin.legacy.v0009.EgressDoor,EgressDoor>();

    /**
     * For each agent whose stored pre-9 exit is a legacy door, looks up the door that
     * resolveObject produced from it and records that single door as the agent's exit set in
     * d_pre17AgentExitMap. Agents whose stored exit is anything else get no entry, and
     * createPre17Behaviors later treats a missing entry as an empty set.
     */
    private void correctPre0009LegacyRefs(MerlinData mdata)
    {
        for (EgressAgent agent : mdata.agents.getDeepMembers(EgressAgent.class)) {
            Object pre9DoorObj = agent.getAndClearPre9ExitObj();
            if (pre9DoorObj instanceof merlin.legacy.v0009.EgressDoor) {
                // The lookup compares by object identity, so it finds only the exact legacy
                // instance that resolveObject received.
                EgressDoor door = d_pre0009ConvertedDoors.get(pre9DoorObj);
                assert door != null;
                d_pre17AgentExitMap.put(agent,Collections.singleton(door));
            }
        }
    }


    /**
     * Moves pre-16 raster images and imported geometry out of the floors and
     * into the scene geometry, keeping the nested group structure.
     */
    private void reorganizePre16Data(MerlinData mdata)
    {
        // Groups that are already empty before anything moves are kept, along with every top-level
        // floor. This way the cleanup at the end removes only the groups emptied by the moves
        // below.
        Set<Composite<? extends ICompElement>> groupsToKeep = findEmptyGroups(mdata.floors);
        groupsToKeep.addAll(mdata.floors.getMembers(Floor.class));  // keep floors

        // Parent links are captured before any member moves, so later lookups still see the
        // original tree.
        MerlinHierarchy oldTree = constructHierarchy(mdata.floors);

        List<RasterImage> prevImages = new ArrayList<RasterImage>(mdata.floors.getDeepMembers(RasterImage.class));
        if (!prevImages.isEmpty()) {
            ImageGroup imgGrp = new ImageGroup();
            // The new image group is inserted at index 0 of the scene geometry's top level.
            mdata.sceneGeom.insert(Arrays.asList(imgGrp),0);  // make top-level
            for (RasterImage img : prevImages) {
                Composite parent = (Composite) oldTree.getParent(img);
                parent.remove(img);
                imgGrp.add(img);
            }
        }

        // create new moved groups for the converted floor-imported ImportedGeoms
        Map<Composite,Composite> oldToNewGrps = new IdentityHashMap<Composite,Composite>();

        List<ImportedGeom> prevGeoms = new ArrayList<ImportedGeom>(mdata.floors.getDeepMembers(ImportedGeom.class));
        for (ImportedGeom geom : prevGeoms) {
            // The path runs from the floors root down to the geometry. Example: [floors, Floor A,
            // Group X, Group Y, geom] copies X and Y into the scene geometry, with Y nested inside
            // X, and moves geom into the new Y. A path of [floors, Floor A, geom] copies no groups
            // and puts geom at the top level of the scene geometry.
            Object[] path = oldTree.getPath(geom);
            // A path of two or fewer entries means the geometry sits directly under the floors
            // root rather than under a floor.
            if (path.length <= 2)  // keep orphaned ImportedGeoms where they are
                continue;
            else {
                assert (path[0] == mdata.floors) && (path[1] instanceof Floor);
            }
            // The range leaves out the root, the floor and the geometry itself, keeping only the
            // groups between them.
            Composite newParent = copyGroups(Arrays.copyOfRange(path,2,path.length-1),mdata.sceneGeom,oldToNewGrps);
            Composite oldParent = (Composite) path[path.length-2];
            oldParent.remove(geom);
            newParent.add(geom);
        }

        // Runs after every move, so groups emptied by moving their images or geometry are removed.
        delEmptyGroups(mdata.floors,groupsToKeep);

        // The warning is added when any raster image or imported geometry was found, including
        // imported geometry that stayed in place.
        if (!prevImages.isEmpty() || !prevGeoms.isEmpty()) {
            d_warnings.addWarning(new Warning(Intl.intl("All imported data is now stored in the \"Imported Geometry\" group."),
                                              Intl.intl("Imported data and background images have been moved.")));
        }
    }


    /**
     * Creates a corresponding hierarchy in 'root' for each node in 'path'.
     */
    private static Composite copyGroups(Object[] path, Composite root, Map<Composite,Composite> oldToNewGrps)
    {
        // For each old group on the path, either reuses the new group already made for it or
        // creates a GeomComposite with the same name under the current root, then steps down into
        // it. The map is shared across calls, so geometries from the same old group end up in one
        // new group. An empty path returns root unchanged.
        for (int i = 0, len = path.length; i < len; ++i) {
            Composite newParent = null;
            Composite oldComp = (Composite) path[i];
            if ((newParent = oldToNewGrps.get(oldComp)) == null) {
                newParent = new GeomComposite(oldComp.getName());
                oldToNewGrps.put(oldComp,newParent);
                root.add(newParent);
            }
            root = newParent;
        }
        return root;
    }


    /**
     * Builds one MerlinHierarchy covering root and every composite below it.
     */
    private static MerlinHierarchy constructHierarchy(Composite root)
    {
        MerlinHierarchy tree = new MerlinHierarchy();
        constructHierarchy(root,tree);
        return tree;
    }


    private static void constructHierarchy(Composite root, MerlinHierarchy tree)
    {
        // Records root's direct members under root, then recurses into each member that is a
        // composite, so every level gets its parent links.
        tree.addAllToHierarchy(root,root.getMembers());
        for (Composite comp : (Collection<Composite>) root.getMembers(Composite.class))
            constructHierarchy(comp,tree);
    }


    /**
     * Removes empty groups bottom-up: children are processed first, so a group that becomes empty
     * once its children are gone is removed in the same pass. Example: group A holds only the
     * empty group B, and neither is in groupsToKeep; B is removed, then A. The root passed in is
     * never removed here.
     */
    private static void delEmptyGroups(Composite root, Set<Composite<? extends ICompElement>> groupsToKeep)
    {
        List<Composite> groupsToDel = new ArrayList<Composite>();

        for (Composite<? extends ICompElement> comp : (Collection<Composite<? extends ICompElement>>) root.getMembers(Composite.class)) {
            delEmptyGroups(comp,groupsToKeep);  // recursively delete empty children in comp
            if (comp.isEmpty() && !groupsToKeep.contains(comp))
                groupsToDel.add(comp);
        }

        // later iteration avoids ConcurrentModificationException
        for (Composite<? extends ICompElement> comp : groupsToDel)
            root.remove(comp);
    }


    private static Set<Composite<? extends ICompElement>> findEmptyGroups(Composite<? extends ICompElement> root)
    {
        // Compared by identity, so two distinct empty groups that are equal by value are both
        // kept.
        Set<Composite<? extends ICompElement>> emptyComps = new LinkedIdentityHashSet<Composite<? extends ICompElement>>();
        for (Composite<? extends ICompElement> comp : root.getDeepMembers(Composite.class))
            if (comp.isEmpty())
                emptyComps.add(comp);
        return emptyComps;
    }




    //================================
    //  Pre17 Exit->Behavior Mapping
    //
    // Pre-17 agents stored their exits and initial delay directly.  These are
    // converted to shared Behaviors; agents with equal exits and delay share
    // a single Behavior.
    //........................................................................

    private Map<EgressAgent,Set<EgressDoor>> d_pre17AgentExitMap;


    /**
     * Assigns each agent a Behavior built from its pre-17 exits and initial
     * delay, reusing an existing Behavior with equal exits and delay.
     */
    private void createPre17Behaviors(MerlinData mdata)
    {
        // Files from VER_0009 on keep the exits on the agent itself, so they are copied into the
        // map here. For pre-9 files, correctPre0009LegacyRefs has already filled the map.
        if (d_version >= MerlinIO.Version.VER_0009.num) {
            for (EgressAgent agent : mdata.agents.getDeepMembers(EgressAgent.class)) {
                Set<EgressDoor> oldExits = agent.getAndClearPre17Exits();
                d_pre17AgentExitMap.put(agent,oldExits);
            }
        }

        // Maps each combination of exits and delay to the one Behavior that all agents with that
        // combination share.
        Map<BehaviorKey,Behavior> extantBehaviors = new HashMap<BehaviorKey,Behavior>();

        // Seeds the map from Behaviors already in the root, so an agent whose combination matches
        // one of them reuses it instead of getting a duplicate.
        for (Behavior behv : mdata.behaviors.getDeepMembers(Behavior.class)) {
            BehaviorKey bkey = new BehaviorKey(behv.getExits(),behv.getInitialDelay());
            if (extantBehaviors.containsKey(bkey))  // keep first found
                continue;
            extantBehaviors.put(bkey,behv);
        }

        for (EgressAgent agent : mdata.agents.getDeepMembers(EgressAgent.class)) {
            // An entry is missing for pre-9 agents whose stored exit was not a legacy door.
            Set<EgressDoor> oldExits = d_pre17AgentExitMap.get(agent);
            if (oldExits == null)
                oldExits = Collections.EMPTY_SET;  // allow Behavior merges
            // The delay is read from the legacy profile property, which convertPre26Profiles
            // deletes later in readModel.
            final ICurve delay = agent.getProfile().getProperty(merlin.legacy.v0025.data.egress.agents.OccProfile.PROP_INI_DELAY);

            // Example: two agents with exits {Door A} and equal delays build equal keys. The first
            // creates a Behavior named "Goto Door A" and the second reuses it.
            BehaviorKey bkey = new BehaviorKey(oldExits,delay);
            Behavior behv = extantBehaviors.get(bkey);
            if (behv == null) {
                String name;
                // The name depends on the exit count: none gives "Goto Any Exit", one gives "Goto"
                // followed by that door's name, and more gives "Goto Exits".
                if (oldExits.isEmpty())
                    name = Intl.intl("Goto Any Exit");
                else if (oldExits.size() == 1)
                    name = String.format(Intl.intl("Goto %s"),oldExits.iterator().next().getName());
                else
                    name = Intl.intl("Goto Exits");
                behv = new Behavior(name,oldExits,delay);
                extantBehaviors.put(bkey,behv);
                // Each new Behavior goes into both the root and the map, so later agents with the
                // same key reuse it.
                mdata.behaviors.add(behv);
            }

            agent.setBehavior(behv);
        }
    }


    /**
     * Key for grouping agents by exit set and delay. Set equality compares contents, so two
     * distinct sets holding the same doors give equal keys. Both hashCode and equals dereference
     * both fields, so neither field may be null.
     */
    private static class BehaviorKey
    {
        public final Set<EgressDoor> exits;
        public final ICurve delay;

        public BehaviorKey(Set<EgressDoor> exits, ICurve delay)
        {
            this.exits = exits;
            this.delay = delay;
        }

        public int hashCode()
        {
            // The sum of both hashes plus a constant, so keys that are equal always hash alike, as
            // equals requires.
            return 2244410 + exits.hashCode() + delay.hashCode();
        }

        public boolean equals(Object obj)
        {
            if (obj == this)
                return true;
            else if (!(obj instanceof BehaviorKey))
                return false;

            BehaviorKey bkey = (BehaviorKey) obj;
            return exits.equals(bkey.exits) && delay.equals(bkey.delay);
        }
    }

    //........................................................................




    /**
     * Moves the alpha component of pre-25 egress component colors into the
     * separate opacity property.
     */
    private void convertPre25Transparency(MerlinData mdata)
    {
        // Only the egress components found under the floors and the elevators are converted.
        for (Composite comp : new Composite[] { mdata.floors, mdata.elevators }) {
            // One buffer is reused for every color; getComponents overwrites all four entries each
            // time.
            float[] rgba = new float[4];

            for (IEgressComp egrComp : (Collection<IEgressComp>) comp.getDeepMembers(IEgressComp.class)) {
                Color c = egrComp.getColor();
                // Components with no color are given full opacity.
                float opacity = 1f;

                if (c != null) {
                    // The components come out as floats from 0 to 1, with alpha last. Example: a
                    // color with alpha 128 out of 255 gives an opacity of about 0.502 and is
                    // replaced by the same RGB at full alpha.
                    c.getComponents(rgba);
                    opacity = rgba[3];
                    // The three-float Color constructor makes an opaque color, and ColorPool.get
                    // returns the pooled instance for it.
                    egrComp.setColor(ColorPool.get(new Color(rgba[0],rgba[1],rgba[2])));
                }

                egrComp.setOpacity(opacity);
            }
        }
    }


    /**
     * Removes the no-longer-supported initial delay property from all
     * pre-26 custom and agent-custom profiles, and gives agent-custom
     * profiles a best-matching parent profile.
     */
    private void convertPre26Profiles(MerlinData mdata)
    {
        // remove eliminated initial delay property
        for (OccProfile prof : mdata.profiles.getDeepMembers(OccProfile.class))
            prof.remove(merlin.legacy.v0025.data.egress.agents.OccProfile.PROP_INI_DELAY);
        // Agents' own profiles are cleared as well, including profiles not held in the profile
        // library.
        for (EgressAgent agent : mdata.agents.getDeepMembers(EgressAgent.class))
            agent.getProfile().remove(merlin.legacy.v0025.data.egress.agents.OccProfile.PROP_INI_DELAY);


        // now convert distributions to constants, and set the parent to either
        // a user-specified custom profile, or the approximate best-fit profile.
        Random rand = new Random();
        // One generator is shared by every agent's conversion; each draw also uses that agent's
        // profile seed.
        for (EgressAgent agent : mdata.agents.getDeepMembers(EgressAgent.class)) {
            OccProfile origComm = agent.getProfile();
            assert origComm.getProfParent() == null;

            // An agent that points at a library profile gets a new OccProfile built from that
            // profile, and none of its values are frozen.
            if (mdata.profiles.containsDeep(origComm)) {
                // keep user profile as the parent
                agent.setProfile(new OccProfile(origComm));
            }
            else {
                // substitute a profile with approximately correct properties
                OccProfile prof = origComm.clone();
                // Otherwise the agent's own profile is cloned, and the library profile that
                // matches it best becomes the clone's parent.
                prof.setProfParent(getBestPre26ProfileMatch(mdata,agent,prof));

                // Every property except the four in PRE26_CUSTOM_PROFILE_PROPS is removed from the
                // clone.
                for (OccProfile.Prop prop : PRE26_NONCUSTOM_PROFILE_PROPS)
                    prof.remove(prop);

                for (OccProfile.Prop prop : PRE26_CUSTOM_PROFILE_PROPS) {
                    // A distributed value among those four is replaced by a constant drawn once
                    // with the agent's profile seed, so the agent keeps a single fixed value.
                    if (prof.getProperty(prop) instanceof IDistributedVal)
                        prof.setProperty(prop,prop.newDistConstant(prof.getDistVal(prop,rand,agent.getProfileSeed())));
                }

                agent.setProfile(prof);
            }
        }
    }


    /**
     * The four properties that a converted agent profile keeps and that getBestPre26ProfileMatch
     * scores on.
     */
    private static final OccProfile.Prop[] PRE26_CUSTOM_PROFILE_PROPS = { OccProfile.PROP_COLOR,
                                                                          OccProfile.PROP_DIAMETER,
                                                                          OccProfile.PROP_MAXVEL,
                                                                          OccProfile.PROP_OCCMODEL };

    private static final OccProfile.Prop[] PRE26_NONCUSTOM_PROFILE_PROPS;
    static {
        // This static block comes after PRE26_CUSTOM_PROFILE_PROPS is declared, so that array
        // already holds its values here. The linked set keeps the getAllPropTypes order, minus
        // those four.
        Set<OccProfile.Prop> tmp = new LinkedIdentityHashSet<OccProfile.Prop>(OccProfile.getAllPropTypes());
        tmp.removeAll(Arrays.asList(PRE26_CUSTOM_PROFILE_PROPS));
        PRE26_NONCUSTOM_PROFILE_PROPS = tmp.toArray(new OccProfile.Prop[tmp.size()]);
    }


    /**
     * With exactly one library profile, that profile is returned without scoring. Otherwise each
     * profile scores one point per matching property in PRE26_CUSTOM_PROFILE_PROPS, from 0 to 4.
     * The first profile with the top score wins, because only a strictly higher score replaces it.
     * Example: scores of 2, 3 and 3 pick the second profile. With no profiles the result is null.
     */
    private static OccProfile getBestPre26ProfileMatch(MerlinData mdata, EgressAgent agent, OccProfile orig)
    {
        Collection<OccProfile> profs = mdata.profiles.getDeepMembers(OccProfile.class);
        if (profs.size() == 1)
            return profs.iterator().next();

        // Starting below zero makes the first profile win even when it matches nothing.
        int maxHits = -1;
        OccProfile bestProf = null;

        for (OccProfile testProf : mdata.profiles.getDeepMembers(OccProfile.class)) {
            int numHits = 0;
            for (OccProfile.Prop prop : PRE26_CUSTOM_PROFILE_PROPS) {
                if (isMatch(agent,orig,testProf,prop))
                    ++numHits;
            }
            if (numHits > maxHits) {
                maxHits = numHits;
                bestProf = testProf;
            }
        }

        return bestProf;
    }


    /**
     * Two values match if they are equal. Otherwise, when prof2's value is distributed, a value is
     * drawn from each profile with the same agent seed through fresh Random objects, and equal
     * draws also count as a match.
     */
    private static boolean isMatch(EgressAgent agent, OccProfile prof1, OccProfile prof2, OccProfile.Prop prop)
    {
        Object d1 = prof1.getProperty(prop);
        Object d2 = prof2.getProperty(prop);
        if (d1.equals(d2))
            return true;

        if (d2 instanceof IDistributedVal) {
            assert d2 instanceof IDistributedVal;
            if (prof1.getDistVal(prop,new Random(),agent.getProfileSeed()).equals(prof2.getDistVal(prop,new Random(),agent.getProfileSeed())))
                return true;
        }

        return false;
    }


    /**
     * Updates the pre-29 simulation parameters: sets the maximum specific
     * flowrate, and switches the removed motion modes to steering with
     * inertia.
     */
    private void convertPre29SimParams(MerlinData mdata)
    {
        SimParams prms = mdata.simParams;

        // The maximum specific flowrate is set for every pre-29 file, whatever mode was saved.
        prms.specificFlowrateMax = SIUS.newud(1.32,12);

        // In steering mode, door queues are turned off and inertia is forced on. A warning is
        // added only if inertia had been off.
        if (prms.reactiveSteering) {
            prms.useDoorQueues = false;
            // steering mode always uses inertia
            if (!prms.inertia) {
                prms.inertia = true;
                String msg = Intl.intl("[Sim Params->Behavior] Steering mode no longer allows inertia to be turned off.");
                String actn = Intl.intl("Inertia is turned on.");
                addWarning(msg,actn);
            }
        }
        else if (prms.handleCollisions) {
            // When steering was off but collisions were on, the model switches to steering with
            // inertia and a warning is added. With neither set, only the flowrate changes.
            String msg = Intl.intl("[Sim Params->Behavior] Collisions are no longer supported in SFPE mode.");
            String actn = Intl.intl("Switched to Steering mode with imposed SFPE maximum door flowrates.");
            addWarning(msg,actn);
            prms.reactiveSteering = true;
            prms.inertia = true;
        }
    }


    /**
     * Replaces the legacy DefMaterial references in imported geometry with the
     * corresponding MaterialDB materials, and converts those materials'
     * attributes to the current form.
     */
    private void correctPre32Materials(MerlinData mdata)
    {
        // Keys are compared by identity, so each DefMaterial instance maps to the Material that
        // held it. The linked map keeps insertion order for the final loop.
        Map<DefMaterial,Material> assocMats = new LinkedIdentityHashMap<DefMaterial,Material>();

        for (Material mat : mdata.materials.flatten(Material.class)) {
            if (mat.getAttributes() instanceof DefMaterial)
                assocMats.put((DefMaterial) mat.getAttributes(),mat);
        }

        for (ImportedGeom geom : mdata.sceneGeom.getDeepMembers(ImportedGeom.class)) {
            final int numFaces = geom.getGeom().getNumPrims(7);
            if (geom.getUV() == UVEmpty.OBJ)  // no UV data => keep def material
                continue;

            int grpSize;
            PropsBuilder propsBld = new PropsBuilder();

            IPropsSrc defProps = geom.getDisplayProps();
            // Walks the faces in runs of equal props: getUniformCount gives the length of the run
            // starting at i, and i jumps by that length. Example: with 10 faces whose props change
            // at face 4, two passes add runs of 4 and 6.
            for (int i = 0; i < numFaces; i += grpSize) {
                IPrimProps props = defProps.get(i);
                // Only props that carry a material are rewritten; the DefMaterial is swapped for
                // the Material that owns it.
                if (props.getMaterial() != null) {
                    IMaterial udefMat = props.getMaterial();
                    assert udefMat instanceof DefMaterial;
                    IMaterial assocMat = (IMaterial) assocMats.get(udefMat);
                    assert assocMat != null;
                    props = props.setMaterial(assocMat);
                }
                grpSize = defProps.getUniformCount(i,numFaces - i);

                propsBld.add(props,grpSize);
            }

            // Replaces the geometry's display props with the rebuilt runs.
            geom.setDisplayProps(propsBld.finalizeProps());
        }

        // Runs after the geometry pass. At this point each value's attributes are still its
        // DefMaterial key, which the cast relies on, and only here are they replaced by the
        // converted form.
        for (Material mat : assocMats.values()) {
            DefMaterial defMat = (DefMaterial) mat.getAttributes();
            mat.setAttributes(defMat.toMatAttrs());
        }
    }


    /**
     * Recomputes the face planes of all pre-VER_0102 room models, and fixes
     * the face orientation of rooms whose planes changed.
     */
    private void fixPre102FacePlanes(MerlinData mdata)
    {
        for (EgressRoom room : mdata.floors.flatten(EgressRoom.class)) {
            Model roomMod = room.getModel();

            boolean anyChanged = false;
            for (Face face : (Collection<Face>) (Collection) roomMod.getFaces()) {
                final Plane3d oldPlane = face.plane;
                // Recomputes the face's plane from its geometry, overwriting face.plane.
                face.calcPlane();

                final Plane3d newPlane = face.plane;
                // Within 1e-09, the serialized plane is put back, so roundoff alone never changes
                // saved data. Larger differences are kept and logged to standard error.
                if (oldPlane.epsilonEquals(newPlane,1e-09))
                    face.plane = oldPlane;  // overwrite roundoff with serialized value
                else {
                    anyChanged = true;
                    System.err.printf("Corrected face: room=%s, oldPlane=%s, newPlane=%s%n",room.getName(),oldPlane,newPlane);
                }
            }

            if (anyChanged) {
                // Orientation is checked only for rooms with a changed plane. When the check
                // returns true, the model is set back on the room and a warning is added. Changed
                // planes without that result stay updated with no warning.
                boolean rev = RoomUtil.ensureProperFaceOrient(roomMod);

                if (rev) {
                    room.setModel(roomMod);

                    String defect = String.format(Intl.intl("Room \"%s\" contained inconsistent geometry that may have caused occupants to be omitted from the simulation."),room.getName());
                    String action = Intl.intl("Fixed the room's geometry.");
                    d_warnings.addWarning(new Warning(defect,action));
                }
            }
        }
    }


    //---------------------------- legacy dictionary ------------------------


    private static LegacyDictionary initLegDictionary(int fileVer)
    {
        // The dictionary is given this file's version. Each entry below pairs a version with a
        // class name as written in older files and the class to read it as. Some names appear more
        // than once with different classes, such as merlin.data.EgressDoor under VER_0009 and
        // VER_0015, so the version number is what tells those entries apart.
        LegacyDictionary lookup = new LegacyDictionary(fileVer);

        // map class names to their classes as they exist in this version

        lookup.addLegClass(MerlinIO.Version.VER_0001.num,"merlin.data.MerlinData",merlin.legacy.valpha.MerlinData.class);

        // ===== legacy version 0009 =====
        lookup.addLegClass(MerlinIO.Version.VER_0009.num,"merlin.data.OccLocation",OccLocation.class);
        lookup.addLegClass(MerlinIO.Version.VER_0009.num,"merlin.data.AEgressComp",AEgressComp.class);
        lookup.addLegClass(MerlinIO.Version.VER_0009.num,"merlin.data.EgressDoor",merlin.legacy.v0009.EgressDoor.class);
        lookup.addLegClass(MerlinIO.Version.VER_0009.num,"merlin.data.EgressRoom",merlin.legacy.v0009.EgressRoom.class);
        lookup.addLegClass(MerlinIO.Version.VER_0009.num,"merlin.data.EgressStair",merlin.legacy.v0009.EgressStair.class);

        // ===== merlin.geom -> thunderheadeng.geometry =====
        lookup.addLegClass(MerlinIO.Version.VER_0010.num,"merlin.geom.AParametric2D",AParametric2D.class);
        lookup.addLegClass(MerlinIO.Version.VER_0010.num,"merlin.geom.IParametric2D",IParametric2D.class);
        lookup.addLegClass(MerlinIO.Version.VER_0010.num,"merlin.geom.IParametric3D",IParametric3D.class);
        lookup.addLegClass(MerlinIO.Version.VER_0010.num,"merlin.geom.LineSeg2D",LineSeg2D.class);
        lookup.addLegClass(MerlinIO.Version.VER_0010.num,"merlin.geom.LineSeg3D",LineSeg3D.class);
        lookup.addLegClass(MerlinIO.Version.VER_0010.num,"merlin.data.geom.SerPathIterator",SerPathIterator.class);
        lookup.addLegClass(MerlinIO.Version.VER_0010.num,"merlin.data.geom.SerPathIterator$PathSegment",SerPathIterator.PathSegment.class);
        lookup.addLegClass(MerlinIO.Version.VER_0010.num,"merlin.data.geom.SerShape",SerShape.class);
        lookup.addLegClass(MerlinIO.Version.VER_0010.num,"merlin.geom.Spline2D",Spline2D.class);
        lookup.addLegClass(MerlinIO.Version.VER_0010.num,"merlin.geom.Spline2D$Cubic",Spline2D.Cubic.class);
        lookup.addLegClass(MerlinIO.Version.VER_0010.num,"merlin.geom.Spline2D$Quadratic",Spline2D.Quadratic.class);
        lookup.addLegClass(MerlinIO.Version.VER_0010.num,"merlin.geom.Spline3D",Spline3D.class);
        lookup.addLegClass(MerlinIO.Version.VER_0010.num,"merlin.geom.Spline3D$Cubic",Spline3D.Cubic.class);
        lookup.addLegClass(MerlinIO.Version.VER_0010.num,"merlin.geom.Spline3D$Quadratic",Spline3D.Quadratic.class);
        lookup.addLegClass(MerlinIO.Version.VER_0010.num,"merlin.geom.TrimmedCurve3D",TrimmedCurve3D.class);

        // ===== merlin.geom.nmt =====
        lookup.addLegClass(MerlinIO.Version.VER_0010.num,"merlin.geom.nmt.AModelObj",AModelObj.class);
        lookup.addLegClass(MerlinIO.Version.VER_0010.num,"merlin.geom.nmt.Edge",Edge.class);
        lookup.addLegClass(MerlinIO.Version.VER_0010.num,"merlin.geom.nmt.EdgeUse",EdgeUse.class);
        lookup.addLegClass(MerlinIO.Version.VER_0010.num,"merlin.geom.nmt.Face",Face.class);
        lookup.addLegClass(MerlinIO.Version.VER_0010.num,"merlin.geom.nmt.FaceLoop",FaceLoop.class);
        lookup.addLegClass(MerlinIO.Version.VER_0010.num,"merlin.geom.nmt.Model",Model.class);
        lookup.addLegClass(MerlinIO.Version.VER_0010.num,"merlin.geom.nmt.Model$Group",Model.Group.class);
        lookup.addLegClass(MerlinIO.Version.VER_0010.num,"merlin.geom.nmt.Vertex",Vertex.class);

        // ===== thunderheadeng.util =====
        lookup.addLegClass(MerlinIO.Version.VER_0011.num,"thunderheadeng.util.theHashSet",theHashSet.class);
        lookup.addLegClass(MerlinIO.Version.VER_0011.num,"thunderheadeng.util.theLinkedHashSet",theLinkedHashSet.class);
        lookup.addLegClass(MerlinIO.Version.VER_0011.num,"thunderheadeng.util.LinkedIdentityHashSet",merlin.legacy.v0011.thunderheadeng.util.LinkedIdentityHashSet.class);

        // ===== merlin.data.geom =====
        lookup.addLegClass(MerlinIO.Version.VER_0013.num,"merlin.data.geom.AABox",AABox.class);
        lookup.addLegClass(MerlinIO.Version.VER_0013.num,"merlin.data.geom.AGeom",AGeom.class);
        lookup.addLegClass(MerlinIO.Version.VER_0013.num,"merlin.data.geom.AOutlinedShape",AOutlinedShape.class);
        lookup.addLegClass(MerlinIO.Version.VER_0013.num,"merlin.data.geom.Circle",Circle.class);
        lookup.addLegClass(MerlinIO.Version.VER_0013.num,"merlin.data.geom.CircularArc",CircularArc.class);
        lookup.addLegClass(MerlinIO.Version.VER_0013.num,"merlin.data.geom.ConvexPoly",ConvexPoly.class);
        lookup.addLegClass(MerlinIO.Version.VER_0013.num,"merlin.data.geom.Ellipse",Ellipse.class);
        lookup.addLegClass(MerlinIO.Version.VER_0013.num,"merlin.data.geom.EllipticalArc",EllipticalArc.class);
        lookup.addLegClass(MerlinIO.Version.VER_0013.num,"merlin.data.geom.FaceProp",FaceProp.class);
        lookup.addLegClass(MerlinIO.Version.VER_0013.num,"merlin.data.geom.FilledShape",FilledShape.class);
        lookup.addLegClass(MerlinIO.Version.VER_0013.num,"merlin.data.geom.GeneralShape",GeneralShape.class);
        lookup.addLegClass(MerlinIO.Version.VER_0013.num,"merlin.data.geom.Geom3D",Geom3D.class);
        lookup.addLegClass(MerlinIO.Version.VER_0013.num,"merlin.data.geom.GeomMeta",GeomMeta.class);
        lookup.addLegClass(MerlinIO.Version.VER_0013.num,"merlin.data.geom.LineSeg2d",LineSeg2d.class);
        lookup.addLegClass(MerlinIO.Version.VER_0013.num,"merlin.data.geom.Mesh",Mesh.class);
        lookup.addLegClass(MerlinIO.Version.VER_0013.num,"merlin.data.geom.Mesh$FaceSet",Mesh.FaceSet.class);
        lookup.addLegClass(MerlinIO.Version.VER_0013.num,"merlin.data.geom.PlanarGeom",PlanarGeom.class);
        lookup.addLegClass(MerlinIO.Version.VER_0013.num,"merlin.data.geom.Point",Point.class);
        lookup.addLegClass(MerlinIO.Version.VER_0013.num,"merlin.data.geom.PolyLine2d",PolyLine2d.class);
        lookup.addLegClass(MerlinIO.Version.VER_0013.num,"merlin.data.geom.PolyLine3d",PolyLine3d.class);

        // ===== merlin.data.image =====
        lookup.addLegClass(MerlinIO.Version.VER_0013.num,"merlin.data.image.BGImage",BGImage.class);
        // BGImage and RasterImage under their old names both map to legacy v0013 classes.
        lookup.addLegClass(MerlinIO.Version.VER_0013.num,"merlin.data.image.RasterImage",merlin.legacy.v0013.data.image.RasterImage.class);


        // ===== merlin.data  =====
        lookup.addLegClass(MerlinIO.Version.VER_0015.num,"merlin.data.Floor",Floor.class);
        lookup.addLegClass(MerlinIO.Version.VER_0015.num,"merlin.data.FloorComposite",FloorComposite.class);
        lookup.addLegClass(MerlinIO.Version.VER_0015.num,"merlin.data.FloorSort",FloorSort.class);
        lookup.addLegClass(MerlinIO.Version.VER_0015.num,"merlin.data.ConstOccCount",ConstOccCount.class);
        lookup.addLegClass(MerlinIO.Version.VER_0015.num,"merlin.data.EgressAgent",EgressAgent.class);
        lookup.addLegClass(MerlinIO.Version.VER_0015.num,"merlin.data.EgressAgentComp",EgressAgentComp.class);
        lookup.addLegClass(MerlinIO.Version.VER_0015.num,"merlin.data.OccArea",OccArea.class);
        lookup.addLegClass(MerlinIO.Version.VER_0015.num,"merlin.data.OccAreaMgr",OccAreaMgr.class);
        // Under VER_0015 this name maps to the current OccLocation, while the VER_0009 entry maps
        // the same name to the pre-9 class.
        lookup.addLegClass(MerlinIO.Version.VER_0015.num,"merlin.data.OccLocation",merlin.data.egress.agents.OccLocation.class);
        // Both this old name and the later merlin.data.egress.agents name map to the v0025 legacy
        // profile, whose initial delay property createPre17Behaviors and convertPre26Profiles use.
        lookup.addLegClass(MerlinIO.Version.VER_0015.num,"merlin.data.OccProfile",merlin.legacy.v0025.data.egress.agents.OccProfile.class);
        lookup.addLegClass(MerlinIO.Version.VER_0015.num,"merlin.data.OccProfile$Custom",merlin.legacy.v0025.data.egress.agents.OccProfile.Custom.class);
        lookup.addLegClass(MerlinIO.Version.VER_0015.num,"merlin.data.OccProfileComp",OccProfileComp.class);
        lookup.addLegClass(MerlinIO.Version.VER_0015.num,"merlin.data.AEgressComp",merlin.data.egress.geom.AEgressComp.class);
        lookup.addLegClass(MerlinIO.Version.VER_0015.num,"merlin.data.EgressDoor",EgressDoor.class);
        lookup.addLegClass(MerlinIO.Version.VER_0015.num,"merlin.data.EgressRoom",EgressRoom.class);
        // Stairs under this name are read as the v0015 legacy class, not as the current
        // EgressStair.
        lookup.addLegClass(MerlinIO.Version.VER_0015.num,"merlin.data.EgressStair",merlin.legacy.v0015.data.EgressStair.class);
        lookup.addLegClass(MerlinIO.Version.VER_0015.num,"merlin.data.BabyNameGen",BabyNameGen.class);


        // ===== merlin.geom props (v24) =====
        lookup.addLegClass(MerlinIO.Version.VER_0024.num,"merlin.geom.IPropsSrc$Flattened",merlin.legacy.v0023.geom.IPropsSrc.Flattened.class);
        lookup.addLegClass(MerlinIO.Version.VER_0024.num,"merlin.geom.IPropsSrc$Uniform",merlin.legacy.v0023.geom.IPropsSrc.Uniform.class);
        lookup.addLegClass(MerlinIO.Version.VER_0024.num,"merlin.geom.IPropsSrc$Builder",merlin.legacy.v0023.geom.IPropsSrc.Builder.class);
        lookup.addLegClass(MerlinIO.Version.VER_0024.num,"merlin.geom.IPropsSrc$Builder$RangeEntry",merlin.legacy.v0023.geom.IPropsSrc.Builder.RangeEntry.class);
        lookup.addLegClass(MerlinIO.Version.VER_0024.num,"merlin.geom.IPrimProps",IPrimProps.class);
        lookup.addLegClass(MerlinIO.Version.VER_0024.num,"merlin.geom.IPrimProps$AProps",IPrimProps.AProps.class);
        lookup.addLegClass(MerlinIO.Version.VER_0024.num,"merlin.geom.IPrimProps$GenericProps",IPrimProps.GenericProps.class);
        lookup.addLegClass(MerlinIO.Version.VER_0024.num,"merlin.geom.IPrimProps$Face",IPrimProps.Face.class);
        lookup.addLegClass(MerlinIO.Version.VER_0024.num,"merlin.geom.IPrimProps$Edge",IPrimProps.Edge.class);
        lookup.addLegClass(MerlinIO.Version.VER_0024.num,"merlin.geom.IPrimProps$Vertex",IPrimProps.Vertex.class);


        // ===== merlin.data.egress.agents  (OccProfile) =====
        lookup.addLegClass(MerlinIO.Version.VER_0026.num,"merlin.data.egress.agents.OccProfile",merlin.legacy.v0025.data.egress.agents.OccProfile.class);
        lookup.addLegClass(MerlinIO.Version.VER_0026.num,"merlin.data.egress.agents.OccProfile$Custom",merlin.legacy.v0025.data.egress.agents.OccProfile.Custom.class);


        // ===== merlin.data.egress.geom  (scripting) =====
        lookup.addLegClass(MerlinIO.Version.VER_0030.num,"merlin.data.egress.geom.EgressScript$EventType",EgressScript.EventType.class);
        lookup.addLegClass(MerlinIO.Version.VER_0030.num,"merlin.data.egress.geom.EgressScript$TimeBasedEvent",EgressScript.TimeBasedEvent.class);
        lookup.addLegClass(MerlinIO.Version.VER_0030.num,"merlin.data.egress.geom.EgressState",EgressState.class);
        lookup.addLegClass(MerlinIO.Version.VER_0030.num,"merlin.data.egress.geom.EgressBlockage",EgressBlockage.class);
        lookup.addLegClass(MerlinIO.Version.VER_0030.num,"merlin.data.egress.geom.SpeedModifier",SpeedModifier.class);


        // ===== merlin.data.image (Texture) =====
        lookup.addLegClass(MerlinIO.Version.VER_0031.num,"merlin.data.image.Texture",Texture.class);

        return lookup;
    }


    // override to support different class name
    protected Class resolveClass(ObjectStreamClass osc)
        throws IOException, ClassNotFoundException
    {
        // An older ImageGroup serialVersionUID is patched to the current one
        // so that the class descriptor matches.
        String name = osc.getName();
        // The patch applies only to an ImageGroup descriptor carrying exactly that old value. If
        // it fails, the error is printed and reading continues with the descriptor unchanged.
        if (name.equals(ImageGroup.class.getName()) && (osc.getSerialVersionUID() == -4652532199843815353L)) {
            try {
                theUtil.assignFinalField(osc,"suid",9212342643049677319L);
            } catch (Throwable t) { t.printStackTrace(); }
        }

        // Legacy names are looked up first, so a name with a dictionary entry never reaches TeciIO
        // or the default lookup.
        Class result = d_classLookup.resolveClass(name);
        if (result != null)
            return result;

        // Next, TeciIO may supply the class; a null result passes the descriptor on.
        result = d_teciio.resolveClass(osc);
        if (result != null)
            return result;

        // Otherwise the default ObjectInputStream lookup loads the class by its stored name.
        return super.resolveClass(osc);
    }


    // override to convert legacy objects to their current forms
    protected Object resolveObject(Object obj) throws IOException
    {
        // Any legacy egress component, whatever its subclass, is replaced by its current form.
        if (obj instanceof AEgressComp) {
            IEgressComp newComp = ((AEgressComp) obj).fromLegacy();

            // remember converted pre-9 doors to restore agent exits later
            if (obj instanceof merlin.legacy.v0009.EgressDoor)
                d_pre0009ConvertedDoors.put((merlin.legacy.v0009.EgressDoor) obj,(EgressDoor) newComp);

            return newComp;
        }

        // Legacy geometry is converted using the pool shared across this stream.
        if (obj instanceof IGeom)
            return ((IGeom) obj).fromLegacy(d_propsPool);

        if (d_version < MerlinIO.Version.VER_0019.num) {
            if (obj instanceof thunderheadeng.geometry.objs.Mesh) {
                // use the fixed mesh only if it keeps the same number of faces
                thunderheadeng.geometry.objs.Mesh origMesh = (thunderheadeng.geometry.objs.Mesh) obj;
                thunderheadeng.geometry.objs.Mesh fixedMesh = origMesh.fix();

                // When the face counts differ, the fixed mesh is dropped, a message is printed,
                // and the original mesh goes on to TeciIO below.
                if (origMesh.getNumPrims(7) == fixedMesh.getNumPrims(7))
                    return fixedMesh;
                System.err.println("Could not apply Mesh fix.");
            }
        }

        // Every object not returned above, including non-legacy objects, goes through TeciIO's own
        // resolution.
        return d_teciio.resolveObject(obj);
    }

} //<<--------------------------  END OF CLASS  ----------------------------
