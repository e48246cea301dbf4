/*
 * Renders a frosted-glass look over a painted backdrop. GlassBackdropEngine draws one wallpaper
 * bitmap, either a preset gradient-and-ribbon scene or a user image. It keeps that bitmap sharp,
 * along with a blurred, downscaled copy and a small tiling grain texture. AuroraBackdropView
 * paints the sharp bitmap behind the UI. Each GlassPanelDrawable paints the part of the blurred
 * copy that sits under its host view, then layers tint, sheen and rims on top. The backdrop view's
 * size drives the engine's rebuild, which then invalidates every registered panel host so each one
 * resamples. setRootView must be given the backdrop's root for panel offsets to line up.
 */
package com.bravadex.solarmonitor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds only the preset label table and the nested types; it has no instance state of its own.
 */
public class LiquidGlassDrawables {
    /**
     * Six labels. GlassBackdropEngine handles preset numbers 0 to 5: 5 selects the custom image,
     * and any number other than 1 to 4 draws the default scene.
     */
    public static final String[] BG_PRESET_NAMES = 
    {"深空絲綢（預設）", "晨曦地平線（Solar）", "北歐青嵐（Jade）", "暮光紫霧（Dusk）", "極簡碳黑（Minimal）", "\uD83D\uDDBC\uFE0F 自訂相簿圖片"};

    /**
     * Owns the backdrop bitmaps shared by one backdrop view and many panels. width and height
     * record the view size the bitmaps were built for; 0 means nothing is built.
     */
    public static class GlassBackdropEngine {
        private Bitmap sharpBitmap;
        private Bitmap blurBitmap;
        private Bitmap grainBitmap;
        /**
         * Weak, so the engine does not keep the root view reachable; once it is collected, offsets
         * fall back to (0,0).
         */
        private WeakReference<View> rootRef;
        private int width = 0;
        private int height = 0;
        private int bgPreset = 0;
        private String customImagePath = null;
        /**
         * Last-modified time of the custom file, or 0 when there is no path or the file is
         * missing. A change in this value alone counts as a new configuration, so an image
         * rewritten at the same path is redrawn.
         */
        private long customImageMtime = 0;
        /**
         * Hosts of glass panels, held weakly. Cleared entries are pruned whenever the list is
         * walked in registerGlassView or invalidateAllGlassViews.
         */
        private final List<WeakReference<View>> glassViews = new ArrayList<>();
        /**
         * Reused on every call, so callers of getRootWindowLocation get the same array, and its
         * contents change on the next call.
         */
        private final int[] rootLoc = new int[2];

