/*
 * Holds the settings for placing one new occupant: name, location, the room that contains it,
 * profile, behavior and a random seed. setLocation resolves the room and may snap the point.
 * createAgent builds an agent from the current settings, and createAndAddAgent adds that agent to
 * the model inside an undoable write. Model events keep the profile and behavior pointing at
 * objects that still exist. Setters change a field and fire their own event only when lock()
 * succeeds.
 */
package merlin.builders;

import java.awt.Component;
import java.util.Collections;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class AgentDropper extends MerlinProps implements IEventObserver {

    public static final Object NAME_CHANGED="AgentDropper.NAME_CHANGED";
    public static final Object LOC_CHANGED="AgentDropper.LOC_CHANGED";
    public static final Object CREATE_AGENT="AgentDropper.CREATE_AGENT";
	public static final Object PROFILE_CHANGED="AgentDropper.PROFILE_CHANGED";
	public static final Object BEHAVIOR_CHANGED="AgentDropper.BEHAVIOR_CHANGED";
    
    private final MerlinData d_data;
	private String d_name;
    private UnitPoint3D d_location=new UnitPoint3D(0,0,0,SI.METER);
    private IEgressOccupiable d_room=null;
    private OccProfile d_currentProfile;
	private Behavior d_behavior;
	/**
	 * The seed is stored so that a preview and the agent created next share the same random draw.
	 * createAndAddAgent replaces it after each use.
	 */
	private long d_profileSeed=OccProfile.newSeed(); // seed used for the next created agent
    
    public AgentDropper(MerlinData data) {
        
        d_data=data;
        // The first profile and the first behavior become the defaults, so both collections must
        // be non-empty when the dropper is made.
        d_currentProfile=(OccProfile) d_data.profiles.getMembers().iterator().next();
        d_behavior=(Behavior) d_data.behaviors.getMembers().iterator().next();
        d_name=null;
        d_data.getEvents().addObserver(this);
    }
    
	public void setProfile(OccProfile profile) {
		if(!lock())
	        return;
		d_currentProfile=profile;
		firePropChanged(PROFILE_CHANGED);
		release();
	}

	public OccProfile getProfile() {
		return d_currentProfile;
	}

	/**
	 * @param behavior
	 */
	public void setBehavior(Behavior behavior) {
		if(!lock())
	        return;
		d_behavior=behavior;
		firePropChanged(BEHAVIOR_CHANGED);
		release();
	}

	public Behavior getBehavior() {
		return d_behavior;
	}

	@Override
	public void update(Events events) {
		
		// When the selected profile or behavior is removed from the model, the first one that
		// remains takes its place.
		if(events.getEvents(OccProfile.class).getRemovedObjs().contains(d_currentProfile))
			setProfile(d_data.profiles.getMembers(OccProfile.class).iterator().next());
		if(events.getEvents(Behavior.class).getRemovedObjs().contains(d_behavior))
			setBehavior(d_data.behaviors.getMembers(Behavior.class).iterator().next());
	}
	
	public long getProfileSeed() {
		return d_profileSeed;
	}
	
    /**
     * true if we can create an agent (location lies in a valid room)
     */
    public boolean canCreate() {
        
        return (d_room!=null);
    }
    
    public void setName(String name) {
    	if(!lock())
            return;
    	d_name=name;
    	firePropChanged(NAME_CHANGED);
    	release();
    }
    
    public String getName() {
    	return d_name;
    }
    
	/**
     * set location of occupant - find the room that location pertains to.
     * if outside conforming geometry, room=null
     * @param location
     */
    public void setLocation(UnitPoint3D location) {
        
        if(!lock())
            return;
        
        //switch to length unit
		Predicate<IEgressOccupiable> pred=EgressAgent.getRoomFilter(d_currentProfile);

		// The room search uses the profile's largest diameter as the agent's width, plus the
		// profile's room filter.
		OccLocation occLoc=d_data.findValidOccLocation(location.getPoint3dValue(Geometry.LENGTH_UNIT),getShoulderWidth(),
				true,true,false,pred);
		// A position counts as invalid if it has no room, overlaps another agent, overlaps a wall
		// or fails the filter. The raw point is then kept and the room cleared, so canCreate()
		// returns false.
		if (occLoc.room == null || occLoc.isOverlappingAgents() || occLoc.overlapsWalls || occLoc.failsFilter) {
			// outside conforming geometry - d_room=null
			d_location = location;
			d_room = null;
		} else {
			// The point the search returned, which may be adjusted, is converted back to the unit
			// the caller used.
			d_location = UnitPoint3D.convert(occLoc.point, Geometry.LENGTH_UNIT, location.getUnit());
			d_room = occLoc.room;
		}
        
        firePropChanged(LOC_CHANGED);
        release();
    }

    public UnitPoint3D getLocation() {
        return d_location;
    }
 
    /**
     * get the room that the location pertains to
     */
    public IEgressOccupiable getRoom() {
        
        return d_room;
    }
    
    public OccLocation getOccLocation() {
    	// Rebuilds a location from the stored room and point in geometry length units, with no
    	// overlapping agents and both flags false.
    	return new OccLocation(d_room,Collections.EMPTY_LIST,false,false,d_location.getPoint3dValue(Geometry.LENGTH_UNIT));
    }
    
    /**
     * get shoulder width of occupants that we're trying to create (using the diameter)
     */
    public UnitDouble getShoulderWidth() {
        
    	return d_currentProfile.getProperty(OccProfile.PROP_DIAMETER).getMax();
    }
    
    /**
     * dispatch from this room.  warning: you should only call this once - agent is not registered in the agent name generator
     */
    public EgressAgent createAgent() {
    	
    	// Returns null while the location is invalid. The profile is copied, so the agent does not
    	// share the dropper's profile object.
    	if(d_room==null)
    		return null;
    	EgressAgent agent=new EgressAgent(new OccProfile(d_currentProfile),d_behavior,d_profileSeed);
    	agent.setName(d_data.occNameGen.nextName(false));
    	agent.setLocation(getOccLocation());
    	return agent;
    }
    
    /**
     * create new occupant at model.  occupant will be added to undo handler
     */
    public void createAndAddAgent(Component guiParent) {
    	
    	// The agent is built with the current seed before a new one is drawn, so the next agent
    	// gets different random values.
    	final EgressAgent agent=createAgent();
    	if(agent==null)
    		return;
    	
    	/* instantiate another within same family */
    	d_profileSeed=OccProfile.newSeed();
    	
    	UIHook.run(guiParent,"AgentDropper.createAndAddAgent",new AMerlinOp() {
			
			@Override
			public void run(MerlinApp app, MerlinData data) {
				data.beginWrite();
				try {			
			    
			    	merlin.actions.Undo.begin(Intl.intl("New Occupant"));
			    	
			        /* add occupant to model */

			        merlin.actions.Undo.insertUndoEntry_delete(d_data,d_data.agents,agent);
			        // The delete entry is recorded first, so undoing removes the agent again. The
			        // new agent is then selected.
			        d_data.agents.add(agent);
			        d_data.selection.set(agent);
			        
			        merlin.actions.Undo.end(data);
				} finally {
					data.endWrite();
		    	}}}
		        ,UIHook.RETAIN_MODELESS_OPS);

		// CREATE_AGENT is fired between pause() and resume().
		pause();
    	firePropChanged(CREATE_AGENT);
    	resume();
    }
}
