/*
 * Sets a one-way travel direction on the doors and corridors that link the selected rooms to rooms
 * outside the selection. Under a read lock, run sorts every connector of the selected rooms into
 * internal (both ends selected) or external, and warns and stops if none is external. It then asks
 * through a reused options dialog whether to use exit-only or enter-only and whether to overwrite
 * connectors that are already one-way. The direction for each connector comes from its edge on the
 * selected side. Under a write lock, inside one undo group, the old TRAVEL_DIR values are recorded
 * and the new ones assigned.
 */
package merlin.actions;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressDoorDir;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

public class MakeDoorsOneway extends AMerlinOp implements IEventObserver
{
  /**
   * Building the instance here also registers it for selection changes, so the menu item's enabled
   * state follows room selection from startup.
   */
  public static final UIHook UI_HOOK = new UIHook(new MakeDoorsOneway(), Intl.intl("Make Doors Oneway..."));

  public MakeDoorsOneway()
  {
    // Listens only to EgressRoom selection; update(null) sets the initial enabled state so the
    // action is disabled until a room is selected.
    SelectionObserver.add(this, EgressRoom.class);
    update(null);
  }

  @Override
  public void update(final Events events)
  {
    setEnabled(!MerlinApp.getApp().getData().selection.getSelected(EgressRoom.class).isEmpty());
  }

  @Override
  public void run(final MerlinApp app, final MerlinData data)
  {
    // Filled while the read lock is held and applied after it is released, so it is declared
    // outside the try.
    final Map<IEgressComp, EgressDoorDir> directions;

    data.beginRead();
    try {
      final Set<EgressRoom> selRooms = data.selection.getSelected(EgressRoom.class);

      // Only externalConns is used after classification; internal serves classifyConnections as a
      // record of connectors already placed, so none is placed twice.
      final Set<IEgressComp> internal = new LinkedIdentityHashSet();
      final Set<IEgressComp> externalConns = new LinkedIdentityHashSet();
      getPotentialOnewayComponents(selRooms, externalConns, internal);

      if (externalConns.isEmpty()) {
        final String alertStr = Intl.intl("There are no doors/stairs that can be made oneway with the current selection.");
        final String alertTitle = Intl.intl("Cannot Make Oneway");
        JOptionPane.showMessageDialog(app.getActiveFrame(),
                                      alertStr,
                                      alertTitle,
                                      JOptionPane.WARNING_MESSAGE);
        return;
      }

      // Collects external connectors that already carry a direction other than ALL; these are the
      // ones the overwrite option applies to.
      final Collection<IEgressComp> existingOneway = theUtil.filter(externalConns, new OnewayFilter());
      final boolean onewaySet = !existingOneway.isEmpty();

      // query what user wants to do
      if (d_dlg == null) {
        // Created on first use and kept in d_dlg, so the radio and checkbox choices carry over
        // from one run to the next.
        d_dlg = new OptionsDlg(app.getMainFrame());
      }
      // The overwrite checkbox is shown only when something is already one-way; otherwise the
      // removal below has nothing to remove, so the hidden checkbox's old state does not matter.
      d_dlg.setOnewayVisible(onewaySet);
      // Only a result of 1 continues; any other result leaves the model untouched.
      if (d_dlg.doModal() != 1) {
        return;
      }

      if (!d_dlg.getOverwrite()) {
        // Without overwrite, connectors that are already one-way are dropped, so their existing
        // direction survives.
        externalConns.removeAll(new ArrayList<>(existingOneway));
      }

      directions = calcDirections(selRooms, externalConns, d_dlg.getEnter());
    } finally {
      data.endRead();
    }

    // The undo entry must be inserted before the loop, so it records the TRAVEL_DIR values the
    // loop is about to replace.
    data.beginWrite();
    Undo.begin(Intl.intl("Make Doors Oneway"));
    try {
      Undo.insertUndoEntry_propRestore(data, directions.keySet(), IEgressConnector.TRAVEL_DIR);
      for (final Map.Entry<IEgressComp, EgressDoorDir> entry : directions.entrySet()) {
        entry.getKey().setProperty(IEgressConnector.TRAVEL_DIR, entry.getValue());
      }
    } finally {
      // Runs in finally so the undo group is closed and the write lock released even if setting a
      // property throws.
      Undo.end(data);
      data.endWrite();
    }
  }

  /**
   * A connector shared by two selected rooms is visited once from each room; the contains checks
   * in classifyConnections keep it in a single set.
   */
  private static void getPotentialOnewayComponents(final Set<EgressRoom> selRooms,
                                                   final Set<IEgressComp> externalConnections,
                                                   final Set<IEgressComp> internalConnections)
  {
    for (final EgressRoom room : selRooms) {
      classifyConnections(selRooms, room.getDoors(), externalConnections, internalConnections);
      classifyConnections(selRooms, room.getCorridors(), externalConnections, internalConnections);
    }
  }

