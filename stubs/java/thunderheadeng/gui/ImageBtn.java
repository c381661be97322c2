/* Stand-in for the vendor's thunderheadeng.gui library (not available): button showing a thumbnail of an image (thunderheadeng.image.Image). */
package thunderheadeng.gui;

import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JButton;

public class ImageBtn extends JButton implements Modifiable {
    private static final long serialVersionUID = 1L;

    private thunderheadeng.image.Image d_image;
    private boolean d_modified = false;
    private int d_thumb = 32;

    public ImageBtn() {
        super("...");
    }

    public ImageBtn(thunderheadeng.image.Image image) {
        this();
        setImage(image);
    }

    public thunderheadeng.image.Image getImage() {
        return d_image;
    }

    public void setImage(thunderheadeng.image.Image image) {
        d_image = image;
        BufferedImage bi = null;
        try {
            bi = image != null && image.isValid() ? image.toBufferedImage() : null;
        }
        catch (RuntimeException e) {
            bi = null;
        }
        if (bi != null) {
            int h = d_thumb;
            int w = Math.max(1, bi.getWidth() * h / Math.max(1, bi.getHeight()));
            setIcon(new ImageIcon(bi.getScaledInstance(w, h, Image.SCALE_SMOOTH)));
            setText(null);
        }
        else {
            setIcon(null);
            setText(image == null ? "..." : image.getFilename());
        }
    }

    @Override
    public boolean isModified() {
        return d_modified;
    }

    @Override
    public void setModified(boolean modified) {
        d_modified = modified;
    }
}
