/*
 * Builds the Create/Cancel footer that the new-action panels share, for any behavior-action
 * builder. Create commits the builder's properties and passes the button as the source. Cancel
 * discards them. Both buttons act on the builder reached through props().
 */
package merlin.mv.gui.behaviors;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import merlin.Intl;
import merlin.builders.ABehaviorActionBuilder;
import merlin.gui.APropEditPanel;

import thunderheadeng.gui.GridBagHelper;

public class ActionCreatePnl<T extends ABehaviorActionBuilder> extends APropEditPanel<T>
{
    private final JButton d_createBtn = new JButton( Intl.intl("Create") );

    public ActionCreatePnl()
    {
        super( ABehaviorActionBuilder.VALIDITY );

        d_createBtn.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                props().commit(d_createBtn);
            }
        });
        JButton cancelBtn = new JButton( Intl.intl("Cancel") );
        cancelBtn.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                props().cancel();
            }
        });
        GridBagHelper gbh = new GridBagHelper(this, false);
        gbh.addRow(d_createBtn);
        gbh.addRow(cancelBtn);
    }

    @Override
    protected void updateFromProps(T props)
    {
        // Keeps Create in step with the builder: the button is disabled whenever props.isValid()
        // is false, so an incomplete action cannot be committed from this button.
        d_createBtn.setEnabled( props.isValid() );
    }
}
