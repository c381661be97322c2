/* Stand-in for the vendor's thunderheadeng.gui.wizard library (not available): one page of a WizardDlg. */
package thunderheadeng.gui.wizard;

import java.awt.Dimension;

import thunderheadeng.gui.guiPanel;

/**
 * Action codes of {@link #isActionEnabled}: 0 = Cancel, 1 = Next, 2 = Back, 4 = Finish.
 * {@code setModified(true)} makes the dialog ask again which actions are enabled.
 */
public abstract class AWizardCard<T> extends guiPanel {
    private static final long serialVersionUID = 1L;

    public static final int ACTION_CANCEL = 0;
    public static final int ACTION_NEXT = 1;
    public static final int ACTION_BACK = 2;
    public static final int ACTION_FINISH = 4;

    private final String d_title;
    private String d_subTitle;
    Runnable d_changeListener;

    public AWizardCard(String title) {
        d_title = title;
    }

    public abstract boolean isActionEnabled(T data, int action);

    public abstract void initFrom(T data);

    public abstract void saveTo(T data);

    /** The card shown after this one (null = this is the last card). */
    @SuppressWarnings("rawtypes")
    public AWizardCard getNext() {
        return null;
    }

    /** Called when the wizard is cancelled. */
    public void cancel() {
    }

    public String getTitle() {
        return d_title;
    }

    public String getSubTitle() {
        return d_subTitle;
    }

    protected void setSubTitle(String subTitle) {
        d_subTitle = subTitle;
        fireChanged();
    }

    @Override
    public void setModified(boolean modified) {
        super.setModified(modified);
        fireChanged();
    }

    private void fireChanged() {
        if (d_changeListener != null) {
            d_changeListener.run();
        }
    }

    /** The component-wise maximum of the dimensions. */
    public static Dimension getMaxDimension(Dimension... dims) {
        Dimension d = new Dimension(0, 0);
        for (Dimension x : dims) {
            if (x != null) {
                d.width = Math.max(d.width, x.width);
                d.height = Math.max(d.height, x.height);
            }
        }
        return d;
    }
}
