/* Stand-in for the vendor's thunderheadeng.image library (not available; the original wrapped FreeImage): an image
   loaded with javax.imageio, remembering its file name and encoded bytes. Serialised with those bytes, so a model
   that embeds it can be read without the file. */
package thunderheadeng.image;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import javax.imageio.ImageIO;

import thunderheadeng.io.FilenameManager;
import thunderheadeng.io.streamsrc.IStreamSrc;

public class Image implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String d_filename;
    /** The encoded image (as read, or PNG); null when it could not be loaded. */
    private final byte[] d_bytes;
    private transient BufferedImage d_image;

    private Image(String filename, byte[] bytes, BufferedImage image) {
        d_filename = filename;
        d_bytes = bytes;
        d_image = image;
    }

    /** @throws IOException when the source cannot be read or is not an image ImageIO understands. */
    public static Image load(String name, IStreamSrc src) throws IOException {
        byte[] bytes;
        try (InputStream in = src.open()) {
            bytes = in.readAllBytes();
        }
        BufferedImage img = decode(bytes);
        if (img == null) {
            throw new IOException("Unsupported or damaged image: " + name);
        }
        return new Image(name, bytes, img);
    }

    /** Like {@link #load} but failure gives an image that is not {@link #isValid() valid}. */
    public static Image loadUnchecked(String name, IStreamSrc src) {
        try {
            return load(name, src);
        } catch (IOException | RuntimeException e) {
            return new Image(name, null, null);
        }
    }

    private static BufferedImage decode(byte[] bytes) throws IOException {
        return bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        d_image = decode(d_bytes);
    }

    public String getFilename() {
        return d_filename;
    }

    public boolean isValid() {
        return d_image != null;
    }

    public int getWidth() {
        return d_image != null ? d_image.getWidth() : 0;
    }

    public int getHeight() {
        return d_image != null ? d_image.getHeight() : 0;
    }

    /** The pixels (not a copy), or null for an invalid image. */
    public BufferedImage toBufferedImage() {
        return d_image;
    }

    /** The image with its data in memory; this one already is. */
    public Image cacheImage() {
        return this;
    }

    /** Writes the image to {@code path}, in the format its extension names (the original bytes when that is
        the format they are in). @return whether it was written. */
    public boolean save(String path, int flags) {
        if (d_image == null) {
            return false;
        }
        String ext = FilenameManager.getExtension(path).toLowerCase(Locale.ROOT);
        try {
            if (d_bytes != null && ext.equals(FilenameManager.getExtension(d_filename).toLowerCase(Locale.ROOT))) {
                Files.write(new File(path).toPath(), d_bytes);
                return true;
            }
            String format = switch (ext) {
            case "jpg", "jpeg", "jpe", "jif" -> "jpeg";
            case "tif" -> "tiff";
            default -> ext;
            };
            BufferedImage img = d_image;
            if ((format.equals("jpeg") || format.equals("bmp")) && img.getColorModel().hasAlpha()) {
                img = new BufferedImage(d_image.getWidth(), d_image.getHeight(), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                g.drawImage(d_image, 0, 0, null);
                g.dispose();
            }
            return ImageIO.write(img, format, new File(path));
        } catch (IOException e) {
            return false;
        }
    }

    /** Same size and same pixels. */
    public boolean pseudoEquals(Image o) {
        if (o == this) {
            return true;
        }
        if (o == null || d_image == null || o.d_image == null) {
            return false;
        }
        if (d_bytes != null && Arrays.equals(d_bytes, o.d_bytes)) {
            return true;
        }
        int w = getWidth();
        int h = getHeight();
        if (w != o.getWidth() || h != o.getHeight()) {
            return false;
        }
        return Arrays.equals(d_image.getRGB(0, 0, w, h, null, 0, w), o.d_image.getRGB(0, 0, w, h, null, 0, w));
    }

    @Override
    public String toString() {
        return d_filename + (isValid() ? " (" + getWidth() + "x" + getHeight() + ")" : " (not loaded)");
    }
}
