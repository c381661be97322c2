/*
 * Builds a Swing panel that edits a value changing over time: an initial-value control above a
 * two-column table of time and value rows. The constructor picks one of two modes by whether the
 * discrete-value map is non-empty, a combo box of aliased choices or a formatted field, and
 * exactly one of d_valFld and d_discreteValCB is left non-null; every other method branches on
 * that. load fills the control and table from a variant, validateData checks table values against
 * the field's filter, and save gathers the initial value and the rows that have a time into a new
 * variant. In discrete mode, table cells hold AliasedVal wrappers, and getValue and setValue hide
 * that wrapping.
 */
package merlin.gui.value;

import java.awt.Component;
import java.awt.Dimension;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.table.TableColumn;

import merlin.Intl;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.format.UnitDoubleFormat;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.theUtil;

/**
 * Presents an initial value editor and a table for changing a variant's
 * value(s) over time.
 * @param <ValType> type of the edited value
 */
public class DefaultVarEditorPnl<ValType>
      extends guiPanel
{
   /**
    * Maps each allowed value to its display alias; an empty map selects free-form mode, and a null
    * key makes null a permitted choice (see isNullAllowed).
    */
   private final Map<ValType, String> d_discreteVals;
   private final guiFormattedFld<ValType> d_valFld;
   private final guiComboBox<ValType> d_discreteValCB;
   private final guiTable d_table;

   protected DefaultVarEditorPnl(final IUnitSrc r,
      final Class<ValType> valTypeClass,
      final guiFormattedFld<ValType> valFld,
      final Map<ValType, String> discreteVals)
   {
      d_discreteVals = discreteVals;

      final String[] columnNames = { Intl.intl("Time"), Intl.intl("Value") };
      // In discrete mode the value column holds AliasedVal objects so the cell text comes from
      // their toString, which is the alias.
      final Class<?> valueColumnClass = discreteVals.size() > 0 ?
         AliasedVal.class : valTypeClass;
      final guiTableEditor e = new guiTableEditor(
         guiTableUtil.fixedColumnTable(columnNames,
            new Class<?>[]{ UnitDouble.class, valueColumnClass }), 30);
      d_table = e.getTable();
      d_table.setNullValuesAllowed(false);

      {
         final TableColumn col0 = d_table.getColumnModel().getColumn(0);
         // The time column edits UnitDouble values in the unit supplied by r.
         col0.setCellEditor(new guiTable.UnitDoubleEditor(
            r.getUnit()));
      }

      if (discreteVals.size() > 0) {
         final DefaultListCellRenderer renderer =
            new DefaultListCellRenderer()
            {
               // Combo items that have an alias show it; a value missing from the map keeps the
               // default rendering.
               @Override
               public Component getListCellRendererComponent(JList<?> list,
                  Object value, int index, boolean isSelected,
                  boolean cellHasFocus)
               {
                  super.getListCellRendererComponent(list, value,
                     index, isSelected, cellHasFocus);
                  final String alias = discreteVals.get(value);
                  if (alias != null) {
                     setText(alias);
                  }

                  return this;
               }
            };

         // Options are built in the map's iteration order; because AliasedVal equality compares
         // only the wrapped value, a cell written by setValue matches its option.
         d_table.setColumnOptions(1, toValues(discreteVals));
         d_discreteValCB = new guiComboBox<>(discreteVals.keySet());
         d_discreteValCB.setRenderer(renderer);

         // The valFld argument is ignored in discrete mode.
         d_valFld = null;
      }
      else {
         assert null != valFld;
         d_discreteValCB = null;
         d_valFld = valFld;

         // For UnitDouble values the field's format is cast to UnitDoubleFormat so the value
         // column edits in that format's unit.
         if (UnitDouble.class.isAssignableFrom(valTypeClass)) {
            // Use a unit-aware editor for the value column
            @SuppressWarnings("unchecked")
            final UnitDoubleFormat format = (UnitDoubleFormat)
               d_valFld.getFormat();
            final IUnitSrc rSrc = format.getUnitType();
            final TableColumn col1 = d_table.getColumnModel().getColumn(1);
            col1.setCellEditor(new guiTable.UnitDoubleEditor(
               rSrc.getUnit()));
         }
      }

      d_table.autoSizeColumns(500);
      d_table.getColumnModel().getColumn(0).setPreferredWidth(100);
      d_table.getColumnModel().getColumn(1).setPreferredWidth(100);
      // Viewport height is capped at 500 while its width follows the table's preferred width.
      d_table.setPreferredScrollableViewportSize(
         new Dimension(d_table.getPreferredSize().width,
            Math.min(500, d_table.getPreferredSize().height)));

      {
         final GridBagHelper h = new GridBagHelper(this);
         final Component c = d_valFld != null ? d_valFld : d_discreteValCB;
         h.addRow(new Object[]{ Intl.intl("Initial Value:"), c, 0 });
         h.addFilledRow(new TitleSeparator(Intl.intl("Timed Values")));
         h.addRow(new Object[]{ e, new double[]{ 1, 1 }, new int[]{ 0, 0 } });
         h.finalizeRows();
      }
   }

   private List<AliasedVal<ValType>> toValues(Map<ValType, String> valueMap)
   {
      final List<AliasedVal<ValType>> out =
         new ArrayList<>(valueMap.size());

      for (Map.Entry<ValType, String> e : valueMap.entrySet()) {
         out.add(new AliasedVal<>(e.getKey(), e.getValue()));
      }

      return out;
   }

   public static <ValType> DefaultVarEditorPnl<ValType> newPnl(IUnitSrc r,
         Map<ValType, String> discreteVals)
   {
      // The value class is the runtime class of the first key, so the map must be non-empty and
      // that first key non-null, or getClass throws.
      assert !discreteVals.isEmpty();

      final Class<ValType> valClass =
         (Class<ValType>)
            discreteVals.keySet().iterator().next().getClass();

      return new DefaultVarEditorPnl<>(r, valClass, null,
         discreteVals);
   }

   public static <ValType> DefaultVarEditorPnl<ValType> newPnl(IUnitSrc r,
         Class<ValType> valTypeClass,
         guiFormattedFld<ValType> valFld)
   {
      // Passing an empty map selects free-form mode.
      return new DefaultVarEditorPnl<>(r, valTypeClass, valFld,
         Collections.emptyMap());
   }

   @SuppressWarnings({ "unchecked", "rawtypes" })
   private ValType getValue(int row)
   {
      // Unwraps AliasedVal cells from discrete mode; free-form cells are returned as stored.
      final Object o = ((guiDefaultTableModel) d_table.getModel()).
         getValueAt(row, 1);
      return o instanceof AliasedVal ? ((AliasedVal<ValType>) o).value :
         (ValType) o;
   }

   /**
    * In discrete mode, wraps the value with its alias; a value absent from the map gets a null
    * alias.
    */
   @SuppressWarnings({ "unchecked", "rawtypes" })
   private void setValue(int row, ValType value)
   {
      ((guiDefaultTableModel) d_table.getModel()).setValueAt(
         !d_discreteVals.isEmpty() ? new AliasedVal(value,
            d_discreteVals.get(value)) : value, row, 1);
   }

   @Override
   public boolean validateData(boolean showErrors, boolean focus)
   {
      if (!super.validateData(showErrors, focus)) {
         return false;
      }

      final Predicate<? super ValType> filter;

      {
         Predicate<? super ValType> pred = null;
         // Only the free-form field's filter is consulted, so in discrete mode the filter is
         // acceptAll and validation passes once super does.
         if (d_valFld != null && null != d_valFld.getFilter()) {
            pred = d_valFld.getFilter();
         }
         filter = pred != null ? pred : Filters.acceptAll();
      }

      // Identity check: the row scan is skipped only when the filter is the very object
      // Filters.acceptAll() returns.
      if (filter == Filters.acceptAll()) {
         return true;
      }

      final int col = 1;
      final int nRows = d_table.getModel().getRowCount();
      for (int i = 0; i < nRows; ++i) {
         if (!filter.test(getValue(i))) {
            if (showErrors) {
               // Positions are reported 1-based, e.g. a bad value in the third row is "row 3, col
               // 2", and the filter's toString is the explanation.
               JOptionPane.showMessageDialog(this,
                  String.format(
                     Intl.intl("Error in table at row %d, col %d:%n%s"),
                     i + 1, col + 1, filter.toString()),
                  Intl.intl("Invalid Value"),
                  JOptionPane.WARNING_MESSAGE);
            }

            return false;
         }
      }

      return true;
   }

   public void load(IVariant<ValType> v)
   {
      // A null variant resets only the initial-value control; table rows are not touched.
      if (v == null) {
         if (d_valFld != null) {
            d_valFld.setValue(null);
         }
         else {
            d_discreteValCB.setSelectedIndex(-1);
         }
      }
      else {
         final ValType initVal = VariantUtil.getInitialValue(v);
         final List<DiscreteVariant.Entry<ValType>> entries =
            VariantUtil.getDiscreteValues(v, false);

         if (d_valFld != null) {
            d_valFld.setValue(initVal);
         }
         else {
            d_discreteValCB.setSelectedItem(initVal);
         }

         final guiDefaultTableModel m =
            (guiDefaultTableModel) d_table.getModel();
         // Entries are written by row index, time to column 0 and value through setValue so
         // discrete values get wrapped.
         for (int i = 0; i < entries.size(); i++) {
            DiscreteVariant.Entry<ValType> e = entries.get(i);
            m.setValueAt(e.t, i, 0);
            setValue(i, e.val);
         }
      }

      // Cleared after loading so loaded data does not count as a user edit.
      setModified(false);
   }

   public IVariant<ValType> save()
   {
      final ValType v = d_valFld != null ? d_valFld.getValue() :
         d_discreteValCB.getSelectedItem();
      // A missing initial value yields null unless null is a permitted discrete choice.
      if (v == null && !isNullAllowed()) {
         return null;
      }

      final guiDefaultTableModel m =
         (guiDefaultTableModel) d_table.getModel();

      final int n = m.getRowCount();
      final List<DiscreteVariant.Entry<ValType>> e =
         new ArrayList<>(n);
      for (int row = 0; row < n; row++) {
         final UnitDouble t = (UnitDouble) m.getValueAt(row, 0);
         // Rows without a time are dropped, e.g. rows timed 0, blank and 5 give two entries.
         if (t == null) {
            continue;
         }

         final ValType val = getValue(row);
         // Null-valued rows are kept only when null is a permitted choice.
         if (val != null || isNullAllowed()) {
            e.add(new DiscreteVariant.Entry<>(t, val));
         }
      }

      return VariantUtil.newVariant(v, e);
   }

   private boolean isNullAllowed()
   {
      // True only in discrete mode when the map has a null key.
      return d_valFld == null && d_discreteVals.containsKey(null);
   }

   /**
    * Pairs a stored value with its display alias for table cells.
    */
   private static class AliasedVal<ValType> implements Serializable
   {
      public final ValType value;
      public final String alias;

      public AliasedVal(ValType value, String alias)
      {
         this.value = value;
         this.alias = alias;
      }

      @Override
      public String toString()
      {
         // The alias is the cell text; it is null for a value the map lacks.
         return alias;
      }

      @Override
      public boolean equals(Object obj)
      {
         // Equality ignores the alias and compares only the wrapped values.
         return obj == this ||
            obj instanceof AliasedVal &&
               theUtil.equal(((AliasedVal<?>) obj).value, value);
      }
   }
}
