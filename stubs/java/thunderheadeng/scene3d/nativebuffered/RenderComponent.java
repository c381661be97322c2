/* Stand-in for the vendor's thunderheadeng.scene3d native renderer (not available): the 3D view surface: a focusable Swing component that paints its layers as a wireframe and receives the tools' input. */
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

public class RenderComponent extends JComponent {
    private static final long serialVersionUID = 1L;

    /** The root of the surface's layers. */
    public static class RootPanel {
        private OverlayLayout d_layout;

        public void setLayoutManager(OverlayLayout layout) {
            d_layout = layout;
        }

        public OverlayLayout getLayoutManager() {
            return d_layout;
        }
    }

    private final RootPanel d_root = new RootPanel();
    private int d_renderPaused;

    public RenderComponent() {
        setFocusable(true);
        setOpaque(true);
        setPreferredSize(new Dimension(640, 480));
    }

    public RootPanel getRootPanel() {
        return d_root;
    }

    public void render() {
        repaint();
    }

    public void redraw() {
        repaint();
    }

    public void pauseRender() {
        ++d_renderPaused;
    }

    public void resumeRender(boolean render) {
        if (d_renderPaused > 0)
            --d_renderPaused;
        if (render && d_renderPaused == 0)
            repaint();
    }

    /** Paints the layers into g for a surface of the given size. */
    public void paintScene(Graphics2D g, int w, int h) {
        new ScenePainter(g, w, h).paint(d_root.getLayoutManager());
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (d_renderPaused > 0)
            return;
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            paintScene(g2, getWidth(), getHeight());
        } finally {
            g2.dispose();
        }
    }
}
