/*
 * Edits UnitDouble variants by placing a caller-supplied formatted field in a free-form
 * DefaultVarEditorPnl as the initial-value control. The constructor lets that field's formatter
 * accept null, describe shows a constant value or the initial value of a discrete variant, and
 * load and save cast the given panel to DefaultVarEditorPnl.
 */
package merlin.gui.value;

import merlin.Intl;
import merlin.data.value.ConstVariant;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IVariant;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.format.UnitDoubleFormat;
import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

public class UDVarEditor implements IVariantEditor<UnitDouble>
{
   /**
    * The same field instance is passed to each panel getEditorPanel creates.
    */
   private final guiFormattedFld<UnitDouble> d_protoField;

   public UDVarEditor(guiFormattedFld<UnitDouble> prototypeField)
   {
      d_protoField = prototypeField;

      @SuppressWarnings("unchecked")
      final guiFormattedFld<UnitDouble>.Formatter fmt =
         (guiFormattedFld<UnitDouble>.Formatter)
            d_protoField.getFormatter();
      // An empty field can then yield null; in free-form mode null is never allowed, so the
      // panel's save returns null in that case.
      fmt.setNullAllowed(true);
   }

   @Override
   public String describe(IVariant<UnitDouble> v)
   {
      if (v instanceof ConstVariant) {
         @SuppressWarnings("unchecked")
         final ConstVariant<UnitDouble> cv =
            (ConstVariant<UnitDouble>) v;
         // Constants use Global.format, while discrete initial values are formatted with the unit
         // type of the field's format.
         return String.format(Intl.intl("Always %s"),
            Global.format(cv.value));
      }
      else if (v instanceof DiscreteVariant) {
         @SuppressWarnings("unchecked")
         final DiscreteVariant<UnitDouble> dv = (DiscreteVariant<UnitDouble>) v;
         return String.format(Intl.intl("t(0) = %s, ..."),
            MerlinUtil.format(dv.initVal, getUnitType()));
      }

      // Other variant kinds give an empty string.
      return "";
   }

   private IUnitSrc getUnitType()
   {
      @SuppressWarnings("unchecked")
      final UnitDoubleFormat fmt =
         (UnitDoubleFormat) d_protoField.getFormat();
      // The field's format is cast to UnitDoubleFormat, so the prototype field must use one.
      return fmt.getUnitType();
   }

   @Override
   public guiPanel getEditorPanel(IUnitSrc r)
   {
      // Free-form mode; the panel reads the same field's format to choose the value column's unit
      // editor.
      return DefaultVarEditorPnl.newPnl(r, UnitDouble.class,
         d_protoField);
   }

   @Override
   public void load(guiPanel p, IVariant<UnitDouble> val)
   {
      ((DefaultVarEditorPnl<UnitDouble>) p).load(val);
   }

   @Override
   public IVariant<UnitDouble> save(guiPanel p)
   {
      final DefaultVarEditorPnl<UnitDouble> editor =
         (DefaultVarEditorPnl<UnitDouble>) p;
      // Returns null when the initial-value field is empty.
      return editor.save();
   }
}
