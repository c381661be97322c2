/* Stand-in for the vendor's thunderheadeng.scene3d library (not available): helpers comparing and reading material attributes. */
package thunderheadeng.scene3d.geom;

import java.awt.Color;
import java.util.Objects;

import thunderheadeng.util.Pair;

public final class MatUtil {
    private MatUtil() {
    }

    public static Pair<Color, Texture> getChannel(IMatAttrs attrs, MatChannel chn) {
        return new Pair<>(attrs.getColor(chn), attrs.getTexture(chn));
    }

    /** Equal colours, fades and textures (textures compared by image file and modes). */
    public static boolean pseudoEquals(IMatAttrs a, IMatAttrs b) {
        if (a == b)
            return true;
        if (a == null || b == null)
            return false;
        for (MatChannel chn : MatChannel.values()) {
            if (!Objects.equals(a.getColor(chn), b.getColor(chn)) || a.getFade(chn) != b.getFade(chn))
                return false;
            if (!Texture.pseudoEquals(a.getTexture(chn), b.getTexture(chn)))
                return false;
        }
        return true;
    }

    public static int pseudoHashCode(IMatAttrs a) {
        if (a == null)
            return 0;
        int h = 1;
        for (MatChannel chn : MatChannel.values()) {
            h = h * 31 + Objects.hashCode(a.getColor(chn));
            h = h * 31 + Double.hashCode(a.getFade(chn));
            h = h * 31 + Texture.pseudoHashCode(a.getTexture(chn));
        }
        return h;
    }

    /** True if the attributes use the channel (a colour or texture is set). */
    public static boolean isSupported(IMatAttrs attrs, MatChannel chn) {
        return attrs != null && (attrs.getColor(chn) != null || attrs.getTexture(chn) != null);
    }
}
