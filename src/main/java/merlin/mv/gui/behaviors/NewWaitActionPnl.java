/*
 * Lays out the form for a new wait action: a behavior section, a wait-time field and the
 * Create/Cancel footer, all editing one WaitActionBuilder. The panel keeps the time field and the
 * builder's wait time in step. It loads the field in updateFromProps and stores the field's value
 * in updateToProps.
 */
package merlin.mv.gui.behaviors;

import merlin.Intl;
import merlin.builders.WaitActionBuilder;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;

public class NewWaitActionPnl extends APropEditPanel<WaitActionBuilder>
{
    private final MerlinUDF d_timeFld;

    public NewWaitActionPnl()
    {
        super(WaitActionBuilder.WAIT_TIME_CHANGED);

        d_timeFld = initValueField(new MerlinUDF(1));
        d_timeFld.setColumns(6);

        guiPanel timePnl = new guiPanel();
        GridBagHelper gbh = new GridBagHelper(timePnl, false);
        gbh.addRow(Intl.intl("Wait Time:"), d_timeFld);

        addSection(new BehaviorPnl<WaitActionBuilder>());
        addSeparator();
        addSection(timePnl);
        addSeparator();
        addSection(new ActionCreatePnl<WaitActionBuilder>());
    }

    @Override
    protected void updateFromProps(WaitActionBuilder props)
    {
        d_timeFld.setValue( props.getWaitTime() );
    }

    @Override
    protected void updateToProps(WaitActionBuilder props)
    {
        // The cast requires the time field to hold a UnitDouble.
        props.setWaitTime( (UnitDouble) d_timeFld.getValue() );
    }
}
