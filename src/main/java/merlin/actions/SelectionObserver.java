package merlin.actions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import merlin.MerlinApp;
import merlin.data.MerlinData;

import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

/** Action observer that notifies based on when new selection is made.
 * 
 *
 */
public class SelectionObserver implements IEventObserver
{
	/** Constructor.  No args.  We are singleton.
	 * 
	 */
	public SelectionObserver()
	{
		MerlinApp.getApp().getData().getEvents().addObserver(this);
	}

	// / API /////////////////////////////////////////////////////////////////

	/**
	 * Add observer to be notified when one of 'targets' is selected.
	 * 
	 * @param action
	 *          thus notified.
	 * @param targets
	 *          for which {@code action} is to be notified.
	 */
	public static void add(IEventObserver action, Class... targets)
	{
		for (Class target : targets)
		{
			List<IEventObserver> observers = s_instance.d_observers.get(target);
			if (observers == null)
			{
				observers = new ArrayList<>();
				s_instance.d_observers.put(target, observers);
			}
			observers.add(action);
		}
	}

	// /IEventObserver implementation ////////////////////////////////////////

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void update(Events events)
	{
		// Grab actions to be notified.
		Set<IEventObserver> actions = new LinkedIdentityHashSet<>();
		for (EventChannel ec : events.getAffectedChannels(Object.class))
		{
			if (ec.containsChange(MerlinData.SELECTION_CHANGED) || ec.hasRemovedObjs() || ec.hasAddedObjs())
			{
				List<List<IEventObserver>> betterActions = new ArrayList<>();
				theUtil.findObjectsForClass(d_observers, ec.getObjectType(), betterActions);
				for (List<IEventObserver> betterAction : betterActions)
				{
					actions.addAll(betterAction);
				}
			}
		}

		for (IEventObserver action : actions)
		{
			action.update(events);
		}
	}

	// / Data /////////////////////////////////////////////////////////////////////

	private Map<Class, List<IEventObserver>> d_observers = new LinkedHashMap<>();
	private final static SelectionObserver s_instance = new SelectionObserver();;
}
