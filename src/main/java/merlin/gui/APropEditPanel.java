/*
 * Base class for a panel that edits one MerlinProps object and keeps its fields in step with it in
 * both directions. setProps stores the object, passes it down to any nested editor panels, and
 * loads the fields through updateFromProps. The listeners installed by the init and add helpers
 * call one shared command that validates the input and writes the fields back through
 * updateToProps. The update callback reloads the fields when an interesting change comes from
 * somewhere else. Sections and separators are laid out left to right in a single grid row.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import merlin.util.MerlinProps;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiPanel;

public abstract class APropEditPanel<PropType extends MerlinProps> extends guiPanel implements Observer, IPropEditor
{
   /**
    * Holds the edited object, which props() reads back through val(); it is null until setProps is
    * given a non-null value.
    */
   private final MerlinProps.WeakRef<PropType> d_props = new MerlinProps.WeakRef<PropType>(this);
   /**
    * Next free grid column in row 0; column 0 is taken by the indent strut once the first section
    * is added.
    */
   private int d_col = 0;
   int d_numSections = 0;
   /**
    * Change keys passed to aPropChanged in update; only changes that match one of them reload the
    * fields.
    */
   private final Object[] d_interestingChanges;
   private final IPropEditCommand d_updateToCommand;

   /**
    * Hook for subclasses: copy the current field values into props. It is called only from the
    * shared update command, after validation has passed.
    */
   protected void updateToProps(PropType props)
   {
   }
   /**
    * Hook for subclasses: load the fields from props. It is called by setProps and by update for
    * outside changes.
    */
   protected void updateFromProps(PropType props)
   {
   }

   public void update(Observable o, Object arg)
   {
      // Skipping changes that this panel made itself stops keystroke updates from reloading the
      // field the user is still typing in.
      if (props() == null || props().wasSource(this))
         return;
      if (aPropChanged(d_interestingChanges))
         updateFromProps(props());
   }

   public Component getComponent() { return this; }
   public void commit() { }

   /**
    * The interesting changes are kept as given and later passed to aPropChanged on every observer
    * notification.
    */
   public APropEditPanel(Object... interestingChanges)
   {
      super(new GridBagLayout());
      d_interestingChanges = interestingChanges;
      d_updateToCommand = new IPropEditCommand() {
         public void updateProp(Component triggerComp, boolean commit)
         {
            // Validation that fails leaves props untouched; the same commit flag is passed as both
            // validateData arguments.
            if (props() == null || !validateData(commit, commit))
               return;
            // on commit no source is recorded, so this panel is notified as well
            Object source = commit ? null : APropEditPanel.this;
            // Passing this panel as the source makes update ignore the resulting notification,
            // because wasSource(this) is then true.
            props().pause(source);
            updateToProps(props());
            props().resume();
         }
      };
      setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 0));
   }

   protected IPropEditCommand getUpdateToCommand() { return d_updateToCommand; }

   /**
    * A null value is still pushed down to the child panels so they also drop their object, but no
    * fields are loaded.
    */
   public void setProps(PropType props)
   {
      d_props.set(props);
      setChildProps(this, props);
      if (props == null)
         return;
      updateFromProps(props);
   }

   /**
    * The recursion stops at a nested APropEditPanel, because that panel's own setProps handles its
    * subtree; plain containers are searched in depth.
    */
   private static <T extends MerlinProps> void setChildProps(Container root, T props)
   {
      int numChildren = root.getComponentCount();
      for (int i = 0; i < numChildren; i++)
      {
         Component comp = root.getComponent(i);
         if (comp instanceof APropEditPanel)
            ((APropEditPanel<T>)comp).setProps(props);
         else if (comp instanceof Container)
            setChildProps((Container)comp, props);
      }
   }

   public PropType props() { return d_props.val(); }

   /**
    * Both helpers dereference props(), so they may only be called while an object is set.
    */
   protected boolean propChanged(Object prop)
   { return props().propChanged(prop); }
   protected boolean aPropChanged(Object... props)
   { return props().aPropChanged(props); }

   /**
    * Resetting the counters means the next addSection starts again at column 0, re-adds the strut
    * and uses the wider first-section inset.
    */
   public void removeAll()
   {
      super.removeAll();
      d_numSections = 0;
      d_col = 0;
   }

   protected void add(guiPanel panel, JComponent comp, int x, int y, int top,
      int left, int bot, int right)
   {
      GridBagUtil.add(panel, comp, x, y, 1, 1, top, left, bot, right, 0, 0, 0,
         GridBagConstraints.WEST);
   }

   /**
    * Example: the first section puts a 16-pixel strut in column 0 and the component in column 1
    * with a 12-pixel left inset; a separator then takes column 2, and a second section takes
    * column 3, both with 6-pixel insets.
    */
   protected void addSection(Component comp)
   {
      // Once sections are added, the panel drops its own 3-pixel empty border. Plain components
      // get that border instead, while nested editor panels keep their own.
      setBorder(null);
      if (!(comp instanceof APropEditPanel) && (comp instanceof JComponent))
         ((JComponent)comp).setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 0));
      if (d_col == 0)
         GridBagUtil.add(this, Box.createHorizontalStrut(16), d_col++, 0, 1, 1, 0,
            0, 0, 0, 0, 0, 0, GridBagConstraints.CENTER);
      addComponent(comp, d_numSections == 0 ? 12 : 6);
      ++d_numSections;
   }

   /**
    * Returns null and adds nothing before the first section, so a panel never begins with a
    * separator; callers must handle null. It does not count as a section.
    */
   protected JSeparator addSeparator()
   {
      setBorder(null);
      if (d_numSections > 0)
      {
         JSeparator sep = new JSeparator(SwingConstants.VERTICAL);
         addComponent(sep, 6);
         return sep;
      }
      return null;
   }

   /**
    * Each component takes the current column in row 0, and a horizontal glue is added after every
    * component.
    */
   private void addComponent(Component comp, int inset)
   {
      GridBagUtil.add(this, comp, d_col++, 0, 1, 1, 0, inset, 0, 0, 3, 0, 1.0f,
         GridBagConstraints.CENTER);
      GridBagUtil.addHorizontalGlue(this);
   }
   protected void addDefaultTFAction(JTextField... args)
   { addDefaultTFAction(true, args); }
   /**
    * Every text field gets the shared update command; with keyListener false, only a permanent
    * loss of focus updates props.
    */
   protected void addDefaultTFAction(boolean keyListener, JTextField... args)
   {
      for (JTextField tf : args)
         addTFAction(tf, keyListener, d_updateToCommand);
   }

   protected void addTFActions(final JTextField tf, boolean keyListener,
      IPropEditCommand... cmds)
   {
      for (IPropEditCommand propCmd : cmds)
         addTFAction(tf, keyListener, propCmd);
      // The shared update command is always registered, after any extra commands.
      addTFAction(tf, keyListener, d_updateToCommand);
   }

   protected void addTFAction(final JTextField tf, boolean keyListener,
      final IPropEditCommand cmd)
   {
      if (keyListener)
      {
         tf.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e)
            {
               // Key releases update props live without committing, so this panel is recorded as
               // the source.
               cmd.updateProp(tf, false);
            }
         });
      }
      tf.addFocusListener(new FocusAdapter() {
         public void focusLost(FocusEvent e)
         {
            // Temporary focus loss, such as switching to another window, is ignored; only a
            // permanent loss commits.
            if (!e.isTemporary())
               cmd.updateProp(tf, true);
         }
      });
   }

   protected <T extends JTextField> T initValueField(final T tf,
      IPropEditCommand... cmds)
   {
      return initValueField(tf, true, cmds);
   }

   protected <T extends JTextField> T initValueField(final T tf,
      boolean keyListener, IPropEditCommand... cmds)
   {
      Dimension d = tf.getPreferredSize();
      // The field is made 2 pixels shorter than its default height and given 7 columns before its
      // listeners are attached.
      d.height -= 2;
      tf.setPreferredSize(d);
      tf.setColumns(7);
      addTFActions(tf, keyListener, cmds);
      return tf;
   }
   protected void addDefaultListener(AbstractButton... btns)
   {
      for (AbstractButton btn : btns)
         addActionListener(btn, d_updateToCommand);
   }
   protected void addActionListeners(AbstractButton btn,
      IPropEditCommand... cmds)
   {
      for (IPropEditCommand cmd : cmds)
         addActionListener(btn, cmd);
      addActionListener(btn, d_updateToCommand);
   }
   protected void addActionListener(final AbstractButton btn, final IPropEditCommand cmd)
   {
      btn.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            // Button actions always commit, so the observer update also reaches this panel.
            cmd.updateProp(btn, true);
         }
      });
   }
   protected <T extends JComboBox> T initComboBox(final T cb)
   {
      Dimension d = cb.getPreferredSize();
      d.height -= 2;
      cb.setPreferredSize(d);
      cb.addItemListener(new ItemListener() {
         public void itemStateChanged(ItemEvent e)
         {
            // Changing a selection fires DESELECTED and then SELECTED; acting only on SELECTED
            // gives one commit per change.
            if (e.getStateChange() == ItemEvent.SELECTED)
               d_updateToCommand.updateProp(cb, true);
         }
      });
      return cb;
   }
   protected <T extends AbstractButton> T initButton(final T btn,
      IPropEditCommand... cmds)
   {
      // Only push buttons are made 4 pixels shorter; check boxes and toggle buttons keep their
      // size.
      if (btn instanceof JButton)
      {
         Dimension d = btn.getPreferredSize();
         d.height -= 4;
         btn.setPreferredSize(d);
      }
      addActionListeners(btn, cmds);
      return btn;
   }
}
