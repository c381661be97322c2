/*
 * Combo box over a FloorComboModel, with a renderer that draws the separator entry as itself and
 * an editor that pushes any Floor it is given into the model's selection.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.plaf.basic.BasicComboBoxEditor;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;

import thunderheadeng.gui.guiComboBox;

/**
 * Special combo box on floors.
 */
public class FloorComboBox extends guiComboBox<Floor>
{
   private final MerlinData d_data;

   public FloorComboBox(MerlinData data)
   {
      d_data = data;
      setModel(new FloorComboModel(data));
      // Registering the model as an observer keeps its list and selection in step with data
      // events.
      data.getEvents().addObserver(((FloorComboModel)getModel()));
      setRenderer(new CellRenderer());
      // A zero minimum width lets layouts shrink the box freely.
      setMinimumSize(new Dimension(0, getMinimumSize().height));
      setEditor(new BasicComboBoxEditor()
      {
         @Override
         public void setItem(Object anObject)
         {
            // Setting a Floor into the editor also selects it in the model, which by default makes
            // it the active floor.
            if (anObject instanceof Floor)
               getModel().setSelectedItem(anObject);
            super.setItem(anObject);
         }
      });
   }

   private class CellRenderer extends DefaultListCellRenderer
   {
      public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
      {
         if (value == FloorComboModel.SEPARATOR)
            return (JSeparator)value;
         // need to call super method in order to clear any decoration from
         // previous cell
         Component result = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
         if (!(value instanceof String))
            guiUtil.decorateCellRenderer(d_data, value, this, isSelected, cellHasFocus);
         return result;
      }
   }
}
