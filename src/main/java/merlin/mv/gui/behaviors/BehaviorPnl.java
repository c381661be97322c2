/*
 * Shows two read-only fields: the name of the behavior that an action builder adds to, and the
 * name of the action it inserts after. The constructor hands the builder's BEHAVIOR_CHANGED key to
 * the base panel and lays out both rows. updateFromProps then refills the fields from the builder
 * and hides the second row when there is no insert-after action.
 */
package merlin.mv.gui.behaviors;

import merlin.Intl;
import merlin.builders.ABehaviorActionBuilder;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.gui.APropEditPanel;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiTextField;

public class BehaviorPnl<T extends ABehaviorActionBuilder> extends APropEditPanel<T>
{
    /**
     * Both fields are made non-editable in the constructor, so they only display values taken from
     * the builder.
     */
    private final guiTextField  d_behaviorFld = initValueField(new guiTextField());
    private final guiTextField  d_actionFld = initValueField(new guiTextField());
    /**
     * Kept as a field so updateFromProps can hide the label together with its field.
     */
    private final guiLabel    d_actionLbl;

    public BehaviorPnl()
    {
        super( ABehaviorActionBuilder.BEHAVIOR_CHANGED );

        d_behaviorFld.setColumns(9);
        d_actionFld.setColumns(9);
        d_behaviorFld.setEditable(false);
        d_actionFld.setEditable(false);

        d_actionLbl = new guiLabel(Intl.intl("Insert After:"));

        GridBagHelper gbh = new GridBagHelper(this);
        gbh.addRow(Intl.intl("Add to Behavior:"), d_behaviorFld);
        gbh.addRow(d_actionLbl, d_actionFld);
    }

    @Override
    protected void updateFromProps(T props)
    {
        Behavior behavior = props.getCurrentBehavior();
        // With no current behavior nothing is updated, so both fields keep whatever they showed
        // before.
        if (behavior != null)
        {
            d_behaviorFld.setValue( behavior.getName() );

            IBehaviorAction currentActionRec = props.getInsertAfterAction();
            // The label and field are hidden when there is no insert-after action.
            d_actionLbl.setVisible( currentActionRec != null );
            d_actionFld.setVisible( currentActionRec != null );
            if (currentActionRec != null)
            {
                d_actionFld.setValue(currentActionRec.getName());
            }
        }
    }
}