  private static void classifyConnections(final Set<EgressRoom> selRooms,
                                          final Collection<? extends IEgressComp> connections,
                                          final Set<IEgressComp> externalConnections,
                                          final Set<IEgressComp> internalConnections)
  {
    for (final IEgressComp conn : connections) {
      // Exit doors are never offered for one-way marking.
      if (conn instanceof EgressDoor && ((EgressDoor)conn).isExit()) { // skip exits
        continue;
      }
      if (externalConnections.contains(conn)) {
        continue;
      }
      else if (internalConnections.contains(conn)) {
        continue;
      }

      // Doors give their two rooms directly; corridors give the rooms of their two end doors; any
      // other component type is ignored.
      IEgressOccupiable r1, r2;

      if (conn instanceof EgressDoor) {
        final EgressDoor door = (EgressDoor)conn;
        r1 = door.getRoom1();
        r2 = door.getRoom2();
      } else if (conn instanceof EgressCorridor) {
        final EgressCorridor corridor = (EgressCorridor)conn;
        r1 = corridor.getDoor1().getRoom();
        r2 = corridor.getDoor2().getRoom();
      } else {
        continue;
      }

      // Example: a door between selected room A and unselected room B becomes external; a door
      // between selected rooms A and C becomes internal.
      if (selRooms.contains(r1) && selRooms.contains(r2)) {
        internalConnections.add(conn);
      } else {
        externalConnections.add(conn);
      }
    }
  }

  /**
   * For a door, uses edge1 when room1 is selected and edge2 otherwise; for a corridor, uses
   * door1's edge when door1's room is selected and door2's edge otherwise. EgressDoorDir.toDir
   * turns that edge and the enter flag into the direction. Connectors with no edge are left out of
   * the map.
   */
  private static Map<IEgressComp, EgressDoorDir> calcDirections(final Set<EgressRoom> selection,
                                                                final Collection<IEgressComp> connectors,
                                                                final boolean isEnter)
  {
    final Map<IEgressComp, EgressDoorDir> retval = new LinkedIdentityHashMap<>();
    for (final IEgressComp conn : connectors) {
      LineSeg edge = null;
      if (conn instanceof EgressDoor) {
        final EgressDoor door = (EgressDoor)conn;
        if (selection.contains(door.getRoom1())) {
          edge = convert(door.getEdge1());
        } else {
          edge = convert(door.getEdge2());
        }
      } else if (conn instanceof EgressCorridor) {
        final EgressCorridor corridor = (EgressCorridor)conn;
        if (selection.contains(corridor.getDoor1().getRoom())) {
          edge = corridor.getDoor1().getEdge();
        } else {
          edge = corridor.getDoor2().getEdge();
        }
      }
      if (edge == null) {
        continue;
      }
      retval.put(conn, EgressDoorDir.toDir(edge, isEnter));
    }
    return retval;
  }

  /**
   * Builds a LineSeg from the 3D segment's two endpoints.
   */
  private static LineSeg convert(LineSeg3D edge)
  {
    return new LineSeg(edge.p1, edge.p2);
  }

  private static class OnewayFilter implements Predicate<IEgressComp>
  {
    @Override
    public boolean test(final IEgressComp conn)
    {
      final Object property = conn.getProperty(IEgressConnector.TRAVEL_DIR);
      // A null value, a value of another type, or ALL all count as not one-way.
      return property instanceof EgressDoorDir && (EgressDoorDir)property != EgressDoorDir.ALL;
    }
  }

  private static class OptionsDlg extends guiDialog
  {
    private final guiRadioButton d_exitRB = new guiRadioButton(Intl.intl("Exit only"));
    private final guiRadioButton d_enterRB;
    private final guiCheckBox d_overwriteExistingOnewayCB;

    public OptionsDlg(final Window parent)
    {
      super(parent, Intl.intl("Make Doors Oneway"), 9);

      d_exitRB.setToolTipText(Intl.intl("Occupants will only be able to exit the selected rooms."));
      d_enterRB = new guiRadioButton(Intl.intl("Enter only"));
      d_enterRB.setToolTipText(Intl.intl("Occupants will only be able to enter the selected rooms."));
      new guiButtonGroup(new AbstractButton[] {d_exitRB, d_enterRB});

      d_overwriteExistingOnewayCB = new guiCheckBox(Intl.intl("Overwrite existing oneway directions."));
      d_overwriteExistingOnewayCB.setToolTipText(Intl.intl("If selected, doors that are already have oneway markings will be overwritten."));

      final GridBagHelper gbh = new GridBagHelper(getDialogPane());
      gbh.addRow(new TitleSeparator(Intl.intl("Direction:")), 0, 1.0);
      gbh.indent();
      gbh.addRow(d_exitRB, 0);
      gbh.addRow(d_enterRB, 0);
      gbh.unindent();
      gbh.addRow(d_overwriteExistingOnewayCB);
      gbh.finalizeRows();

      // Exit-only is the default choice when the dialog first opens.
      d_exitRB.setSelected(true);
    }

    public void setOnewayVisible(final boolean visible)
    {
      d_overwriteExistingOnewayCB.setVisible(visible);
      // Repacks so the dialog's size matches whether or not the checkbox is shown.
      this.pack();
    }

    public boolean getEnter()
    {
      // True means enter-only; false means exit-only.
      return d_enterRB.isSelected();
    }

    public boolean getOverwrite()
    {
      return d_overwriteExistingOnewayCB.isSelected();
    }
  }
  /**
   * A single dialog per action instance, shared by every run.
   */
  private OptionsDlg d_dlg;
}
