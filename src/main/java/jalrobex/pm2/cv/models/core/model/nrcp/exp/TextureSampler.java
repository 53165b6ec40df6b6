/*
 * Decodes a texture given as a base64 string, usually a data URL, into an image and answers colour
 * queries on it in texel coordinates. from() builds each sampler once per key through a shared
 * concurrent cache and swaps any failure for a 1×1 opaque white image, so it never returns null. A
 * cached key ignores any new source string, so clearCache() must run before keys are reused for
 * different texture data. average() gives an alpha-weighted mean over a UV box, argb() reads one
 * edge-clamped texel, and quantizeARGB() drops low colour bits.
 */
package jalrobex.pm2.cv.models.core.model.nrcp.exp;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.bukkit.Bukkit;
import org.bukkit.Color;

public final class TextureSampler {
    private final BufferedImage img;

    private TextureSampler(BufferedImage img) {
        this.img = img;
    }

    private static final Map<String, TextureSampler> CACHE =
        new ConcurrentHashMap<>();

    public static TextureSampler from(String key, String source) {
        return CACHE.computeIfAbsent(key, k -> {
            try {
                if (source == null) {
                    Bukkit.getLogger().warning(
                        "EXP: texture " + key + " has NULL source — using white fallback");
                    return new TextureSampler(white());
                }
                String s = source;
                // Everything up to and including the first "base64," is dropped, so
                // "data:image/png;base64,<data>" becomes "<data>". Without the marker, the whole
                // string is decoded as base64.
                int idx = s.indexOf("base64,");
                if (idx >= 0) {
                    s = s.substring(idx + "base64,".length());
                } else {
                    Bukkit.getLogger().warning(
                        "EXP: texture " + key + " source has no 'base64,' prefix " +
                            "(len=" + s.length() + ", starts='" +
                            s.substring(0, Math.min(40, s.length())) + "')");
                }
                if (s.isEmpty()) {
                    Bukkit.getLogger().warning(
                        "EXP: texture " + key + " has empty source data — using white fallback");
                    return new TextureSampler(white());
                }
                // Malformed base64 throws IllegalArgumentException here, and ImageIO can throw
                // IOException; both reach the catch below and yield the white fallback.
                byte[] bytes = Base64.getDecoder().decode(s);
                BufferedImage b = ImageIO.read(new ByteArrayInputStream(bytes));
                // ImageIO.read returns null when no registered reader recognises the bytes.
                if (b == null) {
                    Bukkit.getLogger().warning(
                        "EXP: texture " + key + " ImageIO returned null (bytes=" + bytes.length +
                            ") — using white fallback");
                    return new TextureSampler(white());
                }
                return new TextureSampler(b);
            } catch (Exception e) {
                Bukkit.getLogger().warning(
                    "EXP: texture " + key + " decode FAILED: " +
                        e.getClass().getSimpleName() + ": " + e.getMessage());
                return new TextureSampler(white());
            }
        });
    }

    public static void clearCache() { CACHE.clear(); }

    private static BufferedImage white() {
        BufferedImage img = new BufferedImage(1, 1,
            BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, 0xFFFFFFFF);
        return img;
    }

    /**
     * Box corners may come in either order. Low edges are floored and clamped to the last pixel,
     * and high edges are ceiled and clamped to width/height as exclusive bounds, so u 2.5..5.2
     * covers columns 2–5. A zero-width box such as u 3..3 covers nothing and yields null.
     */
    public Color average(float u0, float v0, float u1, float v1) {
        int minX = clamp((int) Math.floor(Math.min(u0, u1)),
            0, img.getWidth() - 1);
        int minY = clamp((int) Math.floor(Math.min(v0, v1)),
            0, img.getHeight() - 1);
        int maxX = clamp((int) Math.ceil(Math.max(u0, u1)),
            0, img.getWidth());
        int maxY = clamp((int) Math.ceil(Math.max(v0, v1)),
            0, img.getHeight());

        long rSum = 0, gSum = 0, bSum = 0, wSum = 0;
        for (int y = minY; y < maxY; y++) {
            for (int x = minX; x < maxX; x++) {
                int argb = img.getRGB(x, y);
                int a = (argb >>> 24) & 0xFF;
                // Transparent pixels are skipped and the rest weighted by alpha: opaque red
                // (a=255) plus blue at a=85 gives r=65025/340=191, b=21675/340=63.
                if (a == 0) continue;
                rSum += ((argb >> 16) & 0xFF) * a;
                gSum += ((argb >>  8) & 0xFF) * a;
                bSum += ((argb      ) & 0xFF) * a;
                wSum += a;
            }
        }
        // Null means the box held no visible pixel; spawnLod4 treats that as nothing to draw.
        if (wSum == 0) return null;
        int r = (int) (rSum / wSum);
        int g = (int) (gSum / wSum);
        int b = (int) (bSum / wSum);
        return Color.fromRGB(r, g, b);
    }

    /**
     * Out-of-range coordinates read the nearest edge texel instead of throwing.
     */
    public int argb(int x, int y) {
        int cx = clamp(x, 0, img.getWidth() - 1);
        int cy = clamp(y, 0, img.getHeight() - 1);
        return img.getRGB(cx, cy);
    }

    /**
     * bits is clamped to 1–8, and the low 8−bits of each colour channel are cleared while alpha is
     * kept; with bits=4 the mask is 0xF0, so 0x7B becomes 0x70.
     */
    public static int quantizeARGB(int argb, int bits) {
        int shift = 8 - Math.max(1, Math.min(8, bits));
        int mask = 0xFF & ~((1 << shift) - 1);
        int a = (argb >>> 24) & 0xFF;
        int r = ((argb >> 16) & 0xFF) & mask;
        int g = ((argb >>  8) & 0xFF) & mask;
        int b = ((argb      ) & 0xFF) & mask;
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    public int getWidth()  { return img.getWidth(); }
    public int getHeight() { return img.getHeight(); }

    private static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
