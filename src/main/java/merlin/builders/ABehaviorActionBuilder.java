/*
 * Builds a new behavior action and inserts it into a Behavior chosen from the current selection.
 * Selection events drive update(), which picks the target behavior and an optional action to
 * insert after, and announces the choice with BEHAVIOR_CHANGED. Subclasses supply create(),
 * isValid() and reset(). commit() checks validity, then runs an undoable write that finds the
 * insertion index and adds the action. cancel() clears subclass state and fires CANCELLED.
 */
package merlin.builders;

import java.awt.Component;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.AddObject;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.util.MerlinProps;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * create & edit a new behavior action object (c.f. Behavior)
 * behavior is not modifiable
 * 
 * fires BEHAVIOR_CHANGED, COMMITTED, CANCELLED
 */
public abstract class ABehaviorActionBuilder extends MerlinProps implements IEventObserver {

    public static final Object BEHAVIOR_CHANGED="ABehaviorActionBuilder.BEHAVIOR_CHANGED";
    public static final Object COMMITTED="ABehaviorActionBuilder.COMMITTED";
    public static final Object CANCELLED="ABehaviorActionBuilder.CANCELLED";
    public static final Object VALIDITY="ABehaviorActionBuilder.VALID";
    
    private final MerlinData d_data;
	private Behavior d_currentBehavior;
	private IBehaviorAction d_insertAfterAction;
    
    public ABehaviorActionBuilder(MerlinData data) {
    	
    	d_data=data;
    	SelectionObserver.add(this,Behavior.class,IBehaviorAction.class);
    }
    
    protected abstract IBehaviorAction create();
    protected abstract void reset();
    
    /**
     * An exclusive Behavior selection targets that behavior with no insert point. An exclusive
     * action selection targets its parent and inserts after that action. Any other selection
     * clears both to null.
     */
    @Override
	public void update(Events events) {
    	
    	Behavior b=null;
    	IBehaviorAction a=null;
    	if(d_data.selection.isExclusive(Behavior.class))
    		b=d_data.selection.getSelected(Behavior.class).iterator().next();
    	else if(d_data.selection.isExclusive(IBehaviorAction.class)) {
    		a=d_data.selection.getSelected(IBehaviorAction.class).iterator().next();
    		b=(Behavior)d_data.hierarchy.getParent(a);
    	}

    	setCurrentBehavior(b,a);
	}

	/**
	 * The parameter shares the field's name, so the assignment needs "this.". If lock() returns
	 * false, nothing changes and no event fires.
	 */
	protected void setCurrentBehavior(Behavior d_currentBehavior,IBehaviorAction insertAfterAction) {
		if(!lock())
            return;
        this.d_currentBehavior=d_currentBehavior;
        d_insertAfterAction=insertAfterAction;
        firePropChanged(BEHAVIOR_CHANGED);
        release();
	}
	
	public Behavior getCurrentBehavior() {
		return d_currentBehavior;
	}

	public IBehaviorAction getInsertAfterAction() {
		return d_insertAfterAction;
	}
	
	/**
	 * user has canceled the operation - clean up!
	 */
	public void cancel() {
		reset();
		firePropChanged(CANCELLED);
	}

	public abstract boolean isValid();
	
	public void commit(Component guiParent) {
		// Without a target behavior there is nowhere to insert the action.
		assert(d_currentBehavior!=null);
    	
		if(!isValid())
			return;
		
		/* create object */
		final IBehaviorAction action=create();
		/* invoke action */
		UIHook.run(guiParent,"ABehaviorActionBuilder.commit",new AMerlinOp() {
			
			@Override
			public void run(MerlinApp app, MerlinData data) {
				data.beginWrite();
				try {
					merlin.actions.Undo.begin(Intl.intl("Add Action"));
					
					/* add the action to a behavior */
					IBehaviorAction afterAction=d_insertAfterAction;
					// With no insert-after action, the new action is appended at the end.
					// Otherwise i counts actions up to and including the match. For actions
					// [A,B,C] with B chosen, i becomes 2, so the new action lands right after B.
					int i=d_currentBehavior.getMembers().size();
					if(afterAction!=null) {
						i=0;
						for(IBehaviorAction cur : d_currentBehavior.getMembers(IBehaviorAction.class)) {
							++i;
							if(cur==afterAction)
								break;
						}
					}
					AddObject.add(data,d_currentBehavior,i,action);
					
					merlin.actions.Undo.end(data);
				} finally {
					data.endWrite();
				}
							
				// Subclass state is cleared only after the write lock is released.
				ABehaviorActionBuilder.this.reset();
				
	    	}}
	        ,UIHook.RETAIN_MODELESS_OPS);
		firePropChanged(COMMITTED);
	}

}
