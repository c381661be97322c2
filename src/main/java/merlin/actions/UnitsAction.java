/*
 * Two toggle actions tie the SI and English unit systems to the application data: choosing one
 * sets the data's unit system and saves its name in the preferences. A static observer watches
 * data events and, when the unit system changes elsewhere, marks the matching action selected.
 * Both paths share a one-permit semaphore, so a selection change made by the observer does not
 * re-enter the action's work, and an event raised while an action holds the permit does not touch
 * the selection.
 */
package merlin.actions;

import java.util.Set;
import java.util.concurrent.Semaphore;

import javax.swing.Icon;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class UnitsAction extends AMerlinBoolAction {

    public static final Icon ICON_EN = UIHook.loadIcon("merlin/icons/en16.png");
    public static final Icon ICON_SI = UIHook.loadIcon("merlin/icons/si16.png");



    public static final UnitsAction SI_ACTION = new UnitsAction(SIUS.getInstance(),
            Intl.intl("SI"), ICON_SI);

    public static final UnitsAction ENGLISH_ACTION = new UnitsAction(
            EnglishUS.getInstance(), Intl.intl("English"), ICON_EN);

    /**
     * Single permit shared by the observer and stateChanged; whichever side holds it makes the
     * other return early instead of waiting.
     */
    private static Semaphore d_lock = new Semaphore(1);

    private static final IEventObserver s_actionUpdator = new IEventObserver() {

        @SuppressWarnings({ "unchecked", "rawtypes" })
        public void update(Events evt) {
            // Only channels carrying MerlinData are checked, and the method returns after the
            // first one flagged with a unit-system change.
            for (EventChannel chann : (Set<EventChannel>)(Set)evt.getAffectedChannels(MerlinData.class)) {
                if (!chann.hasChangedObjs(MerlinData.UNITSYSTEM_CHANGED)) continue;
                // If stateChanged holds the permit, this update is skipped.
                if (!UnitsAction.d_lock.tryAcquire()) return;
                // Any unit system other than the SI instance selects the English action.
                if (MerlinApp.getApp().getUnitSystem() == SIUS.getInstance())
                    UnitsAction.SI_ACTION.setSelected(true);
                else
                    UnitsAction.ENGLISH_ACTION.setSelected(true);
                UnitsAction.d_lock.release();
                return;
            }
        }

    };

    static {
        MerlinApp.getApp().getData().getEvents().addObserver(s_actionUpdator);
    }


    public UnitSystem d_unitSys;

    public UnitsAction(UnitSystem sys, String name, Icon icon) {
        // Starts selected only when the data's current unit system is this action's system.
        super(true, name,
            MerlinApp.getApp().getData().getUnitSystem() == sys, icon);
        putValue(SHORT_DESCRIPTION, String.format(Intl.intl("Show values in %s units"), sys.getSystemName()));
        d_unitSys = sys;
    }

    @Override
    protected void stateChanged() {
        // While the observer holds the permit, the selection it sets leaves here without running
        // the base handling.
        if (!d_lock.tryAcquire()) return;
        super.stateChanged();
        d_lock.release();
    }

    protected void work(MerlinData d, boolean newValue) {
        // Deselection does nothing; only the newly selected action stores its system in the data
        // and the preferences.
        if (newValue) {
            MerlinApp.getApp().getData().setUnitSystem(d_unitSys);
            MerlinApp.getApp().getPrefs().set(
                    MerlinPrefs.KEY_UNITSYSTEM_PROP, d_unitSys.getSystemName());
        }
    }



}
