/*
 * Lays out the form for a new go-to action whose destination is a set of elevators. It has a
 * behavior section, an elevator chooser and the Create/Cancel footer, separated by rules and all
 * editing one GotoActionBuilder. The chooser section syncs in both directions: updateFromProps
 * loads the builder's elevators into the chooser, and updateToProps writes the chooser's elevators
 * back as the destination. Each chooser notification is routed through the base panel's update-to
 * command.
 */
package merlin.mv.gui.behaviors;

import java.util.Observable;
import java.util.Observer;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.GotoActionBuilder;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;
import merlin.gui.ElevatorChooser;

import thunderheadeng.gui.GridBagHelper;

public class NewGotoElevatorsPnl extends APropEditPanel<GotoActionBuilder>
{
    public NewGotoElevatorsPnl()
    {
        super();

        MerlinData data = MerlinApp.getApp().getData();
        BehaviorPnl             behaviorPnl = new BehaviorPnl<GotoActionBuilder>();
        ElevatorPanel           elevatorLocPnl = new ElevatorPanel(data);
        ActionCreatePnl<GotoActionBuilder> makeActionPnl = new ActionCreatePnl<GotoActionBuilder>();

        addSection(behaviorPnl);
        addSeparator();
        addSection(elevatorLocPnl);
        addSeparator();
        addSection(makeActionPnl);
    }

    /**
     * Panel to allow user to select elevators.
     */
    private class ElevatorPanel extends APropEditPanel<GotoActionBuilder>
    {
        /**
         * Holds the elevator selection shown to the user; it is filled from the builder and read
         * back when the destination is stored.
         */
        private final ElevatorChooser d_chooser;

        public ElevatorPanel(MerlinData data)
        {
            super( GotoActionBuilder.DEST_CHANGED );

            d_chooser = new ElevatorChooser(data);
            d_chooser.addObserver( new Observer()
            {
                @Override
                public void update(Observable o, Object arg)
                {
                    // Runs on every chooser notification and hands the chooser, with true, to the
                    // base panel's update-to command.
                    getUpdateToCommand().updateProp(d_chooser, true);
                }
            } );

            new GridBagHelper(this).addRow(Intl.intl("Elevators:"), d_chooser);
        }

        @Override
        protected void updateFromProps(GotoActionBuilder props)
        {
            d_chooser.setObjs(props.getElevators());
        }

        @Override
        protected void updateToProps(GotoActionBuilder props)
        {
            // Replaces the builder's destination with the elevators currently chosen, not adding
            // to any earlier choice.
            props.setElevatorDest( d_chooser.getElevators() );
        }
    }
}
