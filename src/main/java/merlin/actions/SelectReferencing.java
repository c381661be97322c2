package merlin.actions;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.material.Material;
import merlin.util.MerlinUtil;

import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Expands the exclusive selection to include referencing objects.
 * The current criteria are:
 * <ul>
 * <li>If any {@link Elevator}s are selected, {@link GotoElevators} children
 * of behaviors referencing them will be returned.</li>
 * <li>If any {@link EgressRoom}s are selected, {@link GotoRooms} children
 * of behaviors referencing them will be returned.</li>
 * <li>If an {@link OccProfile} or {@link Behavior} is selected,
 * {@link EgressAgent}s referencing them will be returned.</li>
 * <li>If one or more {@link EgressDoor}s are selected, {@link Behavior}s whose
 * exit lists contain them will be returned.</li>
 * </ul>
 * 
 * @see SelectInvalidObjs
 */
public class SelectReferencing extends AMerlinOp implements IEventObserver
{
    /** The UI button descriptor. */
    public static final UIHook UI_HOOK =
        new UIHook(new SelectReferencing(), Intl.intl("Select Referencing Objects"));

    public static final int TYPE_ELEVATOR = 1 << 0;
    public static final int TYPE_ROOM = 1 << 1;
    public static final int TYPE_EXIT = 1 << 2;
    public static final int TYPE_PROFILE = 1 << 3;
    public static final int TYPE_BEHAVIOR = 1 << 4;
    public static final int TYPE_MATERIAL = 1 << 5;

    public SelectReferencing()
    {
        SelectionObserver.add(this, IMerlinObj.class);
        update(null);
    }

    @Override
    public void update(final Events events)
    {
        // Only enable if there is a candidate to select on the selection
        setEnabled(MerlinApp.getApp()
            .getData()
            .selection
            .isExclusive(Elevator.class, EgressDoor.class, OccProfile.class, Behavior.class, EgressRoom.class));
    }

    @Override
    public void run(final MerlinApp app, final MerlinData data)
    {
        data.beginWrite();
        try
        {
            final boolean selElev = !data.selection.isDeepEmpty(Elevator.class);
            final boolean selExit = !data.selection.isDeepEmpty(IEgressConnector.class);
            final boolean selProf = !data.selection.isDeepEmpty(OccProfile.class);
            final boolean selBeh = !data.selection.isDeepEmpty(Behavior.class);
            final boolean selRoom = !data.selection.isDeepEmpty(EgressRoom.class);
            // Collect into a new set; the selection must stay intact while
            // getObjReferences() reads it through SelAsSet.
            final LinkedIdentityHashSet<IMerlinObj> refs = new LinkedIdentityHashSet<IMerlinObj>();
            getObjReferences(data, new SelAsSet(data), selElev, selRoom, selExit, selProf, selBeh, refs, null);
            data.selection.set(refs);
        }
        finally
        {
            data.endWrite();
        }
    }

    /**
     * Computes set of objects referenced or referencing any object in
     * one set.
     * 
     * @param data an object to search for objects.
     * @param sels objects whose referenced and referencing objects will be
     * returned.
     * @param refr objects referencing one of sels.
     * @param refd objects referenced by one of sels.
     */
    public static void getObjReferences(
        final MerlinData data,
        final Set<? extends IMerlinObj> sels,
        final Set<? super IMerlinObj> refr,//referrers
        final Set<? super IMerlinObj> refd)//referenced
    {
        getObjReferences(data, sels, true, true, true, true, true, refr, refd);
    }

    /**
     * Computes set of objects referenced or referencing any object in
     * one set.
     * 
     * @param data an object to search for objects.
     * @param sels objects whose referenced and referencing objects will be
     * returned.
     * @param selElev whether to consider elevator references.
     * @param selRoom whether to consider room references.
     * @param selExit whether to consider exit references.
     * @param selProf whether to consider profile references.
     * @param selBeh whether to consider behavior references.
     * @param refr objects referencing an object in sels.  May be <code>null</code> to omit.
     * @param refd objects referenced by an object in sels.  May be <code>null</code> to omit.
     */
    public static void getObjReferences(
        final MerlinData data,
        final Set<? extends IMerlinObj> sels,
        final boolean selElev,
        final boolean selRoom,
        final boolean selExit,
        final boolean selProf,
        final boolean selBeh,
        final Set<? super IMerlinObj> refr,
        final Set<? super IMerlinObj> refd)
    {
        int types = 0;
        if (selElev)
            types |= TYPE_ELEVATOR;
        if (selRoom)
            types |= TYPE_ROOM;
        if (selExit)
            types |= TYPE_EXIT;
        if (selProf)
            types |= TYPE_PROFILE;
        if (selBeh)
            types |= TYPE_BEHAVIOR;
        getObjReferences(data, sels, types, refr, refd);
    }

    private static boolean test(final int val, final int cmp)
    {
        return (val & cmp) == cmp;
    }

    private static boolean testAny(final int val, final int cmp)
    {
        return (val & cmp) != 0;
    }

