/*
 * Edits values chosen from a fixed set of aliased choices by handing a discrete-mode
 * DefaultVarEditorPnl its value map. describe renders constant and discrete variants through their
 * alias, and load and save cast the given panel to DefaultVarEditorPnl, so they expect the panel
 * that getEditorPanel returned.
 */
package merlin.gui.value;

import java.util.LinkedHashMap;
import java.util.Map;

import merlin.Intl;
import merlin.data.value.ConstVariant;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IVariant;

import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.IUnitSrc;

public class DiscreteVarEditor<ValType>
      implements IVariantEditor<ValType>
{
   private final Map<ValType, String> d_vals;

   /**
    * Arguments alternate value and alias, e.g. (1, "Low", 2, "High") gives {1=Low, 2=High}.
    */
   public DiscreteVarEditor(final Object... namedVals)
   {
      this(toMap(namedVals));
   }

   public DiscreteVarEditor(Map<ValType, String> discreteVals)
   {
      d_vals = discreteVals;
   }

   private static <ValType> Map<ValType, String> toMap(Object... namedVals)
   {
      assert (namedVals.length % 2) == 0;

      // Insertion order is kept and becomes the order of the combo box and table options.
      final Map<ValType, String> out = new LinkedHashMap<>();
      for (int i = 0; i < namedVals.length; i++) {
         @SuppressWarnings("unchecked")
         final ValType t = (ValType) namedVals[i++];
         final String s = (String) namedVals[i];

         out.put(t, s);
      }

      return out;
   }

   @Override
   public String describe(IVariant<ValType> v)
   {
      if (v instanceof ConstVariant) {
         @SuppressWarnings("unchecked")
         final ConstVariant<ValType> cv = (ConstVariant<ValType>) v;
         // A value without an alias formats as "null".
         return String.format(Intl.intl("Always %s"),
            d_vals.get(cv.value));
      }
      else if (v instanceof DiscreteVariant) {
         @SuppressWarnings("unchecked")
         final DiscreteVariant<ValType> dv = (DiscreteVariant<ValType>) v;
         return String.format(Intl.intl("t(0) = %s, ..."),
            d_vals.get(dv.initVal));
      }

      // Variant kinds other than constant and discrete give null.
      return null;
   }

   @Override
   public guiPanel getEditorPanel(IUnitSrc r)
   {
      return DefaultVarEditorPnl.newPnl(r, d_vals);
   }

   @Override
   public void load(guiPanel p, IVariant<ValType> val)
   {
      ((DefaultVarEditorPnl<ValType>) p).load(val);
   }

   @Override
   public IVariant<ValType> save(guiPanel p)
   {
      final DefaultVarEditorPnl<ValType> editor =
         (DefaultVarEditorPnl<ValType>) p;
      return editor.save();
   }
}
