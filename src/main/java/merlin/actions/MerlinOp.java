/*
 * Contract for an application action: run against the app and model, an enabled flag, and
 * property-change listeners told of changes such as ENABLED_CHANGED.
 */
package merlin.actions;

import java.beans.PropertyChangeListener;

import merlin.MerlinApp;
import merlin.data.MerlinData;

public interface MerlinOp
{
  static final String ENABLED_CHANGED = "ENABLED_CHANGED";

  void run(MerlinApp app, MerlinData data);

  boolean isEnabled();

  void setEnabled(boolean isEnabled);

  void addPropertyChangeListener(PropertyChangeListener listener);

  void removePropertyChangeListener(PropertyChangeListener listener);
}
