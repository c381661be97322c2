/*
 * Holds the settings for dropping a group of occupants into chosen geometry: an occupancy spec
 * with count and spacing, plus weighted urns that pick each occupant's profile and behavior. Each
 * setter changes its value only under lock and fires a named property change. As an event observer
 * it rebuilds both urns whenever data changes, dropping removed profiles or behaviors and topping
 * the weights back up to 1.0. createRect copies the chosen count into the spec, then runs the
 * add-occupants operation through the UI hook.
 */
package merlin.builders;

import java.awt.Component;
import java.util.Collection;
import java.util.Map;
import java.util.Random;

import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.AddOccupants;
import merlin.actions.UIHook;
import merlin.data.MerlinData;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccupancySpec;
import merlin.data.egress.scripting.Behavior;
import merlin.data.stat.IUrn;
import merlin.data.stat.Urn;
import merlin.data.stat.UrnUtil;
import merlin.util.MerlinProps;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.theUtil;

/***** C L A S S  D E F I N I T I O N *****/
public class AgentRectDropper extends MerlinProps implements IEventObserver
{
    /**
     * Keys passed to firePropChanged by the matching setters.
     */
    public static final Object  COUNT_CHANGED   = "AgentRectDropper.COUNT_CHANGED";
    public static final Object  SPACING_CHANGED = "AgentRectDropper.SPACING_CHANGED";
    public static final Object  PROFILE_CHANGED = "AgentRectDropper.PROFILE_CHANGED";
    public static final Object  BEHAVIOR_CHANGED = "AgentRectDropper.BEHAVIOR_CHANGED";

    private final MerlinData    d_data;
    private OccupancySpec       d_occupancy;
    /**
     * Search timeout and try limit are handed to AddOccupants on each drop; no setter here changes
     * them.
     */
    private UnitDouble          d_searchTimeout = new UnitDouble(0.125, SI.SECOND);
    private int                 d_maxNumTries   = 200;
    private IUrn<OccProfile>    d_profileDist;
    private IUrn<Behavior>      d_behaviorDist;
    private IOccCount           d_occType;


    /***** C O N S T R U C T O R *****/
    public AgentRectDropper(MerlinData data)
    {
        d_data = data;
        d_occupancy = data.getDefaultOccupancySpec();
        d_occupancy.setOccCount(new ConstOccCount(10));
        d_occupancy.setSpacing(1);
        // The count is kept apart from the spec; setOccCount only changes this field, and
        // fixOccSpec copies it into the spec just before a drop.
        d_occType = new ConstOccCount(10);
        // Needs at least one profile and one behavior; next() throws NoSuchElementException on an
        // empty set.
        OccProfile startProfile = data.profiles.getMembers(OccProfile.class).iterator().next();
        d_profileDist = new Urn<OccProfile>(startProfile);
        Behavior startBehavior = data.behaviors.getMembers(Behavior.class).iterator().next();
        d_behaviorDist = new Urn<Behavior>(startBehavior);
        // Registers so update is called on each data event.
        d_data.getEvents().addObserver(this);
    }

    @Override
    public void update(Events events)
    {
        // Both urns are rebuilt through UrnUtil.newUrn on every event, even when nothing was
        // removed.
        d_profileDist = updateDist(events, d_profileDist, OccProfile.class, d_data.profiles.getDeepMembers(OccProfile.class));
        d_behaviorDist = updateDist(events, d_behaviorDist, Behavior.class, d_data.behaviors.getDeepMembers(Behavior.class));
    }

    /*
     * if one or more objects were removed from the distribution and the
     * remaining weights sum to less than 1.0, then give the first item the
     * missing weight so the distribution sums to 1.0 again
     */
    private static <T> IUrn<T> updateDist(Events events, IUrn<T> dist, Class<T> probsClass, Collection<T> allObjs)
    {
        Map<T, Double> probs = dist.getWeights();
        // Removing through keySet drops those entries from the weight map; the block runs only if
        // at least one key was present.
        if (probs.keySet().removeAll(events.getEvents(probsClass).getRemovedObjs())) {
            double sum = sum(probs.values());
            // The 1e-06 tolerance keeps rounding noise in a sum near 1.0 from triggering the fix.
            if (theUtil.lt(sum, 1.0, 1e-06)) { // less than 1.0
                assert !allObjs.isEmpty();
                /*
                 * make start equal to (1.0 - (sum - current_start_prob)). if it
                 * was in the map, we have to count its existing weight
                 */
                T start = allObjs.iterator().next();
                // Example: weights A 0.5, B 0.3, C 0.2 and C removed give sum 0.8; if A is the
                // start it gets 1.0 - (0.8 - 0.5) = 0.7, so the total is 1.0 again; a start not in
                // the map gets 0.2.
                probs.put(start, 1.0 - (sum - (probs.containsKey(start) ? probs.get(start) : 0)));
            }
        }
        return UrnUtil.newUrn(probs);
    }

    private static double sum(Collection<Double> nums)
    {
        double sum = 0;
        for (double num : nums)
            sum += num;
        return sum;
    }

    /***** M E T H O D S *****/
    public IUrn<OccProfile> getProfileDist()
    {
        return d_profileDist;
    }

    public void setProfileDist(IUrn<OccProfile> profileDist)
    {
        // When lock fails the value stays unchanged and no event fires.
        if (!lock())
            return;
        d_profileDist = profileDist;
        firePropChanged(PROFILE_CHANGED);
        release();
    }

    public IUrn<Behavior> getBehaviorDist()
    {
        return d_behaviorDist;
    }

    public void setBehaviorDist(IUrn<Behavior> behaviorDist)
    {
        if (!lock())
            return;
        d_behaviorDist = behaviorDist;
        firePropChanged(BEHAVIOR_CHANGED);
        release();
    }

    public IOccCount getOccCount()
    {
        return d_occType;
    }

    public void setOccCount(IOccCount type)
    {
        if (!lock())
            return;
        d_occType = type;
        firePropChanged(COUNT_CHANGED);
        release();
    }

    public int getSpacing()
    {
        return d_occupancy.getSpacing();
    }

    public void setSpacing(int spacing)
    {
        if (!lock())
            return;
        d_occupancy.setSpacing(spacing);
        firePropChanged(SPACING_CHANGED);
        release();
    }

    private void fixOccSpec()
    {
        d_occupancy.setOccCount(d_occType);
    }

    public void createRect(Component parent, Collection<Model> pgeoms)
    {
        // Must come before the op so the spec carries the count chosen through setOccCount.
        fixOccSpec();
        UIHook.run(parent, "AgentRectDropper.createRect", new AMerlinOp(){
            @Override
            public void run(MerlinApp app, MerlinData data)
            {
                // Fields are read when the op runs, not when it is built, so the latest urns and
                // spec are used; a new unseeded Random is made for each drop.
                AddOccupants.addOccupants(app, data, new Random(), d_searchTimeout, d_maxNumTries, pgeoms, d_occupancy,
                                          d_profileDist, d_behaviorDist);
            }
        }, UIHook.RETAIN_MODELESS_OPS);
    }
}