        public void setRootView(View root) {
            rootRef = new WeakReference<>(root);
        }
        /**
         * Stores the new settings every time but frees the bitmaps only when something differs.
         * Nothing is redrawn here: the next ensureSize call rebuilds, because the bitmaps are then
         * null.
         */
        public void setBackgroundConfig(int preset, String path) {
            boolean changed = false;
            long mtime = 0;
            if (path != null && !path.isEmpty()) {
                File f = new File(path);
                if (f.exists()) mtime = f.lastModified();
            }
            // A null path matches only a null stored path. Example: same preset and path, but the
            // file was saved again, so mtime differs and the cache is dropped.
            if (bgPreset != preset || (path == null ? customImagePath != null : !path.equals(customImagePath)) || mtime != customImageMtime) {
                changed = true;
            }
            bgPreset = preset;
            customImagePath = path;
            customImageMtime = mtime;
            if (changed) {
                // recycle also zeroes width and height, so panels skip their blur layer until the
                // backdrop is rebuilt.
                recycle();
            }
        }
        /**
         * Adds a host at most once, matched by identity, and drops entries whose views have been
         * collected.
         */
        public void registerGlassView(View v) {
            if (v == null) return;
            // Walks backwards so that remove(i) does not shift entries that have not been visited
            // yet.
            for (int i = glassViews.size() - 1; i >= 0; i--) {
                View ex = glassViews.get(i).get();
                if (ex == null) {
                    glassViews.remove(i);
                } else if (ex == v) {
                    return;
                }
            }
            glassViews.add(new WeakReference<View>(v));
        }
        /**
         * Panels register their host only in their constructor, so views cleared here are not
         * re-added by existing drawables.
         */
        public void clearRegisteredViews() {
            glassViews.clear();
        }
        /**
         * Asks each live host to redraw so it resamples the newly built blur bitmap; collected
         * entries are removed.
         */
        public void invalidateAllGlassViews() {
            for (int i = glassViews.size() - 1; i >= 0; i--) {
                View v = glassViews.get(i).get();
                if (v == null) {
                    glassViews.remove(i);
                } else {
                    v.invalidate();
                }
            }
        }
        /**
         * Window coordinates of the root view, or (0,0) when no root is set or it has been
         * collected. Panels subtract this from their own window position.
         */
        public int[] getRootWindowLocation() {
            View root = rootRef != null ? rootRef.get() : null;
            if (root != null) root.getLocationInWindow(rootLoc);
            else { rootLoc[0] = 0; rootLoc[1] = 0; }
            return rootLoc;
        }
        /**
         * Sizes of 8 px or less are ignored. A rebuild happens only when a bitmap is missing or
         * the size changed.
         */
        public void ensureSize(int w, int h) {
            if (w <= 8 || h <= 8) return;
            if (sharpBitmap != null && blurBitmap != null && width == w && height == h) return;
            recycle();
            width = w;
            height = h;
            // The layer width is capped at 1440 and keeps the view's aspect, with a height of at
            // least 320. Example: 1080×2400 gives 1080×2400, and 2000×1000 gives 1440×720.
            int bw = Math.min(1440, w);
            int bh = Math.max(320, Math.round(bw * (h / (float) w)));
            Bitmap layer = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(layer);
            boolean drewCustom = false;
            // Falls back to the default scene (preset 0) when preset 5 has no path or the image
            // cannot be drawn.
            if (bgPreset == 5 && customImagePath != null && !customImagePath.isEmpty()) {
                drewCustom = drawCustomImage(c, bw, bh, customImagePath);
            }
            if (!drewCustom) {
                int effectivePreset = (bgPreset == 5) ? 0 : bgPreset;
                drawPresetWallpaper(c, bw, bh, effectivePreset);
            }
            // The blur source width is half the layer width, clamped to 320..640, and the height
            // keeps the aspect with a minimum of 480. Example: a 1080×2400 layer gives 540×1200; a
            // 1440×720 layer gives 640×480.
            int smallW = Math.max(320, Math.min(640, bw / 2));
            int smallH = Math.max(480, Math.round(smallW * (bh / (float) bw)));
            // Radius 5 on the downscaled copy; the blur is spread further when the copy is
            // stretched back to view size.
            Bitmap blur = gaussianBlurBitmap(layer, smallW, smallH, 5);
            // The full-size layer is kept as the sharp bitmap; the blur works on its own scaled
            // copy.
            sharpBitmap = layer;
            blurBitmap = blur;
            // The grain is independent of size and preset, so it is built only once.
            ensureGrainBitmap();
        }
        /**
         * Builds a 128×128 noise tile. Values above 140 become white with alpha up to (255-140)/3
         * = 38. Values below 70 become a dark blue-black with alpha up to 70/4 = 17. The middle
         * band stays transparent.
         */
        private void ensureGrainBitmap() {
            if (grainBitmap != null && !grainBitmap.isRecycled()) return;
            int size = 128;
            int[] pix = new int[size * size];
            // Fixed-seed xorshift so the grain pattern is the same every time.
            int noise = 0x5A17C3E9;
            for (int i = 0; i < pix.length; i++) {
                noise ^= (noise << 13);
                noise ^= (noise >>> 17);
                noise ^= (noise << 5);
                // The low 8 bits of the state give a value in 0..255.
                int v = noise & 0xFF;
                if (v > 140) {
                    int strength = v - 140;
                    pix[i] = Color.argb(strength / 3, 255, 255, 255);
                } else if (v < 70) {
                    int strength = 70 - v;
                    pix[i] = Color.argb(strength / 4, 10, 18, 36);
                } else {
                    pix[i] = 0x00000000;
                }
            }
            grainBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            grainBitmap.setPixels(pix, 0, size, 0, 0, size, size);
        }
        // Two passes of a horizontal + vertical box blur on a downscaled copy.
        private static Bitmap gaussianBlurBitmap(Bitmap src, int w, int h, int radiusRequest) {
            // createScaledBitmap may return the source itself. The source is recycled only when it
            // is a distinct object, because the caller keeps the original layer as the sharp
            // bitmap.
            Bitmap scaled = Bitmap.createScaledBitmap(src, w, h, true);
            Bitmap out = scaled.copy(Bitmap.Config.ARGB_8888, true);
            if (scaled != src) scaled.recycle();
            int n = w * h;
            int[] pix = new int[n];
            int[] tmp = new int[n];
            out.getPixels(pix, 0, w, 0, 0, w, h);
            // The radius is clamped to at least 2 and at most one less than the smaller side.
            // Example: a request of 5 on 540×1200 stays 5, so each window averages div = 11
            // samples.
            int r = Math.max(2, Math.min(radiusRequest, Math.min(w - 1, h - 1)));
            int div = r + r + 1;
            // Each pass blurs horizontally from pix into tmp, then vertically from tmp back into
            // pix. Two box passes approach a Gaussian falloff.
            for (int pass = 0; pass < 2; pass++) {
                for (int y = 0; y < h; y++) {
                    int row = y * w;
                    // Seeds the window for x = 0. Positions -r..0 clamp to the first pixel, so it
                    // is counted r+1 times, plus pixels 1..r, for 2r+1 samples in total.
                    int first = pix[row];
                    int rr = ((first >> 16) & 0xFF) * (r + 1);
                    int gg = ((first >> 8) & 0xFF) * (r + 1);
                    int bb = (first & 0xFF) * (r + 1);
                    for (int x = 1; x <= r; x++) {
                        int p = pix[row + (x < w ? x : w - 1)];
                        rr += (p >> 16) & 0xFF;
                        gg += (p >> 8) & 0xFF;
                        bb += p & 0xFF;
                    }
                    for (int x = 0; x < w; x++) {
                        // Writes the window average with alpha forced to opaque; the source alpha
                        // is not carried through.
                        tmp[row + x] = (0xFF000000)
                                | ((rr / div) << 16)
                                | ((gg / div) << 8)
                                | (bb / div);
                        // Slides the window: it adds the pixel entering at x+r+1 and removes the
                        // one leaving at x-r, both clamped to the row edges. Each output therefore
                        // costs the same whatever r is. Example: x = 0, r = 5 adds index 6 and
                        // removes index 0, which was one of the repeated edge samples.
                        int addX = x + r + 1;
                        if (addX >= w) addX = w - 1;
                        int subX = x - r;
                        if (subX < 0) subX = 0;
                        int add = pix[row + addX];
                        int sub = pix[row + subX];
                        rr += ((add >> 16) & 0xFF) - ((sub >> 16) & 0xFF);
                        gg += ((add >> 8) & 0xFF) - ((sub >> 8) & 0xFF);
                        bb += (add & 0xFF) - (sub & 0xFF);
                    }
                }
                // Same sliding window down each column, reading tmp with a stride of w.
                for (int x = 0; x < w; x++) {
                    int first = tmp[x];
                    int rr = ((first >> 16) & 0xFF) * (r + 1);
                    int gg = ((first >> 8) & 0xFF) * (r + 1);
                    int bb = (first & 0xFF) * (r + 1);
                    for (int y = 1; y <= r; y++) {
                        int p = tmp[x + (y < h ? y : h - 1) * w];
                        rr += (p >> 16) & 0xFF;
                        gg += (p >> 8) & 0xFF;
                        bb += p & 0xFF;
                    }
                    for (int y = 0; y < h; y++) {
                        pix[y * w + x] = (0xFF000000)
                                | ((rr / div) << 16)
                                | ((gg / div) << 8)
                                | (bb / div);
                        int addY = y + r + 1;
                        if (addY >= h) addY = h - 1;
                        int subY = y - r;
                        if (subY < 0) subY = 0;
                        int add = tmp[x + addY * w];
                        int sub = tmp[x + subY * w];
                        rr += ((add >> 16) & 0xFF) - ((sub >> 16) & 0xFF);
                        gg += ((add >> 8) & 0xFF) - ((sub >> 8) & 0xFF);
                        bb += (add & 0xFF) - (sub & 0xFF);
                    }
                }
            }
            // After the second pass, the final result is in pix.
            out.setPixels(pix, 0, w, 0, 0, w, h);
            return out;
        }
        /**
         * Draws the image at path onto the layer, scaled to cover it and centred. Returns false on
         * any missing, empty or undecodable file so that the caller draws a preset instead.
         */
        private static boolean drawCustomImage(Canvas c, int targetW, int targetH, String path) {
            try {
                File f = new File(path);
                if (!f.exists() || f.length() <= 0) return false;
                BitmapFactory.Options boundsOpts = new BitmapFactory.Options();
                boundsOpts.inJustDecodeBounds = true;
                // The first decode reads only the dimensions, without allocating pixels.
                BitmapFactory.decodeFile(path, boundsOpts);
                if (boundsOpts.outWidth <= 0 || boundsOpts.outHeight <= 0) return false;
                int sample = 1;
                while (boundsOpts.outWidth / (sample * 2) >= targetW && boundsOpts.outHeight / (sample * 2) >= targetH) sample *= 2;
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = sample;
                opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bmp = BitmapFactory.decodeFile(path, opts);
                if (bmp == null) return false;
                // Takes the larger ratio so both sides are covered; the overflow is cropped evenly
                // through a negative left or top.
                float scale = Math.max(targetW / (float) bmp.getWidth(), targetH / (float) bmp.getHeight());
                float dw = bmp.getWidth() * scale;
                float dh = bmp.getHeight() * scale;
                float left = (targetW - dw) * 0.5f;
                float top = (targetH - dh) * 0.5f;
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
                c.drawBitmap(bmp, null, new RectF(left, top, left + dw, top + dh), p);
                // The decoded image is freed as soon as it has been painted into the layer.
                bmp.recycle();
                // Dims the photo with a translucent dark wash so glass panels over it stay
                // readable.
                c.drawColor(Color.argb(54, 4, 8, 18));
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        /**
         * Return null after recycle() until the next ensureSize. Panels check for null and for
         * recycled bitmaps before use.
         */
        public Bitmap getSharpBitmap() { return sharpBitmap; }
        public Bitmap getBlurBitmap() { return blurBitmap; }
        /**
         * Rebuilds the grain lazily if it is missing or was recycled.
         */
        public Bitmap getGrainBitmap() { ensureGrainBitmap(); return grainBitmap; }
        /**
         * These are the view size, not the bitmap size. Panels divide them by the blur bitmap's
         * size to map its pixels onto view coordinates.
         */
        public int getViewportWidth() { return width; }
        public int getViewportHeight() { return height; }
        /**
         * Frees the sharp and blur bitmaps but keeps the grain tile. The zeroed size makes panels
         * skip the blur layer.
         */
        public void recycle() {
            if (sharpBitmap != null) { sharpBitmap.recycle(); sharpBitmap = null; }
            if (blurBitmap != null) { blurBitmap.recycle(); blurBitmap = null; }
            width = 0; height = 0;
        }
        /**
         * Fills the area under a cubic curve from (sx,sy) to (ex,ey) down past the bottom corners
         * with a fading gradient. It then strokes the curve twice: a wide faint glow, and a thin
         * line whose colour peaks mid-screen.
         */
        private static void drawSilkWave(Canvas c, float w, float h, float sx, float sy, float c1x, float c1y, float c2x, float c2y, float ex, float ey, int fillTop, int fillMid, int line) {
            Path p = new Path();
            p.moveTo(sx, sy);
            p.cubicTo(c1x, c1y, c2x, c2y, ex, ey);
            // The band is closed 20 px outside the canvas so its anti-aliased edges fall
            // off-screen.
            p.lineTo(w + 20f, h + 20f);
            p.lineTo(-20f, h + 20f);
            p.close();
            // The curve lies within its control points' bounds, so the gradient starts 12 px above
            // its highest point. It fades from fillTop through fillMid to transparent at the
            // bottom.
            float minY = Math.min(Math.min(sy, c1y), Math.min(c2y, ey));
            Paint fp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            fp.setStyle(Paint.Style.FILL);
            fp.setShader(new LinearGradient(0f, Math.max(0f, minY - 12f), 0f, h + 20f,
                    new int[]{fillTop, fillMid, Color.argb(0, Color.red(fillMid), Color.green(fillMid), Color.blue(fillMid))},
                    new float[]{0f, 0.36f, 1f}, Shader.TileMode.CLAMP));
            c.drawPath(p, fp);
            Path curve = new Path();
            curve.moveTo(sx, sy);
            curve.cubicTo(c1x, c1y, c2x, c2y, ex, ey);
            Paint lp = new Paint(Paint.ANTI_ALIAS_FLAG);
            lp.setStyle(Paint.Style.STROKE);
            lp.setStrokeCap(Paint.Cap.ROUND);
            // The glow width scales with the canvas width: 1080 px gives 8.64, and narrow canvases
            // stay at 5.
            lp.setStrokeWidth(Math.max(5f, w * 0.008f));
            lp.setShader(null);
            lp.setColor(Color.argb(34, Color.red(line), Color.green(line), Color.blue(line)));
            c.drawPath(curve, lp);
            // The thin line: 1080 px gives about 2.38, with a floor of 1.8. Alpha is 24 at the
            // left, the full line colour at the centre and 28 at the right.
            lp.setStrokeWidth(Math.max(1.8f, w * 0.0022f));
            lp.setShader(new LinearGradient(0f, 0f, w, 0f,
                    new int[]{Color.argb(24, Color.red(line), Color.green(line), Color.blue(line)), line, Color.argb(28, Color.red(line), Color.green(line), Color.blue(line))},
                    new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
            c.drawPath(curve, lp);
        }
        /**
         * Paints a radial fade from color at the centre to transparent at radius. It replaces the
         * shader on the caller's paint, so callers draw their base rect before any orb.
         */
        private static void drawOrb(Canvas c, Paint p, float cx, float cy, float radius, int color) {
            if (radius <= 1f) return;
            p.setStyle(Paint.Style.FILL);
            p.setShader(new RadialGradient(cx, cy, radius,
                    new int[]{color, Color.argb(0, Color.red(color), Color.green(color), Color.blue(color))},
                    new float[]{0f, 1f}, Shader.TileMode.CLAMP));
            c.drawCircle(cx, cy, radius, p);
        }
        /**
         * Draws one scene in a fixed order: base gradient, soft orbs, then ribbons from top to
         * bottom, so lower ribbons overlap the ones above.
         */
        private static void drawPresetWallpaper(Canvas c, float w, float h, int preset) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            // Preset 1 uses a vertical four-stop gradient with a warm band around 48% to 72% of
            // the height, under one large orb.
            if (preset == 1) {
                p.setShader(new LinearGradient(0f, 0f, 0f, h,
                        new int[]{Color.rgb(7, 13, 28), Color.rgb(18, 30, 56), Color.rgb(62, 39, 34), Color.rgb(11, 16, 30)},
                        new float[]{0f, 0.48f, 0.72f, 1f},
                        Shader.TileMode.CLAMP));
                c.drawRect(0, 0, w, h, p);
                drawOrb(c, p, w * 0.52f, h * 0.62f, w * 0.65f, Color.argb(130, 245, 158, 11));

                // Warm silk bands: ember, gold and oil-black.
                drawSilkWave(c, w, h, -20f, h * 0.48f, w * 0.30f, h * 0.36f, w * 0.68f, h * 0.56f, w + 20f, h * 0.42f,
                        Color.argb(132, 217, 119, 6), Color.argb(46, 120, 53, 15), Color.argb(170, 253, 224, 71));
                drawSilkWave(c, w, h, -20f, h * 0.66f, w * 0.34f, h * 0.56f, w * 0.72f, h * 0.74f, w + 20f, h * 0.62f,
                        Color.argb(156, 15, 23, 42), Color.argb(205, 7, 12, 24), Color.argb(185, 251, 191, 36));
                drawSilkWave(c, w, h, -20f, h * 0.84f, w * 0.28f, h * 0.76f, w * 0.66f, h * 0.90f, w + 20f, h * 0.80f,
                        Color.argb(120, 30, 41, 59), Color.argb(196, 5, 9, 18), Color.argb(115, 253, 186, 116));
            } else if (preset == 2) {
                // Preset 2 uses a two-colour diagonal base, two orbs at opposite corners and three
                // ribbons.
                p.setShader(new LinearGradient(0f, 0f, w, h, Color.rgb(4, 13, 18), Color.rgb(7, 26, 36), Shader.TileMode.CLAMP));
                c.drawRect(0, 0, w, h, p);
                drawOrb(c, p, w * 0.82f, h * 0.18f, w * 0.64f, Color.argb(96, 16, 185, 129));
                drawOrb(c, p, w * 0.16f, h * 0.76f, w * 0.62f, Color.argb(90, 14, 165, 233));
                drawSilkWave(c, w, h, -20f, h * 0.28f, w * 0.30f, h * 0.12f, w * 0.68f, h * 0.40f, w + 20f, h * 0.20f,
                        Color.argb(125, 13, 148, 136), Color.argb(44, 17, 94, 89), Color.argb(160, 110, 231, 183));
                drawSilkWave(c, w, h, -20f, h * 0.56f, w * 0.28f, h * 0.42f, w * 0.70f, h * 0.68f, w + 20f, h * 0.48f,
                        Color.argb(138, 12, 74, 110), Color.argb(56, 7, 36, 56), Color.argb(148, 125, 211, 252));
                drawSilkWave(c, w, h, -20f, h * 0.80f, w * 0.36f, h * 0.68f, w * 0.74f, h * 0.88f, w + 20f, h * 0.74f,
                        Color.argb(150, 6, 46, 52), Color.argb(205, 4, 14, 20), Color.argb(125, 94, 234, 212));
            } else if (preset == 3) {
                // Preset 3 has the same layout as preset 2, with violet and magenta colours.
                p.setShader(new LinearGradient(0f, 0f, w, h, Color.rgb(11, 8, 24), Color.rgb(22, 14, 44), Shader.TileMode.CLAMP));
                c.drawRect(0, 0, w, h, p);
                drawOrb(c, p, w * 0.22f, h * 0.22f, w * 0.64f, Color.argb(98, 139, 92, 246));
                drawOrb(c, p, w * 0.82f, h * 0.72f, w * 0.62f, Color.argb(86, 217, 70, 239));
                drawSilkWave(c, w, h, -20f, h * 0.30f, w * 0.30f, h * 0.14f, w * 0.68f, h * 0.42f, w + 20f, h * 0.22f,
                        Color.argb(132, 91, 33, 182), Color.argb(48, 46, 16, 101), Color.argb(168, 216, 180, 254));
                drawSilkWave(c, w, h, -20f, h * 0.58f, w * 0.34f, h * 0.44f, w * 0.70f, h * 0.72f, w + 20f, h * 0.52f,
                        Color.argb(136, 112, 26, 117), Color.argb(54, 36, 14, 62), Color.argb(150, 240, 171, 252));
                drawSilkWave(c, w, h, -20f, h * 0.82f, w * 0.32f, h * 0.72f, w * 0.68f, h * 0.90f, w + 20f, h * 0.76f,
                        Color.argb(156, 30, 27, 75), Color.argb(208, 9, 8, 22), Color.argb(128, 165, 180, 252));
            } else if (preset == 4) {
                // Preset 4 uses one faint orb and only two ribbons, for a low-contrast scene.
                p.setShader(new LinearGradient(0f, 0f, w, h, Color.rgb(8, 11, 17), Color.rgb(18, 24, 34), Shader.TileMode.CLAMP));
                c.drawRect(0, 0, w, h, p);
                drawOrb(c, p, w * 0.78f, h * 0.16f, w * 0.60f, Color.argb(54, 148, 163, 184));
                drawSilkWave(c, w, h, -20f, h * 0.36f, w * 0.36f, h * 0.22f, w * 0.68f, h * 0.44f, w + 20f, h * 0.28f,
                        Color.argb(92, 51, 65, 85), Color.argb(26, 15, 23, 42), Color.argb(118, 226, 232, 240));
                drawSilkWave(c, w, h, -20f, h * 0.68f, w * 0.30f, h * 0.56f, w * 0.72f, h * 0.76f, w + 20f, h * 0.60f,
                        Color.argb(108, 30, 41, 59), Color.argb(42, 9, 13, 22), Color.argb(98, 203, 213, 225));
            } else {
                // The default scene, also used for preset 0 and for a failed custom image: a
                // three-stop diagonal base, four orbs and four ribbons.
                p.setShader(new LinearGradient(0f, 0f, w, h,
                        new int[]{Color.rgb(6, 14, 34), Color.rgb(14, 34, 68), Color.rgb(10, 20, 46)},
                        new float[]{0f, 0.50f, 1f},
                        Shader.TileMode.CLAMP));
                c.drawRect(0, 0, w, h, p);
                drawOrb(c, p, w * 0.80f, h * 0.16f, w * 0.72f, Color.argb(145, 56, 189, 248));
                drawOrb(c, p, w * 0.18f, h * 0.52f, w * 0.68f, Color.argb(125, 16, 185, 129));
                drawOrb(c, p, w * 0.76f, h * 0.80f, w * 0.72f, Color.argb(145, 139, 92, 246));
                drawOrb(c, p, w * 0.22f, h * 0.90f, w * 0.64f, Color.argb(130, 14, 165, 233));

                // Multi-color silk ribbons layered down the screen
                drawSilkWave(c, w, h, -20f, h*0.24f, w*0.30f, h*0.10f, w*0.68f, h*0.38f, w+20f, h*0.18f,
                        Color.argb(175, 37, 99, 235), Color.argb(65, 14, 36, 78), Color.argb(210, 186, 230, 253)); // Electric Blue
                drawSilkWave(c, w, h, -20f, h*0.52f, w*0.32f, h*0.38f, w*0.68f, h*0.66f, w+20f, h*0.46f,
                        Color.argb(170, 14, 116, 144), Color.argb(65, 10, 42, 68), Color.argb(205, 125, 211, 252)); // Aurora clear sky blue
                drawSilkWave(c, w, h, -20f, h*0.76f, w*0.36f, h*0.62f, w*0.72f, h*0.86f, w+20f, h*0.70f,
                        Color.argb(175, 91, 33, 182), Color.argb(95, 20, 24, 62), Color.argb(195, 216, 180, 254)); // Deep cosmic violet
                drawSilkWave(c, w, h, -20f, h*0.90f, w*0.28f, h*0.82f, w*0.66f, h*0.96f, w+20f, h*0.86f,
                        Color.argb(165, 2, 132, 199), Color.argb(90, 10, 24, 54), Color.argb(190, 186, 230, 253)); // Ice glow blue
            }
        }
    }

    /**
     * Full-size view that paints the engine's sharp bitmap. Its size is what decides the size the
     * engine builds.
     */
    public static class AuroraBackdropView extends View {
        private final GlassBackdropEngine engine;
        private final Paint bmpPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
        private final Rect dstRect = new Rect();
        public AuroraBackdropView(Context context, GlassBackdropEngine engine) {
            super(context);
            this.engine = engine;
        }
        @Override
        protected void onSizeChanged(int w, int h, int ow, int oh) {
            super.onSizeChanged(w, h, ow, oh);
            // The blur mapping depends on the viewport size, so panels are redrawn after each
            // rebuild.
            if (w > 0 && h > 0) {
                engine.ensureSize(w, h);
                engine.invalidateAllGlassViews();
            }
        }
        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            if (w <= 0 || h <= 0) return;
            // Also rebuilds after setBackgroundConfig has freed the bitmaps without any change in
            // size.
            engine.ensureSize(w, h);
            Bitmap b = engine.getSharpBitmap();
            if (b == null) return;
            dstRect.set(0, 0, w, h);
            // Stretches the layer to the view. Its aspect can differ slightly, because of the 320
            // px minimum height.
            canvas.drawBitmap(b, null, dstRect, bmpPaint);
        }
    }

    /**
     * Draws a rounded glass panel for one host view. The layers, in order, are: the blurred
     * backdrop under the host, grain, a tint fill, a tint glow, a top sheen, a bottom glow, a
     * gradient border and an inner rim.
     */
    public static class GlassPanelDrawable extends Drawable {
        private final GlassBackdropEngine engine;
        private final WeakReference<View> hostRef;
        private final float radiusPx;
        private final int tintColor;
        /**
         * Selects the stronger, pressable look. Only these panels are stateful and react to the
         * pressed state.
         */
        private final boolean strongTint;
        private final Paint blurPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Paint grainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint accentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint sheenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint bottomPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint innerRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean isPressedState = false;
        /**
         * The shader is cached per bitmap identity and rebuilt when the engine hands out a
         * different blur bitmap.
         */
        private Bitmap boundBlurBmp = null;
        private BitmapShader localBlurShader = null;
        private Bitmap boundGrainBmp = null;
        private BitmapShader localGrainShader = null;
        private final RectF rect = new RectF();
        private final RectF innerRect = new RectF();
        private final Matrix shaderMatrix = new Matrix();
        private final int[] viewLoc = new int[2];
        public GlassPanelDrawable(GlassBackdropEngine engine, View host, float radiusPx, int tintColor, boolean strongTint) {
            this.engine = engine;
            this.hostRef = new WeakReference<>(host);
            this.radiusPx = radiusPx;
            this.tintColor = tintColor;
            this.strongTint = strongTint;
            borderPaint.setStyle(Paint.Style.STROKE);
            innerRimPaint.setStyle(Paint.Style.STROKE);
            // Registration lets the backdrop invalidate this host whenever it rebuilds.
            if (engine != null && host != null) {
                engine.registerGlassView(host);
            }
        }
        @Override
        public boolean isStateful() {
            return strongTint;
        }
        /**
         * Returns true only when the pressed flag flips, so the framework redraws only on a real
         * change.
         */
        @Override
        protected boolean onStateChange(int[] stateSet) {
            if (!strongTint) return false;
            boolean isPressed = false;
            if (stateSet != null) {
                for (int state : stateSet) {
                    if (state == android.R.attr.state_pressed) {
                        isPressed = true;
                        break;
                    }
                }
            }
            if (isPressed != isPressedState) {
                isPressedState = isPressed;
                invalidateSelf();
                return true;
            }
            return false;
        }
        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float bw = b.width();
            float bh = b.height();
            if (bw <= 2f || bh <= 2f) return;
            // The outline is inset by half of outerCut on each side (1.1 px for strong panels, 1.3
            // px otherwise), leaving room for the centred border stroke.
            float outerCut = strongTint ? 2.2f : 2.6f;
            float half = outerCut * 0.5f;
            rect.set(b.left + half, b.top + half, b.right - half, b.bottom - half);
            float w = rect.width();
            float h = rect.height();
            if (w <= 2f || h <= 2f) return;
            // Caps the corner radius at half the shorter side. Example: radius 40 on a 200×60 rect
            // gives 30.
            float safeRadius = Math.min(radiusPx, Math.min(w * 0.5f, h * 0.5f));
            View host = hostRef.get();
            if (engine != null && host != null) {
                Bitmap blurBmp = engine.getBlurBitmap();
                int vpW = engine.getViewportWidth();
                int vpH = engine.getViewportHeight();
                // The blur layer is skipped while the engine has nothing built.
                if (blurBmp != null && !blurBmp.isRecycled() && vpW > 0 && vpH > 0) {
                    if (localBlurShader == null || boundBlurBmp != blurBmp) {
                        boundBlurBmp = blurBmp;
                        localBlurShader = new BitmapShader(blurBmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    }
                    // The host's offset from the backdrop root, since the blur bitmap covers the
                    // root's area.
                    host.getLocationInWindow(viewLoc);
                    int[] rootLoc = engine.getRootWindowLocation();
                    float rx = viewLoc[0] - rootLoc[0];
                    float ry = viewLoc[1] - rootLoc[1];
                    // Bitmap-to-view scale factors. Example: a 1080×2400 view with a 540×1200 blur
                    // bitmap gives 2 on both axes.
                    float sx = vpW / (float) blurBmp.getWidth();
                    float sy = vpH / (float) blurBmp.getHeight();
                    float cx = rect.centerX();
                    float cy = rect.centerY();
                    float s = strongTint ? 1.16f : 1.08f;
                    shaderMatrix.reset();
                    // The matrix scales bitmap pixels up to view coordinates, then shifts them by
                    // the host's offset. The view point under the host's origin lands at canvas
                    // (0,0). Example: a host at (40,600) with scale 2 puts blur pixel (20,300)
                    // there. Finally it zooms by s around the panel centre.
                    shaderMatrix.postScale(sx, sy);
                    shaderMatrix.postTranslate(-rx, -ry);
                    shaderMatrix.postScale(s, s, cx, cy);
                    localBlurShader.setLocalMatrix(shaderMatrix);
                    blurPaint.setShader(localBlurShader);
                    // Partly transparent, so the tint and sheen layers read over the blur.
                    blurPaint.setAlpha(strongTint ? 178 : 205);
                    canvas.drawRoundRect(rect, safeRadius, safeRadius, blurPaint);
                }
                Bitmap grain = engine.getGrainBitmap();
                if (grain != null && !grain.isRecycled()) {
                    if (localGrainShader == null || boundGrainBmp != grain) {
                        boundGrainBmp = grain;
                        // The 128 px tile repeats across the panel. Its shader is attached to the
                        // paint once and kept while the bitmap is unchanged.
                        localGrainShader = new BitmapShader(grain, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                        grainPaint.setShader(localGrainShader);
                    }
                    grainPaint.setAlpha(strongTint ? 120 : 95);
                    canvas.drawRoundRect(rect, safeRadius, safeRadius, grainPaint);
                }
            }
            // Plain panels get a neutral diagonal fill, plus a corner glow in tintColor when it is
            // non-zero.
            if (!strongTint) {
                fillPaint.setShader(new LinearGradient(rect.left, rect.top, rect.right, rect.bottom,
                        new int[]{Color.argb(34, 255, 255, 255), Color.argb(14, 16, 30, 62), Color.argb(46, 5, 11, 26)},
                        new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
                canvas.drawRoundRect(rect, safeRadius, safeRadius, fillPaint);
                if (tintColor != 0) {
                    accentPaint.setShader(new RadialGradient(rect.left + w * 0.16f, rect.top + h * 0.10f,
                            Math.max(w * 0.62f, 64f),
                            new int[]{Color.argb(36, Color.red(tintColor), Color.green(tintColor), Color.blue(tintColor)),
                                    Color.argb(0, Color.red(tintColor), Color.green(tintColor), Color.blue(tintColor))},
                            new float[]{0f, 1f}, Shader.TileMode.CLAMP));
                    canvas.drawRoundRect(rect, safeRadius, safeRadius, accentPaint);
                }
            } else {
                // These three slate tints get a white-based fill with no coloured glow; any other
                // tint colours the fill itself.
                boolean isDarkContent = tintColor == Color.parseColor("#334155") ||
                                        tintColor == Color.parseColor("#475569") ||
                                        tintColor == Color.parseColor("#1E293B");
                if (isDarkContent) {
                    fillPaint.setShader(new LinearGradient(rect.left, rect.top, rect.right, rect.bottom,
                            new int[]{Color.argb(isPressedState ? 76 : 44, 255, 255, 255),
                                    Color.argb(isPressedState ? 28 : 10, 224, 242, 254),
                                    Color.argb(isPressedState ? 46 : 24, 255, 255, 255)},
                            new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
                    canvas.drawRoundRect(rect, safeRadius, safeRadius, fillPaint);
                } else {
                    int r = Color.red(tintColor);
                    int g = Color.green(tintColor);
                    int bl = Color.blue(tintColor);
                    fillPaint.setShader(new LinearGradient(rect.left, rect.top, rect.right, rect.bottom,
                            new int[]{Color.argb(isPressedState ? 72 : 42, 255, 255, 255),
                                    Color.argb(isPressedState ? 46 : 20, r, g, bl),
                                    Color.argb(isPressedState ? 58 : 30, r, g, bl)},
                            new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
                    canvas.drawRoundRect(rect, safeRadius, safeRadius, fillPaint);
                    accentPaint.setShader(new RadialGradient(rect.left + w * 0.22f, rect.top + h * 0.15f,
                            Math.max(w * 0.65f, 48f),
                            new int[]{Color.argb(isPressedState ? 54 : 32, Math.min(255, r + 70), Math.min(255, g + 70), Math.min(255, bl + 70)),
                                    Color.argb(0, r, g, bl)},
                            new float[]{0f, 1f}, Shader.TileMode.CLAMP));
                    canvas.drawRoundRect(rect, safeRadius, safeRadius, accentPaint);
                }
            }
            // Top highlight. Strong panels fade to 22 at 38% and to 0 at 62%, and get brighter
            // when pressed. Plain panels fade from 56 to 0 by 28%.
            sheenPaint.setShader(new LinearGradient(0f, rect.top, 0f, rect.bottom,
                    new int[]{Color.argb(strongTint ? (isPressedState ? 128 : 96) : 56, 255, 255, 255),
                            Color.argb(strongTint ? 22 : 0, 255, 255, 255),
                            Color.argb(0, 255, 255, 255)},
                    new float[]{0f, strongTint ? 0.38f : 0.28f, strongTint ? 0.62f : 1f}, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(rect, safeRadius, safeRadius, sheenPaint);
            // Only for rects taller than 26 px: transparent down to 72% (strong) or 82% (plain),
            // then a faint light glow at the bottom edge.
            if (h > 26f) {
                bottomPaint.setShader(new LinearGradient(0f, rect.top, 0f, rect.bottom,
                        new int[]{Color.argb(0, 224, 242, 254), Color.argb(0, 224, 242, 254),
                                Color.argb(strongTint ? 44 : 26, 224, 242, 254)},
                        new float[]{0f, strongTint ? 0.72f : 0.82f, 1f}, Shader.TileMode.CLAMP));
                canvas.drawRoundRect(rect, safeRadius, safeRadius, bottomPaint);
            }
            // The stroke width is 2.2 × 1.05 = 2.31 for strong panels and 2.6 × 0.92 = 2.392 for
            // plain ones.
            borderPaint.setStrokeWidth(strongTint ? outerCut * 1.05f : outerCut * 0.92f);
            int a1 = Color.argb(strongTint ? (isPressedState ? 255 : 232) : 185, 255, 255, 255);
            // The middle border stop takes the tint colour, or a faint white when tintColor is 0.
            int a2 = tintColor != 0 ? Color.argb(strongTint ? 105 : 96, Color.red(tintColor), Color.green(tintColor), Color.blue(tintColor)) : Color.argb(72, 255, 255, 255);
            int a3 = Color.argb(strongTint ? 155 : 110, 215, 238, 255);
            borderPaint.setShader(new LinearGradient(rect.left, rect.top, rect.right, rect.bottom,
                    new int[]{a1, a2, a3}, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(rect, safeRadius, safeRadius, borderPaint);
            // The inner rim is inset by a full outerCut and drawn only on rects wider than 24 and
            // taller than 22. Its radius never drops below 1.
            if (w > 24f && h > 22f) {
                innerRect.set(rect.left + outerCut, rect.top + outerCut, rect.right - outerCut, rect.bottom - outerCut);
                float innerR = Math.max(1f, safeRadius - outerCut);
                innerRimPaint.setStrokeWidth(strongTint ? 1.25f : 1.1f);
                innerRimPaint.setShader(new LinearGradient(0f, innerRect.top, 0f, innerRect.bottom,
                        new int[]{Color.argb(strongTint ? 115 : 72, 255, 255, 255), Color.argb(0, 255, 255, 255)},
                        new float[]{0f, strongTint ? 0.48f : 0.36f}, Shader.TileMode.CLAMP));
                canvas.drawRoundRect(innerRect, innerR, innerR, innerRimPaint);
            }
        }
        /**
         * Alpha and colour filters from callers are ignored. The panel always reports translucent,
         * since every layer blends over what is beneath.
         */
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter colorFilter) {}
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }
}