    /**
     * Computes set of objects referenced or referencing any object in {@code sels}.
     * 
     * @param data an object to search for objects.
     * @param sels objects whose referenced and referencing objects will be
     * returned.
     * @param types a combination of the TYPE_* constants of this class.
     * @param refr objects referencing an object in sels.  May be <code>null</code> to omit.
     * @param refd objects referenced by an object in sels.  May be <code>null</code> to omit.
     */
    public static void getObjReferences(
        final MerlinData data,
        final Set<? extends IMerlinObj> sels,
        final int types,
        final Set<? super IMerlinObj> refr,
        final Set<? super IMerlinObj> refd)
    {
        if (testAny(types, TYPE_PROFILE | TYPE_BEHAVIOR))
        {
            getObjReferences(sels, data.agents.getMembers(), types, refr, refd);
        }

        if (testAny(types, TYPE_ELEVATOR | TYPE_ROOM | TYPE_EXIT))
        {
            getObjReferences(sels, data.behaviors.getMembers(), types, refr, refd);
        }

        if (test(types, TYPE_MATERIAL))
        {
            getObjReferences(sels, data.sceneGeom.getMembers(), types, refr, refd);
        }
    }

    /**
     * Computes set of objects referenced or referencing any object in
     * one set.
     * 
     * @param sels objects whose referenced and referencing objects will be returned.
     * @param scope the objects to search for references to and from {@code sels}.
     * @param types a combination of the TYPE_* constants of this class.
     * @param refr objects referencing an object in sels.  May be <code>null</code> to omit.
     * @param refd objects referenced by an object in sels.  May be <code>null</code> to omit.
     */
    public static void getObjReferences(
        final Set<? extends IMerlinObj> sels,
        final Collection<? extends IMerlinObj> scope,
        final int types,
        final Set<? super IMerlinObj> refr,
        final Set<? super IMerlinObj> refd)
    {
        // EgressAgent ==> Behavior, OccProfile
        if (testAny(types, TYPE_PROFILE | TYPE_BEHAVIOR))
        {
            for (final EgressAgent agent : MerlinUtil.flatten(scope, EgressAgent.class))
            {
                final boolean doBehavior = sels.contains(agent.getBehavior());
                final boolean doProfile  = sels.contains(agent.getProfile().getProfParent());
                if (doBehavior || doProfile)
                {
                    if (refr != null)
                        refr.add(agent);
                    if (refd != null && doBehavior)
                        refd.add(agent.getBehavior());
                    if (refd != null && doProfile)
                        refd.add(agent.getProfile().getProfParent());
                }
            }
        }

        if (testAny(types, TYPE_ELEVATOR | TYPE_ROOM | TYPE_EXIT))
        {
            for (final Behavior behav : MerlinUtil.flatten(scope, Behavior.class))
            {
                if (test(types, TYPE_EXIT))
                {
                    // Behavior ==> EgressDoor
                    for (final EgressDoor door : behav.getExits())
                    {
                        addReference(sels, refr, refd, behav, door);
                    }
                }

                if (test(types, TYPE_ELEVATOR))
                {
                    // GotoElevators ==> Elevator
                    for (final GotoElevators eleps : behav.getDeepMembers(GotoElevators.class))
                    {
                        for (final Elevator ele : eleps.getElevators())
                        {
                            addReference(sels, refr, refd, eleps, ele);
                        }
                    }
                }

                if (test(types, TYPE_ROOM))
                {
                    // GotoRooms ==> EgressRoom
                    for (final GotoRooms roomps : behav.getDeepMembers(GotoRooms.class))
                    {
                        for (final EgressRoom room : roomps.getRooms())
                        {
                            addReference(sels, refr, refd, roomps, room);
                        }
                    }
                }
            }
        }

        // ImportedGeom ==> Material
        if (test(types, TYPE_MATERIAL))
        {
            for (final ImportedGeom imgeo :
                MerlinUtil.flatten(scope, ImportedGeom.class))
            {
                int ntris = imgeo.getGeom().getNumPrims(7);
                final IPropsSrc geomProps = imgeo.getDisplayProps();
                // Step through runs of primitives that share the same properties
                for (int linTI = 0; linTI < ntris; linTI += geomProps.getUniformCount(linTI, ntris - linTI))
                {
                    final IPrimProps props = geomProps.get(linTI);
                    if (props.getMaterial() != null && sels.contains(props.getMaterial()))
                    {
                        if (refr != null)
                            refr.add(imgeo);
                        if (refd == null)
                            break;
                        refd.add((Material)props.getMaterial());
                    }
                }
            }
        }
    }

    private static void addReference(
        final Set<? extends IMerlinObj> sels,
        final Set<? super IMerlinObj> refr,
        final Set<?super IMerlinObj> refd,
        final IMerlinObj referrer,
        final IMerlinObj referred)
    {
        if (sels.contains(referred))
        {
            if (refr != null)
                refr.add(referrer);
            if (refd != null)
                refd.add(referred);
        }
    }

    /**
     * Adapter semantics-defeating class that gets live data from the selection.
     * Only contains() is supported.
     * */
    private static class SelAsSet extends AbstractSet<IMerlinObj>
    {
        private final MerlinData d_data;

        public SelAsSet(final MerlinData data)
        {
            d_data = data;
        }

        @Override
        public Iterator<IMerlinObj> iterator()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public int size()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean contains(final Object obj)
        {
            return d_data.selection.isSelected(obj);
        }
    }
}
