/* Stand-in for the vendor's thunderheadeng.gui library (not available): empty DlgListener adapter. */
package thunderheadeng.gui;

public class AbstractDlgListener implements DlgListener {
    @Override
    public void okPressed() {}

    @Override
    public void applyPressed() {}

    @Override
    public void resetPressed() {}

    @Override
    public void cancelPressed() {}

    @Override
    public void closePressed() {}

    @Override
    public void helpPressed() {}
}
