/*
 * Shows per-floor elevator timing in an editable five-column table and hands the edited values
 * back as a map keyed by floor. The constructor fills one row per map entry, sorted by floor
 * height. The Reset button can overwrite the timing columns from a timing model picked in a nested
 * dialog. validateData rejects half-filled rows, and getLevelData then turns each complete row
 * back into level data, splitting the combined open+close time evenly.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.actions.CreateElevator;
import merlin.data.egress.Floor;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.elevators.ITimingModel;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.units.UnitDouble;

/**
 * Dialog containing a table specifying per-level elevator parameters.
 */
public class ElevatorLevelDlg extends guiDialog
{
   /**
    * Column 0 holds the Floor and columns 1 to 4 hold times in seconds (delay, open+close, pickup,
    * discharge); row order is fixed by the sort in the constructor.
    */
   private guiTable d_table;
   /**
    * Field initializers run once super returns, so this button already exists when updateButtonBar
    * places it a few lines later, while d_table is still null.
    */
   private JButton  d_btnReset = new JButton(Intl.intl("Reset..."));

   /**
    * Creates a new ElevatorLevelDlg.
    * 
    * @param owner
    *           Owner window of the dialog.
    * @param map
    *           Level data map to display.
    * @param elevator
    *           Elevator whose level data this is.  May be <code>null</code>.
    */
@SuppressWarnings("synthetic-access")
   public ElevatorLevelDlg(final Window owner, final Map<Floor, Elevator.LevelData> map, final Elevator elevator)
   {
      super(owner, Intl.intl("Elevator Levels"), 9);

      updateButtonBar();
      setResizable(true);

      guiDefaultTableModel model = new guiDefaultTableModel(map.size(), 5,
         false, map.size(), false, 4);
      model.setColumnClass(UnitDouble.class);
      model.setColumnClass(0, Floor.class);

      // put the map into the table, sorted
      final List<Map.Entry<Floor, Elevator.LevelData>> list =
         new ArrayList<Map.Entry<Floor, Elevator.LevelData>>(map.entrySet());
      // Sorts ascending by working Z, so the lowest floor is row 0; Collections.sort is stable, so
      // floors at equal Z keep the map's iteration order.
      Collections.sort(list, new Comparator<Map.Entry<Floor, Elevator.LevelData>>()
      {
         public int compare(Map.Entry<Floor, Elevator.LevelData> o1,
            Map.Entry<Floor, Elevator.LevelData> o2)
         {
            return o1.getKey().getWorkingZ().compareTo(o2.getKey().getWorkingZ());
         }
      });

      for(int i = 0; i < list.size(); ++i)
      {
         Elevator.LevelData ld = list.get(i).getValue();
         model.setValueAt(list.get(i).getKey(), i, 0);
         // A null entry leaves columns 1 to 4 empty, which validateData accepts and getLevelData
         // skips.
         if(ld != null)
         {
            model.setValueAt(ld.delay, i, 1);
            // Open and close are shown as one sum; getLevelData halves it again, so open 2 s and
            // close 4 s show as 6 s and come back as 3 s each.
            model.setValueAt(ld.openTime.add(ld.closeTime), i, 2);
            model.setValueAt(ld.pickupTime, i, 3);
            model.setValueAt(ld.dischargeTime, i, 4);
         }
      }

      d_table = new guiTable(model, 0);

      d_table.setDefaultRenderer(Floor.class, new DefaultTableCellRenderer()
      {
         @Override
         public Component getTableCellRendererComponent(JTable table, Object obj, boolean sel,
            boolean focus, int r, int c)
         {
            super.getTableCellRendererComponent(table, obj, sel, focus, r, c);
            setText(((Floor)obj).getName());
            return this;
         }
      });
      d_table.setDefaultRenderer(UnitDouble.class, new guiTable.UnitDoubleRenderer());
      d_table.setDefaultEditor(UnitDouble.class, new guiTable.UnitDoubleEditor(SI.SECOND));

      // Keeping the floor column read-only preserves the link between each row and its floor.
      d_table.setColumnEditable(0, false);
      
      TableColumnModel cm = d_table.getColumnModel();
      cm.getColumn(0).setHeaderValue(Intl.intl("Floor"));
      cm.getColumn(1).setHeaderValue(Intl.intl("Delay"));
      cm.getColumn(2).setHeaderValue(Intl.intl("Open+Close Time"));
      cm.getColumn(3).setHeaderValue(Intl.intl("Pickup Time"));
      cm.getColumn(4).setHeaderValue(Intl.intl("Discharge Time"));
      
      d_table.autoSizeColumns();
      
      d_btnReset.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            // Without a single elevator there is no discharge room to measure from, so reset is
            // refused with a message.
            if (elevator == null)
            {
               JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(), 
                  Intl.intl("Cannot compute level data for multiple discharge floors.  Please reset elevators individually."), //$NON-NLS-1$
                  Intl.intl("Selection error"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ 
               return;
            }
            guiDialog dlg = new guiDialog(ElevatorLevelDlg.this, Intl.intl("Elevator Timing"), 9); //$NON-NLS-1$
            NewElevatorDlg.TimingPnl pnlTiming = new NewElevatorDlg.TimingPnl();
            dlg.getDialogPane().add(pnlTiming);
            // The panel starts from the timing model last used by CreateElevator.
            pnlTiming.load(CreateElevator.getLastTimingModel());
            if (dlg.doModal() == 1)
            {
               ITimingModel tm = pnlTiming.save();
               if (tm != null)
               {
                  // Distances are taken between the minimum corners of the room bounds, not their
                  // centres.
                  Point3d dischargeCtr = elevator.getDischargeRoom().getBounds().getMin();

                  int row = 0;
                  // Rows are written in the order getDeepMembers returns the rooms, starting at
                  // row 0.
                  for(ElevatorRoom er : elevator.getDeepMembers(ElevatorRoom.class))
                  {
                     double distance = er.getBounds().getMin().distance(dischargeCtr);
                     // The model's travel time for that distance is used for both pickup and
                     // discharge.
                     UnitDouble dvTime = new UnitDouble(tm.getTime(distance), SI.SECOND);
                     // An existing delay is kept; an empty one becomes 0 s so the row ends up
                     // complete.
                     if (d_table.getModel().getValueAt(row, 1) == null)
                        d_table.getModel().setValueAt(new UnitDouble(0, SI.SECOND), row, 1);
                     // Entries 0 and 1 of the open/close array are summed to fill the combined
                     // column.
                     d_table.getModel().setValueAt(new UnitDouble(tm.getOpenCloseTimes()[0] + tm.getOpenCloseTimes()[1], SI.SECOND), row, 2);
                     d_table.getModel().setValueAt(dvTime, row, 3);
                     d_table.getModel().setValueAt(dvTime, row, 4);
                     row++;
                  }
                  
               }
            }
         }            
      });
      
      JScrollPane sp = new JScrollPane(d_table);
      // Keeps the natural width but fixes the height at 200 pixels, so long floor lists scroll.
      sp.setPreferredSize(new Dimension(sp.getPreferredSize().width, 200));
      getDialogPane().add(sp, BorderLayout.CENTER);
   }

   /**
    * Rebuilds the button bar with Reset on the left and glue pushing buttons 1 and 8 to the right;
    * the border is 6 px on top, 11 on the left and bottom, and 10 on the right.
    */
   private void updateButtonBar()
   {
      final guiPanel pnl = getButtonPanel();
      pnl.removeAll();
      pnl.setLayout(new GridBagLayout());
      pnl.setBorder(BorderFactory.createEmptyBorder(6, 
         11, 11,
         10));
      GridBagHelper gbh = new GridBagHelper(pnl);
      gbh.addRow(new Object[]{d_btnReset, Box.createHorizontalGlue(), 1.0, getButton(1),
         getButton(8)});
      // Makes Enter trigger button 1.
      getRootPane().setDefaultButton(getButton(1));
   }
   
   /** {@inheritDoc} */
   @Override
   public boolean validateData(boolean showMsg, boolean select)
   {
      if(!super.validateData(showMsg, select))
         return false;
      for(int row = 0; row < d_table.getModel().getRowCount(); ++row)
      {
         // Counts empty cells among columns 1 to 4: 0 means the row is full, 4 means it is empty,
         // and anything between is invalid. For example, entering only a delay gives 3 and is
         // rejected.
         int count = 0;
         for(int col = 1; col < 5; ++col)
         {
            if(d_table.getModel().getValueAt(row, col) == null)
               ++count;
         }
         if(count > 0 && count < 4)
         {
            if(select)
            {
               // Selects the four value cells of the offending row to show the user where the gap
               // is.
               d_table.setRowSelectionInterval(row, row);
               d_table.setColumnSelectionInterval(1, 4);
            }
            if(showMsg)
               showInvalidEntryMessage(this, Intl.intl("Each row must be completely filled in or empty.")); //$NON-NLS-1$
            return false;
         }
      }
      return true;
   }

   /**
    * Returns a map from each floor to its level data, for the non-null rows.
    */
   public Map<Floor, Elevator.LevelData> getLevelData()
   {
      // An IdentityHashMap keys on object identity, so each Floor taken from column 0 is matched
      // by reference, not by equals.
      Map<Floor, Elevator.LevelData> map = new IdentityHashMap<Floor, Elevator.LevelData>();
      for(int i = 0; i < d_table.getModel().getRowCount(); ++i)
      {
         Floor f = (Floor)d_table.getModel().getValueAt(i, 0);
         UnitDouble ud1 = (UnitDouble)d_table.getModel().getValueAt(i, 1);
         UnitDouble ud2 = (UnitDouble)d_table.getModel().getValueAt(i, 2);
         UnitDouble ud3 = (UnitDouble)d_table.getModel().getValueAt(i, 3);
         UnitDouble ud4 = (UnitDouble)d_table.getModel().getValueAt(i, 4);
         // A row counts once delay, pickup and discharge are set; after validateData, such a row
         // also has its open+close value.
         if(ud1 != null && ud3 != null && ud4 != null)
         {
            // Halves the combined time in its own unit, so 6 s gives 3 s; the same object serves
            // as both open and close time.
            final UnitDouble openTime = new UnitDouble(ud2.getValueNoUnit()/2., ud2.getUnit());
            // The constructor's argument order differs from the column order: open, close, pickup,
            // discharge, then delay.
            map.put(f, new Elevator.LevelData(
               openTime, openTime, ud3, ud4,
               ud1));
         }
      }
      return map;
   }
}
