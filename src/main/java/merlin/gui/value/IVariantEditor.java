package merlin.gui.value;

import merlin.data.value.IVariant;

import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.IUnitSrc;

public interface IVariantEditor<ValType>
{
   /**
    * Get a description of the specified {@link IVariant}.
    * @param v IVariant instance to describe
    * @return A human-readable description of the specified IVariant.
    */
   String describe(IVariant<ValType> v);

   guiPanel getEditorPanel(IUnitSrc r);

   /**
    * Load the IVariant into the specified GUI panel.
    * @param p GUI panel to modify.
    * @param val Value to load into the panel. May be null.
    */
   void load(guiPanel p, IVariant<ValType> val);

   /**
    * Extracts an IVariant from the specified panel.
    * @param p guiPanel
    * @return IVariant representing the data that the user entered in the
    * panel, or null if the user didn't enter data.
    */
   IVariant<ValType> save(guiPanel p);
}
