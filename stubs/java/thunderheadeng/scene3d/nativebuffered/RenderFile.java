/* Stand-in for the vendor's thunderheadeng.scene3d native renderer (not available): renders the view into an image file (screenshots) of the requested size; the format follows the file extension. */
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Locale;

import javax.imageio.ImageIO;

public class RenderFile {
    private static final int MAX_SIZE = 8192;

    private final RenderComponent d_comp;
    private final RenderComponent.RootPanel d_root = new RenderComponent.RootPanel();
    private int d_width = 640;
    private int d_height = 480;

    public RenderFile(RenderComponent comp) {
        d_comp = comp;
    }

    public RenderComponent.RootPanel getRootPanel() {
        return d_root;
    }

    public Dimension getMaximumSize() {
        return new Dimension(MAX_SIZE, MAX_SIZE);
    }

    public void setSize(int w, int h) {
        d_width = Math.max(1, Math.min(w, MAX_SIZE));
        d_height = Math.max(1, Math.min(h, MAX_SIZE));
    }

    /** Renders and writes the image; jpg, png, bmp, gif and tif through ImageIO, tga and ppm written here. */
    public void writeFile(String filename) {
        BufferedImage img = new BufferedImage(d_width, d_height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        try {
            OverlayLayout layout = d_root.getLayoutManager() != null ? d_root.getLayoutManager() : d_comp.getRootPanel().getLayoutManager();
            new ScenePainter(g, d_width, d_height).paint(layout);
        } finally {
            g.dispose();
        }
        String ext = filename.substring(filename.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        File file = new File(filename);
        try {
            switch (ext) {
                case "jpg": case "jpeg": ImageIO.write(img, "jpg", file); break;
                case "tif": case "tiff": ImageIO.write(img, "tiff", file); break;
                case "tga": writeTga(img, file); break;
                case "ppm": writePpm(img, file); break;
                default:
                    if (!ImageIO.write(img, ext, file))
                        throw new IOException("Unsupported image format: " + ext);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void writePpm(BufferedImage img, File file) throws IOException {
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            out.write(("P6\n" + img.getWidth() + " " + img.getHeight() + "\n255\n").getBytes("US-ASCII"));
            for (int y = 0; y < img.getHeight(); ++y) {
                for (int x = 0; x < img.getWidth(); ++x) {
                    int rgb = img.getRGB(x, y);
                    out.write((rgb >> 16) & 0xff);
                    out.write((rgb >> 8) & 0xff);
                    out.write(rgb & 0xff);
                }
            }
        }
    }

    private static void writeTga(BufferedImage img, File file) throws IOException {
        int w = img.getWidth(), h = img.getHeight();
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            byte[] hdr = new byte[18];
            hdr[2] = 2; // uncompressed true colour
            hdr[12] = (byte) (w & 0xff);
            hdr[13] = (byte) (w >> 8);
            hdr[14] = (byte) (h & 0xff);
            hdr[15] = (byte) (h >> 8);
            hdr[16] = 24;
            hdr[17] = 0x20; // top-left origin
            out.write(hdr);
            for (int y = 0; y < h; ++y) {
                for (int x = 0; x < w; ++x) {
                    int rgb = img.getRGB(x, y);
                    out.write(rgb & 0xff);
                    out.write((rgb >> 8) & 0xff);
                    out.write((rgb >> 16) & 0xff);
                }
            }
        }
    }
}
