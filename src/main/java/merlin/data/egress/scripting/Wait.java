/*
 * Implements a behavior action that pauses for a set time. Its displayed name is derived from that
 * time in the app's display unit, so there is no separate name to store or set.
 */
package merlin.data.egress.scripting;

import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Sets;

public class Wait extends AMerlinObj implements IBehaviorAction {
	static final long serialVersionUID = -7002352485265400649L;
	
	public static final Object TIME = "Wait.TIME";
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NamedMerlinObj.NAME, TIME);
	
	private UnitDouble d_time;
	
	public Wait(UnitDouble aTime) {
		d_time = aTime;
	}
	
	/**
	 * Identity equality makes two Waits with equal times unequal.
	 */
	@Override
	public boolean equals(Object anObject) {
		return anObject == this;
	}
	
	@Override
	public Object getRestoreObj() {
		return clone();
	}

	@Override
	public void restoreFrom(Object restoreObj) 
	{
		// Objects of other types are ignored. Going through setWaitTime means a TIME event fires
		// only when the time actually differs.
		if (!(restoreObj instanceof Wait)) return;
		Wait restore = (Wait)restoreObj;
		
		pauseUpdates();
		setWaitTime(restore.d_time);
		resumeUpdates();
	}
	
	@Override
	public String getName() {
		// The time is shown with one decimal in the display unit; for example, 2.5 gives "Wait
		// (2.5" followed by the unit name and a closing parenthesis.
		Unit externalUnit = MerlinApp.getApp().getUnitSystem().getTime();
		String waitStr = String.format("%.1f %s", d_time.getValue(externalUnit), externalUnit);
		return String.format(Intl.intl("Wait (%s)"), waitStr);
	}
	
	@Override
	public void setName(String name) { 
		// the name is derived from the wait time
	}
	
	public UnitDouble getWaitTime() {
		return d_time;
	}
	
	public void setWaitTime(UnitDouble aTime) {
		// Setting an equal time fires no event.
		if (!d_time.equals(aTime))
		{
			d_time = aTime;
			changedEvt(TIME);
		}
	}
    	
    // properties
    
    @Override
	public Set<Object> getPropTypes(int compPropScope) {
		return PROP_TYPES;
	}
    
    @Override
	public Object getProperty(Object aPropType) 
	{
		if (aPropType == TIME) 
			return getWaitTime();
		else if (aPropType == NamedMerlinObj.NAME) 
			return getName();
		
		return ICompElement.NOT_SUPPORTED;
	}
	
    @Override
	public <T> void setProperty(Object aPropType, T aValue) 
	{
		// A NAME value is accepted but has no effect, since setName ignores it.
		if (aPropType == TIME)
			setWaitTime((UnitDouble)aValue);
		else if (aPropType == NamedMerlinObj.NAME)
			setName((String)aValue);
	}
	
}
