/*
 * Base panel for transform tools that edits an ATransformManip. It has an optional mode section,
 * which chooses plain transform or copy mode with a copy count, and a completion section with
 * transform and cancel buttons. The constructor adds the mode section only when maxCopies is
 * positive. The completion section is built at once but is added only when a subclass calls
 * addCompletionPanel, so it sits below the subclass's own sections. Each nested panel refreshes
 * its controls when the manipulator reports changes, and the mode section writes edits back.
 */
package merlin.mv.gui;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.AbstractButton;
import javax.swing.JButton;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;
import merlin.gui.IPropEditCommand;
import merlin.manip.ATransformManip;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.util.IntVR;

/**
 * Base class for transform control panels.
 * Goes with a corresponding transform manipulator subclass of {@link ATransformManip}.
 * Panel may optionally provide support for copy mode.
 * Completion panel buttons are set up automatically in {@link CompletionPanel}.
 */
public abstract class ATransformPanel<T extends ATransformManip> extends APropEditPanel<T>
{

    private final MerlinData d_data;
    private final ModePanel d_modePnl;
    private final CompletionPanel d_completionPanel;

    
    /**
     * Called from this class's constructor before any subclass fields are set, so implementations
     * must not depend on those fields.
     */
    protected abstract String getXformName();




    public ATransformPanel(MerlinData data, int maxCopies)
    {
        d_data = data;
        
        // The transform name is fixed here and becomes the base label of the transform button.
        d_completionPanel = new CompletionPanel(getXformName());
                
        // A maxCopies of zero or less disables copy support: no mode section is added and
        // d_modePnl stays null.
        if (maxCopies > 0)
        {
            d_modePnl = new ModePanel(maxCopies);
            addSection(d_modePnl);
        }else
            d_modePnl = null;
    }

    /**
     * Adds the transform and cancel buttons below a separator; subclasses call this after adding their own sections.
     */
    protected void addCompletionPanel()
    {
        addSeparator();
        addSection(d_completionPanel);
    }







    private static class CompletionPanel extends APropEditPanel<ATransformManip>
    {

        
        private final JButton d_xformBtn;
        private final JButton d_cancelBtn;
        private final String d_baseXformName;



        public CompletionPanel(final String baseXformName)
        {
            // Refreshes the buttons on cancel, completed transform, transform change or copy-mode
            // change.
            super(ATransformManip.CANCELLED, ATransformManip.OBJS_TRANSFORMED, ATransformManip.TRANSFORM_CHANGED, ATransformManip.COPY_MODE_CHANGED);
            
            d_baseXformName = baseXformName;
            
            
            // The button starts with the copy label. updateFromProps sets the correct label once
            // props are bound.
            d_xformBtn = initButton(new JButton(getCopyModeName()), new IPropEditCommand()
                {
                    @Override
                    public void updateProp(Component source, boolean live)
                    {
                        // Performs the transform on the manipulator that is bound at the time,
                        // passing the clicked component as the source.
                        props().transform(source);
                    }
                });
                
                
            d_cancelBtn = initButton(new JButton(Intl.intl("Cancel")), new IPropEditCommand()
                {
                    @Override
                    public void updateProp(Component source, boolean live)
                    {
                        props().cancel();
                    }
                });

                GridBagUtil.add(this, d_xformBtn,  0,0,1,1,
                                0,0,0,0,0,
                                0.0,0.0,17);

                GridBagUtil.add(this, d_cancelBtn,  0,1,1,1,
                                6,0,0,0,0,
                                0.0,0.0,17);

                
                // Both buttons get the transform button's height and the larger preferred width.
                // For example, widths of 90 and 70 both become 90.
                int height = d_xformBtn.getPreferredSize().height;
                int width = Math.max(d_xformBtn.getPreferredSize().width, d_cancelBtn.getPreferredSize().width);
                Dimension newSize = new Dimension(width, height);
                
                d_xformBtn.setPreferredSize(newSize);
                d_cancelBtn.setPreferredSize(newSize);
        }




        private String getCopyModeName()
        {
            // For example, a base name of "Move" gives "Copy/Move", with "Copy" translated for the
            // locale.
            return Intl.intl("Copy") + "/" + d_baseXformName;
        }




        @Override
        protected void updateFromProps(ATransformManip props)
        {
            // Both buttons are enabled or disabled together, following canTransform.
            d_xformBtn.setEnabled(props.canTransform());
            d_cancelBtn.setEnabled(props.canTransform());
            
            // A copy count of zero shows the plain name. Any other count shows the Copy/ name.
            String xformBtnName = props.getNumCopies() == 0 ? d_baseXformName : getCopyModeName();
            d_xformBtn.setText(xformBtnName);
        }



    }







    private static class ModePanel extends APropEditPanel<ATransformManip>
    {
        private final guiRadioButton d_normalBtn = initButton(new guiRadioButton(Intl.intl("Normal Mode")));
        private final guiRadioButton d_copyBtn = initButton(new guiRadioButton(Intl.intl("Copy Mode")));
        private final guiIntField d_copiesFld;
        private final guiCheckBox d_randomizeAgentCopiesCB;


        public ModePanel(int maxCopies)
        {
            super(ATransformManip.COPY_MODE_CHANGED);
            
            // The copy count is limited to the range 1 to maxCopies, with both ends allowed.
            d_copiesFld = initValueField(new guiIntField(IntVR.between(1,maxCopies, true, true)));
            d_randomizeAgentCopiesCB = initButton(new guiCheckBox(Intl.intl("Randomize Occupant Copies")));
            

            guiLabel copiesLbl = new guiLabel(Intl.intl("Copies") + ":");

            // Links the count field, its label and the randomize checkbox to the copy-mode radio
            // button.
            LinkStatus.link(d_copyBtn, new Component[] { d_copiesFld, copiesLbl, d_randomizeAgentCopiesCB });

            // Groups the normal and copy radio buttons into one button group.
            new guiButtonGroup(new AbstractButton[] { d_normalBtn, d_copyBtn });

            GridBagHelper gbh = new GridBagHelper(this);
            gbh.d_rowSpace = 1;

            gbh.addRow(new Object[] { d_normalBtn, 0 });

            // With maxCopies of 1 the only allowed count is 1, so the count label and field are
            // left out of the layout.
            if (maxCopies > 1)
                gbh.addRow(new Object[] { d_copyBtn, copiesLbl, d_copiesFld });
            else
                gbh.addRow(new Object[] { d_copyBtn, 0 });

            gbh.addIdentRow(new Object[] { d_randomizeAgentCopiesCB, 0 });
        }



        @Override
        protected void updateToProps(ATransformManip ptm)
        {
            ptm.pause();
            
            // Normal mode is stored as zero copies. Copy mode stores the field's count, read as an
            // Integer.
            ptm.setNumCopies(d_copyBtn.isSelected() ? ((Integer) d_copiesFld.getValue()).intValue() : 0);
            ptm.setRandomizeAgentCopies(d_randomizeAgentCopiesCB.isSelected());
            
            ptm.resume();
        }




        @Override
        protected void updateFromProps(ATransformManip ptm)
        {
            int copies = ptm.getNumCopies();
            // In normal mode the count field is left unchanged, so it keeps the last copy count
            // that was shown.
            if (copies > 0)
            {
                d_copyBtn.setSelected(true);
                d_copiesFld.setValue(copies);
            }
            else
            {
                d_normalBtn.setSelected(true);
            }

            d_randomizeAgentCopiesCB.setSelected(ptm.getRandomizeAgentCopies());
        }
    }


}
