/*
 * Creates a camera tour named by the tour name generator and adds it to a camera list as one undo
 * step. The menu instance adds an empty tour to data.cameras. The camera-list context instance
 * adds it to the single selected list. The cameras context instance gives the tour one keyframe
 * per selected camera, taken from that camera's state, and places it in the cameras' common parent
 * when that parent is a CameraList.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.camera.Camera;
import merlin.data.camera.CameraList;
import merlin.data.camera.CameraTour;
import merlin.data.camera.CameraTourKeyFrame;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class NewCameraTour extends AMerlinOp implements IEventObserver
{
  public static final UIHook MENU_HOOK = new UIHook(new NewCameraTour(ActionType.ROOT),
      Intl.intl("New Camera Tour,-,Create a camera tour"), EntryPointFactory.cameraTourIcon);
  public static final UIHook CONTEXT_CAMERALIST_HOOK = new UIHook(new NewCameraTour(ActionType.CONTEXT_CAMERALIST),
      Intl.intl("New Camera Tour,-,Create a camera tour"), EntryPointFactory.cameraTourIcon);
  public static final UIHook CONTEXT_CAMERAS_HOOK = new UIHook(new NewCameraTour(ActionType.CONTEXT_CAMERAS),
      Intl.intl("New Camera Tour,-,Create a camera tour from the selected views"), EntryPointFactory.cameraTourIcon);

  private final ActionType d_type;

  private enum ActionType { ROOT, CONTEXT_CAMERALIST, CONTEXT_CAMERAS }

  public NewCameraTour(ActionType type)
  {
    d_type = type;
    // The root instance does not follow selection; the two context instances do.
    if (d_type != ActionType.ROOT) {
      SelectionObserver.add(this, CameraList.class, Camera.class);
      update(null);
    }
  }

  @Override
  public void update(final Events events)
  {
    final MerlinData data = MerlinApp.getApp().getData();

    switch (d_type) {
      case CONTEXT_CAMERALIST:
        // Requires exactly one selected item, and that item must be a CameraList.
        setEnabled(data.selection.isExclusive(CameraList.class) && data.selection.getSelectionCount() == 1);
        break;
      case CONTEXT_CAMERAS:
        setEnabled(data.selection.isExclusive(Camera.class));
        break;
    }
  }

  @Override
  public void run(final MerlinApp app, final MerlinData data)
  {
    data.beginRead();
    // Reads the name without advancing the generator; it advances only inside the write step, so
    // an early return leaves the name free for the next tour.
    String baseName = data.cameraTourNameGen.getCurrentName();
    data.endRead();


    CameraList destCameraList = data.cameras;
    CameraTour tour = new CameraTour(baseName);

    switch (d_type) {
      case CONTEXT_CAMERALIST:
        data.beginRead();
        // Copies the selection into a list before the read lock is released.
        final Collection sels = new ArrayList(data.selection.getSelected(CameraList.class));
        data.endRead();
        if (sels.isEmpty()) {
          return;
        }
        destCameraList = (CameraList) sels.iterator().next();
        break;

      case CONTEXT_CAMERAS:
        data.beginRead();
        final Collection selCams = new ArrayList(data.selection.getSelected(Camera.class));
        final Object commonParent = data.hierarchy.getCommonParent(selCams);
        // If the selected cameras have no common CameraList parent, the tour goes to data.cameras.
        if (commonParent instanceof CameraList) {
          destCameraList = (CameraList)commonParent;
        }

        // Keyframes follow the order in which the selected cameras are iterated.
        List tourFrames = new ArrayList(selCams.size());
        for (Camera cam : (Collection<Camera>) selCams) {
          CameraTourKeyFrame frame = new CameraTourKeyFrame();
          frame.set(CameraTourKeyFrame.CAMDATA, cam.getCameraState());
          tourFrames.add(frame);
        }

        data.endRead();

        tour.addAll(tourFrames);

        break;
    }

    data.beginWrite();
    Undo.begin(Intl.intl("Add Camera Tour"));
    // Advancing the name generator inside the undo group makes it part of the same undo step as
    // adding the tour.
    data.cameraTourNameGen.nextName();
    // Inserts at index equal to the current member count, which appends the tour after the list's
    // existing members.
    AddObject.add(data, destCameraList, destCameraList.getMembers().size(),
        Collections.singleton(tour));
    Undo.end(data);

    data.endWrite();

  }
}
