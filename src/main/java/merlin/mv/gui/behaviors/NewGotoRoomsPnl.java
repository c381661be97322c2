/*
 * Lays out the form for a new go-to action whose destination is a set of rooms. It has a behavior
 * section, a room chooser and the Create/Cancel footer, separated by rules and all editing one
 * GotoActionBuilder. The room section syncs both ways: updateFromProps copies the builder's rooms
 * into the chooser, and updateToProps stores the chooser's rooms as the destination. Chooser
 * changes reach the builder through the base panel's update-to command.
 */
package merlin.mv.gui.behaviors;

import java.util.Observable;
import java.util.Observer;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.GotoActionBuilder;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;
import merlin.gui.RoomChooser;

import thunderheadeng.gui.GridBagHelper;

public class NewGotoRoomsPnl extends APropEditPanel<GotoActionBuilder>
{
    public NewGotoRoomsPnl()
    {
        super();

        MerlinData data = MerlinApp.getApp().getData();
        BehaviorPnl             behaviorPnl = new BehaviorPnl<GotoActionBuilder>();
        RoomsPanel              roomLocPnl = new RoomsPanel(data);
        ActionCreatePnl<GotoActionBuilder> makeActionPnl = new ActionCreatePnl<GotoActionBuilder>();

        addSection(behaviorPnl);
        addSeparator();
        addSection(roomLocPnl);
        addSeparator();
        addSection(makeActionPnl);
    }

    /**
     * Panel to allow user to select rooms.
     */
    private static class RoomsPanel extends APropEditPanel<GotoActionBuilder>
    {
        private final RoomChooser d_chooser;

        public RoomsPanel(MerlinData data)
        {
            super( GotoActionBuilder.DEST_CHANGED );

            d_chooser = new RoomChooser(data);
            d_chooser.addObserver( new Observer()
            {
                @Override
                public void update(Observable o, Object arg)
                {
                    // Each chooser notification passes the chooser, with true, to the base panel's
                    // update-to command.
                    getUpdateToCommand().updateProp(d_chooser, true);
                }
            } );

            new GridBagHelper(this).addRow(Intl.intl("Rooms:"), d_chooser);
        }

        @Override
        protected void updateFromProps(GotoActionBuilder props)
        {
            d_chooser.setObjs(props.getRooms());
        }

        @Override
        protected void updateToProps(GotoActionBuilder props)
        {
            // Overwrites the builder's destination with the rooms currently chosen.
            props.setRoomsDest( d_chooser.getRooms() );
        }
    }
}
