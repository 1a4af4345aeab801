/*
 * Paints a weather widget and its animation layers onto ARGB bitmaps from a JSON reading and a
 * widget config. render builds the still art: it resolves a palette, fills the rounded background,
 * and lays out one of several plans (current reading, day or hour columns, hourly graph,
 * interpolated map, air quality, frog tip), then adds the frog and the stars. sky, frogLayer and
 * fx produce separate layers at the same widget size, and fxKinds lists which fx layers a reading
 * calls for. Fonts, the interpolated map image and decoded frog bitmaps live in static fields
 * shared by every call and are reused across widgets. frogSpot runs before layout so a plan can
 * leave room for the frog.
 */
package eu.vellezo.nebo;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The widget's painter: draws the widget, its background and its animation
 * layers onto bitmaps.
 */
final class Art {

    /**
     * The last interpolated map image and the key it was built for. field() rebuilds only when the
     * key changes, so one slot serves every widget, and two alternating readings rebuild on each
     * switch.
     */
    private static Bitmap fieldBm;
    private static String fieldKey;
    /**
     * Decoded frog art keyed by resource name, filled lazily by frog() and never emptied.
     */
    private static final Map<String, Bitmap> FROGS = new HashMap<>();

    /**
     * Set together by fonts(), which checks only display, so display must be assigned on both the
     * success and the fallback path.
     */
    private static Typeface display, displayMid, body, bodyBold;

    /** One widget's colours, decided once. */
    static final class Pal {
        /**
         * ARGB colours: top and bottom are the gradient ends, ink the main text and muted the
         * secondary text; the clear theme sets both gradient ends to 0.
         */
        int top, bottom, ink, muted;
        /**
         * deco turns on the weather sky (glow, cloud mass, falling weather, stars); shadow adds
         * text shadows and picks the white hairline; colorTemps lets temperatures take their
         * temperature colour instead of ink, and only the light theme turns it off.
         */
        boolean deco, shadow, colorTemps = true;
        /**
         * Background opacity from 0 to 1; at 0 background() draws nothing, render skips the
         * hairline and fxKinds returns no layers.
         */
        float alpha = 1f;
    }

    private static void fonts(Context c) {
        // Runs on every render but returns at once after the first load, so the typefaces then
        // last for the process.
        if (display != null) return;
        try {
            // One variable display file, tuned per role.
            AssetManager am = c.getAssets();
            display = new Typeface.Builder(am, "fonts/BigShoulders.ttf")
                    .setFontVariationSettings("'wght' 800").build();
            displayMid = new Typeface.Builder(am, "fonts/BigShoulders.ttf")
                    .setFontVariationSettings("'wght' 650").build();
            body     = Typeface.createFromAsset(am, "fonts/Atkinson-Regular.ttf");
            bodyBold = Typeface.createFromAsset(am, "fonts/Atkinson-Bold.ttf");
        } catch (Exception e) {
            // A missing font degrades the look, never the widget.
            display = displayMid = Typeface.create("sans-serif-condensed", Typeface.BOLD);
            body = Typeface.DEFAULT;
            bodyBold = Typeface.DEFAULT_BOLD;
        }
    }

    // -------------------------------------------------------------- palette

    static Pal palette(Context c, JSONObject d, Widgets.Cfg cfg) {
        // Theme resolution runs in order: "sky" is an alias for "nebo", "system" becomes dark or
        // light by night mode, then the switch picks colours. Any unknown theme name falls through
        // to the nebo weather palette.
        Pal p = new Pal();
        String theme = cfg.theme.equals("sky") ? "nebo" : cfg.theme;
        if (theme.equals("system")) {
            // Follow the system's night mode.
            theme = night(c) ? "dark" : "light";
        }
        // Clear is always fully transparent; otherwise cfg.alpha is clamped to 0..100 percent, so
        // 85 gives 0.85 and 140 gives 1.0.
        if (theme.equals("clear")) p.alpha = 0f;
        else p.alpha = Math.max(0, Math.min(100, cfg.alpha)) / 100f;

        // Light-on-dark defaults with shadows; only the light theme overrides ink, muted and
        // shadow, and the "you" theme on API 31 and up overrides muted.
        p.ink = 0xFFF4F8FA;
        p.muted = 0xD9E3ECF0;
        p.shadow = true;

        switch (theme) {
            case "dark": {
                p.top = 0xFF0E1E25; p.bottom = 0xFF173540;
            } break;
            case "light": {
                p.top = 0xFFF7FAFB; p.bottom = 0xFFE2ECF0;
                p.ink = 0xFF0F2229; p.muted = 0xFF4F6670;
                p.shadow = false; p.colorTemps = false;
            } break;
            case "you": {
                // The system accent colours need API 31; older devices get the dark gradient and
                // keep the default ink and muted colours.
                if (Build.VERSION.SDK_INT >= 31) {
                    // Android's Material You accent ramp.
                    p.top = c.getColor(android.R.color.system_accent1_700);
                    p.bottom = c.getColor(android.R.color.system_accent1_900);
                    p.muted = c.getColor(android.R.color.system_accent1_100);
                } else { p.top = 0xFF0E1E25; p.bottom = 0xFF173540; }
            } break;
            case "clear": { p.top = p.bottom = 0; } break;
            // Nebo picks the gradient from the current kind and the sun value (30 when absent):
            // rain and storm first, then snow, then cloud with its own night split, then the
            // clear-sky bands below -6, below 4, below 15 and above. Example: kind "sun" with sun
            // 10 lands in the below-15 band.
            case "nebo": default: {
                p.deco = true;
                String kind = kind(d);
                double sun = d != null ? d.optDouble("sun", 30) : 30;
                if (kind.equals("rain") || kind.equals("storm")) {
                    p.top = 0xFF33424E; p.bottom = 0xFF5F717E;
                } else if (kind.equals("snow")) {
                    p.top = 0xFF6F8293; p.bottom = 0xFFB9C7D1;
                } else if (kind.equals("cloud")) {
                    if (sun < -6) { p.top = 0xFF18222D; p.bottom = 0xFF2C3946; }
                    else { p.top = 0xFF4E6170; p.bottom = 0xFF8D9DA8; }
                } else if (sun < -6) { p.top = 0xFF0B1A2E; p.bottom = 0xFF1E3556; }
                else if (sun < 4) { p.top = 0xFF2A3D63; p.bottom = 0xFFC9786A; }
                else if (sun < 15) { p.top = 0xFF3F78A8; p.bottom = 0xFFE8B987; }
                else { p.top = 0xFF2F7FB6; p.bottom = 0xFF7EC1E3; }
            }
        }
        return p;
    }

    /** Night-mode bit out of the current configuration. */
    static boolean night(Context c) {
        return (c.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    private static String kind(JSONObject d) {
        // A missing reading or a missing now block counts as cloud, so palette, background, starry
        // and fxKinds all treat no data as overcast.
        JSONObject now = d != null ? d.optJSONObject("now") : null;
        return now != null ? now.optString("kind", "cloud") : "cloud";
    }

    // -------------------------------------------------------------- renderers

    /** Full widget art, or the small-size stack — whichever the size asks for. */
    static Bitmap render(Context c, JSONObject d, Widgets.Cfg cfg, int w, int h, String error) {
        // Still art with the frog and the falling rain or snow included.
        return render(c, d, cfg, w, h, error, false);
    }

    /** `plain` paints the art without the frog and without falling rain or snow,
     *  so those can be drawn as separate layers. */
    static Bitmap render(Context c, JSONObject d, Widgets.Cfg cfg, int w, int h, String error,
                         boolean plain) {
        // Fonts must be loaded before any text() call further down.
        fonts(c);
        final String layout = cfg.layout;
        // Both sides are raised to at least 80 px, so the layout sums never work on a degenerate
        // box.
        w = Math.max(80, w); h = Math.max(80, h);
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bm);
        float dp = c.getResources().getDisplayMetrics().density;
        Pal p = palette(c, d, cfg);

        // Every layer builder calls corner() with the same arguments, so separately drawn layers
        // line up with this clip.
        float r = corner(dp, w, h);
        Path clip = new Path(); clip.addRoundRect(new RectF(0, 0, w, h), r, r, Path.Direction.CW);
        // Only the background is drawn under this clip; the save and restore pair drops it again
        // before the hairline and the content.
        cv.save(); cv.clipPath(clip); background(cv, w, h, dp, p, d, cfg, plain); cv.restore();

        // A copy of the bare ground: stars are later placed only where the
        // finished art still matches it.
        Bitmap starBase = starry(p, d) ? bm.copy(Bitmap.Config.ARGB_8888, false) : null;

        // The hairline edge.
        if (p.alpha > 0f) {
            // The hairline is skipped on a transparent palette. Because the ground copy above was
            // taken before it, the hairline counts as drawn-on, which keeps stars away from the
            // widget's edge.
            Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG); ring.setStyle(Paint.Style.STROKE);
            ring.setStrokeWidth(Math.max(1f, 0.8f * dp));
            // Shadowed themes get a faint white ring and the light theme a faint black one, both
            // scaled by opacity: at alpha 1 that is 38 and 20 out of 255.
            ring.setColor(p.shadow ? withAlpha(0xFFFFFFFF, Math.round(38 * p.alpha))
                    : withAlpha(0xFF000000, Math.round(20 * p.alpha)));
            // The rect is inset by half the stroke so the whole stroke stays inside the bitmap,
            // and the radius shrinks by the same amount to stay concentric with the clip.
            float i = ring.getStrokeWidth() / 2; RectF rr = new RectF(i, i, w - i, h - i);
            cv.drawRoundRect(rr, r - i, r - i, ring);
        }

        // frogSpot calls pad() with the same arguments, so the frog and the text agree on the
        // margin.
        float pad = pad(dp, w, h);

        // Without a reading nothing else is drawn: no layout, no frog and no stars.
        if (d == null) { // no reading yet — just the city and the message
            nowBlock(c, cv, new RectF(pad, pad, w - pad, h - pad), dp, p, null, cfg, error, 0);
            return bm;
        }
        // Small widgets get the compact face whatever the layout; frogSpot returns null for them
        // too, so no frog appears.
        if (tiny(dp, w, h)) { compact(c, cv, w, h, dp, p, d, cfg); return bm; }

        // Example: 400x250 is wide because 400 is at least 375; 400x300 is not.
        boolean wide = w >= h * 1.5f;
        // The frog's box, decided before the layout so the layout can make room.
        Spot spot = frogSpot(c, d, cfg, w, h);
        // Only the big frog of the frog plan is handed to the layouts. A small corner frog is
        // painted over the finished layout instead, and into still art only when cfg.frogStay is
        // set and plain is not.
        Spot behind = spot != null && spot.big ? spot : null;

        float gap = pad;
        // The left column ends at 42% of the width but no further than 1.05 times the height.
        // Example: 800x300 gives min(336, 315) = 315.
        float splitX = Math.min(w * 0.42f, h * 1.05f);

        // An unknown layout name gets the now block, the same as "now".
        switch (layout) {
            case "now": default:
                nowBlock(c, cv, new RectF(pad, pad, w - pad, h - pad), dp, p, d, cfg, null,
                        behind != null ? w - pad - Float.MAX_VALUE : 0);
                break;

            case "days": case "hours":
                // header returns the height it used, and the columns start that far below the
                // padding.
                float after = header(cv, new RectF(pad, pad, w - pad, h), dp, p, d, cfg);
                columns(c, cv, new RectF(pad, pad + after, behind != null ? Float.MAX_VALUE : w - pad, h - pad), dp, p, d, layout.equals("hours"), true);
                break;

            case "nowhours": case "nowdays":
            case "graph": case "map": case "air":
                // The split plans put the now block beside a second panel only when wide; narrow
                // map and air get a header line instead, and the other narrow plans show only the
                // now block.
                if (wide) {
                    nowBlock(c, cv, new RectF(pad, pad, splitX, h - pad), dp, p, d, cfg, null,
                            behind != null ? splitX - Float.MAX_VALUE : 0);
                    RectF right = new RectF(splitX + gap * 0.6f, pad, w - pad, h - pad);
                    if (layout.equals("graph")) graph(c, cv, right, dp, p, d);
                    else if (layout.equals("map")) map(cv, right, dp, p, d, true);
                    else if (layout.equals("air")) air(cv, right, dp, p, d, true);
                    else columns(c, cv, right, dp, p, d, layout.equals("nowhours"), false);
                } else if (layout.equals("map") || layout.equals("air")) {
                    // No room beside the reading, so a header line goes above the map or air.
                    float a = header(cv, new RectF(pad, pad, w - pad, h), dp, p, d, cfg);
                    RectF right = new RectF(pad, pad + a, w - pad, h - pad);
                    if (layout.equals("map")) map(cv, right, dp, p, d, false);
                    else air(cv, right, dp, p, d, false);
                } else {
                    nowBlock(c, cv, new RectF(pad, pad, w - pad, h - pad), dp, p, d, cfg, null,
                        behind != null ? w - pad - Float.MAX_VALUE : 0);
                }
                break;

            case "frog":
                frogLayout(cv, w, h, pad, dp, p, d, cfg, behind);
                break;
        }
        // The frog paints over the layout; the stars go last, only onto bare sky.
        if (spot != null && !plain && (spot.big || cfg.frogStay))
            drawFrog(c, cv, spot, d, restPose(d, spot.big), clip);
        // Stars use the same slug-seeded generator as the background, so they land in the same
        // places on every redraw; at most 30 are drawn, since any whose neighbourhood changed
        // since the ground copy is dropped.
        if (starBase != null)
            drawStars(cv, bm, starBase, dp, new Random(cfg.slug.hashCode()), 30,
                    Math.round(p.alpha * 255), 0.25f, 0.55f, false);
        return bm;
    }

    /** Whether stars belong on this widget at all. Light mode has none. */
    private static boolean starry(Pal p, JSONObject d) {
        // No stars without the weather palette or a reading. Beyond that, sun must be below -6 and
        // the kind anything but cloud, rain, storm or snow, so kind "night" with sun -10
        // qualifies.
        if (!p.deco || d == null) return false;
        String kind = kind(d); double sun = d.optDouble("sun", 30);
        return sun < -6 && !kind.equals("cloud") && !kind.equals("rain")
                && !kind.equals("storm") && !kind.equals("snow");
    }

    /**
     * Scatter stars over the upper part of the sky, only where the art still
     * matches the bare ground; `sparkle` gives the larger ones a cross.
     */
    private static void drawStars(Canvas cv, Bitmap bm, Bitmap base, float dp,
                                  Random rng, int n, int alpha, float aMin, float aSpan,
                                  boolean sparkle) {
        // A point whose surroundings are not bare is dropped, not moved, so fewer than n stars may
        // appear; the random draws still happen for every point, which keeps the later stars in
        // place.
        Paint pt = new Paint(Paint.ANTI_ALIAS_FLAG); pt.setColor(0xFFFFFFFF);
        int w = bm.getWidth(), h = bm.getHeight();
        for (int i = 0; i < n; i++) {
            // Stars fall only in the upper 70% of the height.
            float x = rng.nextFloat() * w, y = rng.nextFloat() * h * 0.7f;
            float radius = (0.6f + rng.nextFloat() * (sparkle ? 1.3f : 1.1f)) * dp;
            // Opacity is alpha times a factor from aMin to aMin plus aSpan; render's 0.25 and 0.55
            // give 25% to 80% of the background alpha.
            int a = Math.round(alpha * (aMin + rng.nextFloat() * aSpan));
            if (bare(bm, base, x, y, 7f * dp)) {
                pt.setAlpha(a); cv.drawCircle(x, y, radius, pt);
                // Only sparkling stars with a radius above 1.4 dp get the cross, whose arms reach
                // 2.2 radii each way.
                if (sparkle && radius > 1.4f * dp) {
                    pt.setStrokeWidth(0.6f * dp); float s = radius * 2.2f;
                    cv.drawLine(x - s, y, x + s, y, pt); cv.drawLine(x, y - s, x, y + s, pt);
                }
            }
        }
    }

    /** True when the art around a point still matches the bare ground, i.e.
     *  nothing has been drawn there. */
    private static boolean bare(Bitmap bm, Bitmap base, float x, float y, float tol) {
        // Checks a 5x5 grid of samples spaced tol/2 apart, covering tol on each side of the point;
        // tol 7 dp at dp 2 samples from -14 to +14 px.
        int w = bm.getWidth(), h = bm.getHeight();
        for (int dx = -2; dx <= 2; dx++) for (int dy = -2; dy <= 2; dy++) {
            int px = Math.round(x + dx * tol / 2), py = Math.round(y + dy * tol / 2);
            // A sample off the bitmap counts as not bare, so stars close to the border are
            // dropped.
            if (px < 0 || py < 0 || px >= w || py >= h) return false;
            int a = bm.getPixel(px, py), b = base.getPixel(px, py);
            // A difference above 8 in any one of the four channels marks the spot as drawn-on;
            // smaller differences still count as bare.
            if (Math.abs(Color.red(a) - Color.red(b)) > 8
                    || Math.abs(Color.green(a) - Color.green(b)) > 8
                    || Math.abs(Color.blue(a) - Color.blue(b)) > 8
                    || Math.abs(Color.alpha(a) - Color.alpha(b)) > 8) return false;
        }
        return true;
    }

    /** Just the rounded background, without rain or snow. */
    static Bitmap sky(Context c, JSONObject d, Widgets.Cfg cfg, int w, int h) {
        // Same clip and background as render, with the preview flag set so rain and snow are left
        // out; fx uses it as the bare ground its stars compare against.
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bm);
        float dp = c.getResources().getDisplayMetrics().density;
        float r = corner(dp, w, h);
        Path clip = new Path(); clip.addRoundRect(new RectF(0, 0, w, h), r, r, Path.Direction.CW);
        cv.save(); cv.clipPath(clip); background(cv, w, h, dp, palette(c, d, cfg), d, cfg, true); cv.restore();
        return bm;
    }

    /**
     * The radius is 26 dp, or 16% of the shorter side when that is smaller. Example: 400x200 at dp
     * 2.75 gives min(71.5, 32) = 32.
     */
    static float corner(float dp, int w, int h) { return Math.min(26f * dp, Math.min(w, h) * 0.16f); }

    /**
     * Example: at dp 2, any widget under 200 px on its shorter side counts as tiny.
     */
    static boolean tiny(float dp, int w, int h) { return Math.min(w, h) < 100 * dp; }

    /**
     * At least 12 dp, growing with 8.5% of the shorter side. Example: dp 2 and 400x300 give
     * max(24, 25.5) = 25.5.
     */
    private static float pad(float dp, int w, int h) { return Math.max(12f * dp, Math.min(w, h) * 0.085f); }

    // ----- the small size: just the temperature ----------------------------

    /**
     * The small widget: the city, the number and the weather icon.
     */
    private static void compact(Context c, Canvas cv, int w, int h, float dp, Pal p,
                                JSONObject d, Widgets.Cfg cfg) {
        // Only render calls this, after checking the reading, but now may still be missing; the
        // temperature is then NaN and no icon is drawn.
        JSONObject now = d.optJSONObject("now");
        double t = now != null ? now.optDouble("t") : Double.NaN;
        // A tighter margin than pad(): 6 dp or 10% of the shorter side, whichever is larger.
        float pad = Math.max(6 * dp, Math.min(w, h) * 0.10f);
        float innerW = w - pad * 2;

        // The city first.
        Paint city = text(p, bodyBold, Math.max(9f * dp, Math.min(13f * dp, h * 0.15f)), p.ink);
        // The baseline sits one ascent below the padding, so the tops of the letters meet the
        // padding line.
        float cityY = pad - city.ascent();
        drawFit(cv, d.optString("obec", cfg.obec), pad, cityY, innerW, city);

        // Then the number takes the rest of the height.
        float top = pad + city.getTextSize() * 1.25f, bottom = h - pad, room = bottom - top;
        // Three shapes: wide puts the icon right of the number, tall stacks it above, and the
        // squarish middle puts it at the top right while the number sits at the bottom.
        boolean wide = w >= h * 1.6f;  // icon beside the number
        boolean tall = h >= w * 1.6f;  // icon above the number
        // The number starts at 95% of the free height and is shrunk below until it fits.
        Paint big = text(p, display, room * 0.95f, p.colorTemps ? Widgets.tColor(t) : p.ink);
        // One decimal for values under 10 in magnitude and none otherwise, so 7.3 and -4.2 keep a
        // decimal while 12.6 does not.
        String tempStr = Widgets.fmt(t, Math.abs(t) < 10 ? 1 : 0) + "°";

        // Icon size: wide takes 90% of the free height; tall up to 80% of the inner width or 45%
        // of the height; squarish up to 42% of the inner width or half the height.
        float icon = wide ? room * 0.9f
                : Math.min((tall ? innerW * 0.8f : innerW * 0.42f), room * (tall ? 0.45f : 0.5f));
        float tw = wide ? innerW - icon - 4 * dp : innerW;
        // Shrink the number until it fits beside the icon.
        while (big.measureText(tempStr) > tw && big.getTextSize() > 8 * dp)
            big.setTextSize(big.getTextSize() * 0.94f);
        if (!wide && !tall) {
            // In the squarish case the number is capped at the free height minus 55% of the icon,
            // never below 8 dp, so it shares the height with the top-right icon.
            if (big.getTextSize() > room - icon * 0.55f) big.setTextSize(Math.max(8 * dp, room - icon * 0.55f));
        }
        // Tall: the number must fit within 90% of the height left under the icon.
        if (tall) big.setTextSize(Math.min(big.getTextSize(), (room - icon) * 0.9f));
        // Shifted left by 3% of the text size, the same nudge nowBlock gives its number.
        cv.drawText(tempStr, pad - big.getTextSize() * 0.03f, bottom, big);

        if (now != null) {
            String kind = now.optString("kind");
            float ix = tall ? (w - icon) / 2 : w - pad - icon;
            float iy = top;
            if (wide) iy += (room - icon) / 2;
            else if (tall) iy += (room - icon - big.getTextSize() * 0.8f) / 2;
            drawIcon(c, cv, kind, ix, iy, icon);
        }
        // …and how it feels, where the room allows.
        if (wide && cfg.feels && now != null && !now.isNull("feels")
                && Math.abs(now.optDouble("feels") - t) >= 1 && w >= h * 2.6f) {
            // The feels-like line appears only on very wide widgets, at least 2.6 times as wide as
            // tall, when enabled and at least 1 degree from the temperature; it ends 6 dp left of
            // the icon.
            Paint feels = text(p, body, Math.max(9f * dp, city.getTextSize() * 0.9f), p.muted);
            feels.setTextAlign(Paint.Align.RIGHT);
            cv.drawText("pocitovo " + Widgets.fmt(now.optDouble("feels"), 0) + "°",
                    w - pad - icon - 6 * dp, bottom, feels);
        }
    }

    // -------------------------------------------------------------- background

    private static void background(Canvas cv, int w, int h, float dp, Pal p, JSONObject d,
                                   Widgets.Cfg cfg, boolean preview) {
        // A fully transparent palette gets no background at all, not even the sheen.
        if (p.alpha <= 0f) return;
        // Every colour here is scaled to the palette's opacity; alpha 0.85 gives a255 = 217.
        int a255 = Math.round(p.alpha * 255);
        Paint grad = new Paint(Paint.ANTI_ALIAS_FLAG);
        Shader.TileMode tm = Shader.TileMode.CLAMP;
        // The gradient runs diagonally from the top-left corner to a point 35% across at the
        // bottom, clamped beyond that.
        grad.setShader(new LinearGradient(0, 0, w * 0.35f, h, withAlpha(p.top, a255), withAlpha(p.bottom, a255), tm));
        cv.drawRect(0, 0, w, h, grad);
        // Non-weather themes stop after a white sheen that fades out over the upper half.
        if (!p.deco) { // a light sheen over the upper half
            Paint sheen = new Paint(Paint.ANTI_ALIAS_FLAG);
            sheen.setShader(new LinearGradient(0, 0, 0, h * 0.5f, withAlpha(0xFFFFFFFF, Math.round(a255 * 0.10f)), 0x00000000, tm));
            cv.drawRect(0, 0, w, h * 0.5f, sheen);
            return;
        }

        String kind = kind(d);
        double sun = d != null ? d.optDouble("sun", 30) : 30;
        // Seeded by the widget slug, so the rain and snow pattern of one widget is the same on
        // every redraw.
        Random rng = new Random(cfg.slug.hashCode()); // calm across redraws

        // Warm touch under the sun.
        if ((kind.equals("sun") || kind.equals("partly")) && sun > -2) {
            // The glow sits near the top-right corner and needs kind sun or partly with sun above
            // -2; fxKinds picks its animated glow under the same test.
            Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
            glow.setShader(new RadialGradient(w * 0.86f, h * 0.08f, Math.max(w, h) * 0.75f,
                    withAlpha(0xFFFFE7A6, Math.round(a255 * 0.55f)), 0x00000000, tm));
            cv.drawRect(0, 0, w, h, glow);
        }
        // Cloud mass — three soft stretched discs, where the sky has anything in it.
        if (!kind.equals("sun") && !kind.equals("night")) {
            // Each row is the centre x and y as fractions of the size and the radius as a fraction
            // of the height; the second centre lies below the bottom edge and the third on the
            // right edge, so only parts of those discs show.
            float[][] lumps = { {0.80f, 0.98f, 0.75f}, {0.30f, 1.08f, 0.65f}, {1.00f, 0.35f, 0.55f} };
            for (float[] l : lumps) {
                Paint cloud = new Paint(Paint.ANTI_ALIAS_FLAG);
                cloud.setShader(new RadialGradient(w * l[0], h * l[1], h * l[2],
                        withAlpha(0xFFFFFFFF, Math.round(a255 * 0.13f)), 0x00000000, tm));
                // Scaling x by 1.8 about the disc's centre stretches it into an ellipse without
                // moving it.
                cv.save(); cv.scale(1.8f, 1f, l[0] * w, h * l[1]);
                cv.drawCircle(l[0] * w, l[1] * h, h * l[2], cloud); cv.restore();
            }
        }
        // The preview variant, used by the plain render and by sky(), stops before the falling
        // weather, which fx animates as separate layers.
        if (preview) return;
        if (kind.equals("rain") || kind.equals("storm")) {
            Paint rain = new Paint(Paint.ANTI_ALIAS_FLAG); rain.setColor(0xFFCFE6FF);
            rain.setStrokeWidth(1.4f * dp); rain.setStrokeCap(Paint.Cap.ROUND);
            for (int i = 0; i < 34; i++) {
                rain.setAlpha(Math.round(a255 * (0.12f + rng.nextFloat() * 0.16f)));
                // x reaches 10% past the right edge because the streaks slant left by 0.35 of
                // their length.
                float x = rng.nextFloat() * w * 1.1f, y = rng.nextFloat() * h;
                float len = (8 + rng.nextFloat() * 10) * dp;
                cv.drawLine(x, y, x - len * 0.35f, y + len, rain);
            }
        }
        if (kind.equals("snow")) {
            Paint snow = new Paint(Paint.ANTI_ALIAS_FLAG); snow.setColor(0xFFFFFFFF);
            for (int i = 0; i < 30; i++) {
                snow.setAlpha(Math.round(a255 * (0.35f + rng.nextFloat() * 0.45f)));
                cv.drawCircle(rng.nextFloat() * w, rng.nextFloat() * h, (1f + rng.nextFloat() * 1.8f) * dp, snow);
            }
        }
    }

    // -------------------------------------------------------------- now block

    private static void nowBlock(Context c, Canvas cv, RectF r, float dp, Pal p, JSONObject d,
                                 Widgets.Cfg cfg, String error, float frogWidth) {
        // frogWidth is taken off the width given to the bottom two lines; 0 leaves them the full
        // width.
        float h = r.height(), w = r.width();
        Paint city = text(p, bodyBold, Math.max(11f * dp, Math.min(16f * dp, h * 0.095f)), p.ink);
        String obec = d != null ? d.optString("obec", cfg.obec) : cfg.obec;
        // With a reading the city gets 62% of the width so the icon has the right side; without
        // one, the full width.
        float nameW = w * (d != null ? 0.62f : 1f);
        float size = city.getTextSize();
        // Shrinks in 5% steps but not below 75% of the start size; drawFit then truncates whatever
        // still overflows.
        while (city.measureText(obec) > nameW && city.getTextSize() > size * 0.75f)
            city.setTextSize(city.getTextSize() * 0.95f);
        drawFit(cv, obec, r.left, r.top - city.ascent(), nameW, city);

        // Outside Slovakia or an old location: say so under the city.
        String[] note = hint(d);
        if (note != null) {
            Paint hint = text(p, body, Math.max(9.5f * dp, city.getTextSize() * 0.74f), p.muted);
            // The notice baseline sits 1.35 notice heights below the city baseline.
            float hy = r.top - city.ascent() + hint.getTextSize() * 1.35f;
            // The shortest wording is the fallback; the loop takes the first of the two longer
            // wordings that fits.
            String line = note[2];
            for (String candidate : new String[]{note[0], note[1]})
                if (hint.measureText(candidate) <= nameW) { line = candidate; break; }
            drawFit(cv, line, r.left, hy, nameW, hint);
        }
        city.setTextSize(size);

        if (d == null) { // no data: show the message, if any
            Paint msg = text(p, body, Math.max(11f * dp, h * 0.085f), p.muted);
            // With no error message the empty string draws nothing.
            cv.drawText(error != null ? error : "", r.left, r.bottom, msg);
            return;
        }
        JSONObject now = d.optJSONObject("now"); JSONObject today = d.optJSONObject("today");
        double t = now != null ? now.optDouble("t") : Double.NaN;

        // The sign — sized to the room the block has.
        float icon = Math.min(w * 0.42f, h * 0.40f);
        // The icon is 42% of the width or 40% of the height, whichever is smaller, pushed 5% of
        // its size past the right edge and 6% above the block's top.
        drawIcon(c, cv, now != null ? now.optString("kind") : "cloud", r.right - icon * 0.95f, r.top - icon * 0.06f, icon);

        // The number: large where the widget is large.
        float tempSize = h * (cfg.big ? 0.50f : 0.40f);
        // The number starts at half the height with cfg.big, otherwise 40%, and its baseline sits
        // at 70% or 64% of the height.
        Paint ink = text(p, display, tempSize, p.colorTemps ? Widgets.tColor(t) : p.ink);
        String tempStr = Widgets.fmt(t, 1) + "°";
        // Shrink to the room the column actually has.
        while (ink.measureText(tempStr) > (cfg.big ? 1.0f : 0.98f) * w && ink.getTextSize() > 10 * dp)
            ink.setTextSize(ink.getTextSize() * 0.94f);
        float tempBase = r.top + h * (cfg.big ? 0.70f : 0.64f);
        cv.drawText(tempStr, r.left - ink.getTextSize() * 0.03f, tempBase, ink);

        // "Pocitovo" in bold ink, above the muted line.
        Paint sub = text(p, body, Math.max(10.5f * dp, Math.min(14f * dp, h * 0.085f)), p.muted);
        String feels = "";
        if (cfg.feels && now != null && !now.isNull("feels"))
            feels = "Pocitovo " + Widgets.fmt(now.optDouble("feels"), 0) + "°";
        // The hourly low and high win over today's min and max whenever at least 12 hours are
        // present.
        double[] range = range(d);
        String line2 = (now != null ? now.optString("text") : "")
                + (range != null ? "  ·  " + Widgets.fmt(range[0], 0) + " až " + Widgets.fmt(range[1], 0) + "°"
                               : today != null ? "  ·  " + Widgets.fmt(today.optDouble("min"), 0) + " až " + Widgets.fmt(today.optDouble("max"), 0) + "°" : "");
        // The feels-like line sits 1.35 text heights above the bottom line.
        float feelsY = r.bottom - sub.getTextSize() * 1.35f;
        if (!feels.isEmpty())
            drawFit(cv, feels, r.left, feelsY,
                    w - frogWidth, text(p, bodyBold, sub.getTextSize(), p.ink));
        // The longest line that fits: with the update time first, then without.
        String nowText = now != null ? now.optString("text") : "";
        // With cfg.time off the stamp is empty, so the first two candidates are the same as the
        // last two.
        String stamp = cfg.time ? "  ·  " + updated(d) : "";
        // Candidates are tried longest first; when none fits, nowText is drawn and drawFit
        // truncates it.
        String sub2 = nowText;
        for (String candidate : new String[]{ line2 + stamp, nowText + stamp, line2, nowText })
            if (sub.measureText(candidate) <= w - frogWidth) { sub2 = candidate; break; }
        drawFit(cv, sub2, r.left, r.bottom, w - frogWidth, sub);
    }

    // ----------------------------------------------------- the outside of SK

    /** The location notice to show, longest wording first, or null. */
    static String[] hint(JSONObject d) {
        // Being outside takes precedence over an old location.
        if (d == null) return null;
        if (d.optBoolean("outside")) return OUT;
        if (d.optBoolean("locOld")) return OLD;
        return null;
    }

    /**
     * Each notice lists its wordings from longest to shortest, and callers draw the first that
     * fits.
     */
    static final String[] OUT = { "Ste mimo Slovenska", "Mimo Slovenska", "Mimo SK" };
    static final String OLD_LONG = "Ťuknutím obnovíte polohu", OLD_SHORT = "Ťuknite pre polohu", OLD_TINY = "Obnoviť polohu";
    static final String[] OLD = { OLD_LONG, OLD_SHORT, OLD_TINY };

    /** Single-line header for the wide plans. */
    private static float header(Canvas cv, RectF r, float dp, Pal p, JSONObject d, Widgets.Cfg cfg) {
        // The city size follows 4.5% of the width, kept between 12 and 16 dp.
        Paint city = text(p, bodyBold, Math.max(12f * dp, Math.min(16f * dp, r.width() * 0.045f)), p.ink);
        JSONObject now = d.optJSONObject("now");
        String obec = d.optString("obec", cfg.obec);
        float base = r.top - city.ascent();
        // The city gets at most 55% of the width; nameW still measures the untruncated name, hence
        // the min() when the room is worked out.
        drawFit(cv, obec, r.left, base, r.width() * 0.55f, city);
        float nameW = city.measureText(obec);
        if (now != null) {
            Paint ink = text(p, display, city.getTextSize() * 1.7f, p.colorTemps ? Widgets.tColor(now.optDouble("t")) : p.ink);
            String s = Widgets.fmt(now.optDouble("t"), 1) + "°";
            float sw = ink.measureText(s);
            // The temperature is right-aligned, its baseline 35% of the city size below the city
            // baseline.
            cv.drawText(s, r.right - sw, base + city.getTextSize() * 0.35f, ink);
            // The wording gets whatever room is left between the city and the number.
            Paint sub = text(p, body, city.getTextSize() * 0.9f, p.muted);
            String wording = now.optString("text")
                    + (cfg.feels && !now.isNull("feels")
                       ? " · pocitovo " + Widgets.fmt(now.optDouble("feels"), 0) + "°" : "");
            // room is the gap from the name's end plus 10 dp to the number's start minus 8 dp.
            // Example: a 400 px header at dp 2 with a 120 px name and an 80 px number leaves 400 -
            // 80 - 16 - (120 + 20) = 164 px.
            float room = r.right - sw - 8 * dp - (r.left + Math.min(nameW, r.width() * 0.55f) + 10 * dp);
            for (String candidate : hint(d) != null ? hint(d) : new String[]{ wording, now.optString("text") })
                if (sub.measureText(candidate) <= room) {
                    // A location notice replaces the wording; the first candidate that fits is
                    // right-aligned against the number, and when none fits nothing is drawn there.
                    cv.drawText(candidate, r.right - sw - 8 * dp - sub.measureText(candidate), base, sub); break;
                }
        }
        // The used height is 2.2 city-text sizes; render starts the next block that far down.
        return city.getTextSize() * 2.2f;
    }

    // ------------------------------------------------------------ day / hours

    private static void columns(Context c, Canvas cv, RectF r, float dp, Pal p, JSONObject d,
                                boolean hours, boolean strip) {
        JSONArray src = d.optJSONArray(hours ? "hours" : "days");
        if (src == null || src.length() == 0) return;
        // One column per 46 dp of width, capped at 6 for hours and 5 for days and at least 1.
        // Example: 300 px at dp 2 gives (int) 3.26 = 3.
        int want = Math.max(1, Math.min(hours ? 6 : 5, (int) (r.width() / (46f * dp))));
        // With fewer entries than columns the count drops and each cell widens to fill the width.
        int n = Math.min(want, src.length());
        float cellW = r.width() / n, h = r.height();
        Paint when = text(p, bodyBold, Math.max(10f * dp, Math.min(13.5f * dp, h * 0.12f)), p.muted);
        Paint temp = text(p, displayMid, Math.max(14f * dp, Math.min(26f * dp, h * 0.20f)), p.ink);
        Paint detail = text(p, body, Math.max(10f * dp, Math.min(13f * dp, h * 0.115f)), p.muted);
        when.setTextAlign(Paint.Align.CENTER); temp.setTextAlign(Paint.Align.CENTER); detail.setTextAlign(Paint.Align.CENTER);

        // The icon is 70% of a cell's width or 30% of the height, whichever is smaller.
        float iconSize = Math.min(cellW * 0.7f, h * 0.30f);
        // Shrink everything if the rows do not fit, then spread the spare height
        // between them.
        float contentH = when.getTextSize() * 1.15f + iconSize + temp.getTextSize() * 1.1f + detail.getTextSize() * 1.4f + 6 * dp;
        // When the stack is taller than the block, every size scales by h/contentH; the 6 dp
        // margin is left out of the total recomputed below.
        if (contentH > h) {
            float fit = h / contentH;
            when.setTextSize(when.getTextSize() * fit); temp.setTextSize(temp.getTextSize() * fit);
            detail.setTextSize(detail.getTextSize() * fit); iconSize *= fit;
        }
        // A quarter of the spare height is the unit gap, never negative.
        float inner = Math.max(0, (h - (when.getTextSize() * 1.15f + iconSize + temp.getTextSize() * 1.1f + detail.getTextSize() * 1.4f)) / 4f);

        for (int i = 0; i < n; i++) {
            // A missing entry leaves its cell empty but keeps the spacing of the rest.
            JSONObject day = src.optJSONObject(i); if (day == null) continue;
            float cx = r.left + (i + 0.5f) * cellW;
            float y = r.top + when.getTextSize();
            cv.drawText(day.optString(hours ? "time" : "name"), cx, y, when);
            y += when.getTextSize() * 0.15f + inner;
            drawIcon(c, cv, day.optString("kind"), cx - iconSize / 2, y, iconSize);
            y += iconSize + inner;
            // Hours show the hourly temperature and days their maximum; the detail line carries
            // precipitation for hours and the minimum plus precipitation for days.
            double v = day.optDouble(hours ? "t" : "max");
            if (p.colorTemps) temp.setColor(Widgets.tColor(v));
            y += temp.getTextSize() * 0.95f;
            cv.drawText(Widgets.fmt(v, 0) + "°", cx, y, temp);
            y += inner * 0.5f + detail.getTextSize() * 1.25f;
            String sub = hours ? (day.optDouble("precip", 0) >= 0.1 ? Widgets.fmt(day.optDouble("precip"), 1) + " mm" : "")
                    : (Widgets.fmt(day.optDouble("min"), 0) + "°"
                       + (day.optDouble("precip", 0) >= 0.5 ? "  " + Widgets.fmt(day.optDouble("precip"), day.optDouble("precip") < 10 ? 1 : 0) : ""));
            // Wet means at least 0.1 mm for hours and 0.5 for days, the same thresholds that
            // decide whether the amount is shown.
            double rain = day.optDouble("precip", 0); boolean wet = rain >= (hours ? 0.1 : 0.5);
            // Wet details switch to a blue tone, the lighter one on every theme except light.
            detail.setColor(wet ? (p.colorTemps ? 0xFF9CC8F0 : 0xFF2E6DB8) : p.muted);
            // Never past the bottom of the block.
            cv.drawText(sub, cx, Math.min(r.bottom, y), detail);
        }
    }

    // ----------------------------------------------------------- the graph

    /** The hourly temperatures as one line with a fading fill under it. */
    private static void graph(Context c, Canvas cv, RectF r, float dp, Pal p, JSONObject d) {
        JSONArray src = d.optJSONArray("hours");
        // At least three hours are needed; with fewer nothing is drawn.
        if (src == null || src.length() < 3) return;
        int n = src.length();
        // lo and hi skip missing values.
        double lo = 1e9, hi = -1e9;
        double[] temps = new double[n];
        for (int i = 0; i < n; i++) {
            temps[i] = src.optJSONObject(i).optDouble("t");
            if (!Double.isNaN(temps[i])) { lo = Math.min(lo, temps[i]); hi = Math.max(hi, temps[i]); }
        }
        // An hour without a value takes the one before it, or at the start the one after it, so the
        // line has no NaN point.
        for (int i = 1; i < n; i++) if (Double.isNaN(temps[i])) temps[i] = temps[i - 1];
        // The backward pass only has the leading gap left to fill, since the forward pass has
        // filled everything after the first value.
        for (int i = n - 2; i >= 0; i--) if (Double.isNaN(temps[i])) temps[i] = temps[i + 1];
        // Spans under 4 degrees widen to 4 around their middle so small wiggles are not stretched
        // over the full height. Example: 10..11 becomes 8.5..12.5.
        if (hi - lo < 4) { double m = (hi + lo) / 2; lo = m - 2; hi = m + 2; }

        Paint axis = text(p, body, Math.max(9.5f * dp, Math.min(12f * dp, r.height() * 0.10f)), p.muted);
        Paint mark = text(p, bodyBold, axis.getTextSize() * 1.05f, p.ink); mark.setTextAlign(Paint.Align.CENTER);
        float iconSize = Math.min(22f * dp, r.height() * 0.18f);
        // The plot sits between the icon row plus the high label on top and the hour labels plus
        // the low label below.
        float top = r.top + iconSize + mark.getTextSize() * 1.5f, bottom = r.bottom - axis.getTextSize() * 1.5f - mark.getTextSize() * 1.45f;
        float left = r.left + 4 * dp, right = r.right - 4 * dp;

        float[] xs = new float[n], ys = new float[n];
        for (int i = 0; i < n; i++) {
            // Points are spread evenly; 24 hours over 300 px put them 300/23 px apart.
            xs[i] = left + (right - left) * i / (n - 1f);
            // lo maps to the bottom of the plot and hi to the top.
            ys[i] = (float) (bottom - (temps[i] - lo) / (hi - lo) * (bottom - top));
        }
        Path line = new Path(); line.moveTo(xs[0], ys[0]);
        for (int i = 1; i < n; i++) {
            // Both control points sit at the mid x, so the curve is flat at every data point and
            // stays between the two values on each segment, with no overshoot.
            float mx = (xs[i - 1] + xs[i]) / 2;
            line.cubicTo(mx, ys[i - 1], mx, ys[i], xs[i], ys[i]);
        }
        // The line and the fill follow the temperature colours.
        int[] stops = new int[n]; float[] pos = new float[n];
        // One colour stop per hour, spaced evenly along x to match the points.
        for (int i = 0; i < n; i++) { stops[i] = p.colorTemps ? Widgets.tColor(temps[i]) : p.ink; pos[i] = i / (float) (n - 1); }
        float fillBottom = r.bottom - axis.getTextSize() * 1.5f;
        // The fill closes the line down to fillBottom, just above the hour labels.
        Path fill = new Path(line); fill.lineTo(right, fillBottom); fill.lineTo(left, fillBottom); fill.close();
        Paint under = new Paint(Paint.ANTI_ALIAS_FLAG);
        int tint = p.colorTemps ? Widgets.tColor((lo + hi) / 2) : p.ink;
        // The fill fades from alpha 90 at the plot top to transparent at fillBottom.
        under.setShader(new LinearGradient(0, top, 0, fillBottom,
                withAlpha(tint, 90), withAlpha(tint, 0), Shader.TileMode.CLAMP));
        cv.drawPath(fill, under);
        Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        ink.setStyle(Paint.Style.STROKE); ink.setStrokeWidth(2.6f * dp);
        ink.setStrokeCap(Paint.Cap.ROUND); ink.setStrokeJoin(Paint.Join.ROUND);
        ink.setShader(new LinearGradient(left, 0, right, 0, stops, pos, Shader.TileMode.CLAMP));
        if (p.shadow) ink.setShadowLayer(3 * dp, 0, 1 * dp, 0x55000000);
        cv.drawPath(line, ink);

        int hiIdx = 0, loIdx = 0;
        // Ties keep the earliest hour, since only strictly larger or smaller values move an index.
        for (int i = 1; i < n; i++) { if (temps[i] > temps[hiIdx]) hiIdx = i; if (temps[i] < temps[loIdx]) loIdx = i; }
        Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG); dot.setColor(p.ink);
        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG); ring.setStyle(Paint.Style.STROKE); ring.setStrokeWidth(1.5f * dp);
        float labelW = mark.getTextSize();
        for (int idx : new int[]{ hiIdx, loIdx }) {
            ring.setColor(p.colorTemps ? Widgets.tColor(temps[idx]) : p.ink);
            cv.drawCircle(xs[idx], ys[idx], 3.2f * dp, dot); cv.drawCircle(xs[idx], ys[idx], 5.4f * dp, ring);
            // The high label goes above its dot and the low label below; both are clamped in x so
            // the centred text stays within the plot.
            float ly = idx == hiIdx ? ys[idx] - 9 * dp : ys[idx] + mark.getTextSize() + 8 * dp;
            cv.drawText(Widgets.fmt(temps[idx], 0) + "°", Math.max(left + labelW, Math.min(right - labelW, xs[idx])), ly, mark);
        }
        // Hour labels, spaced so that no two overlap.
        Paint hours = text(p, body, axis.getTextSize(), p.muted); hours.setTextAlign(Paint.Align.CENTER);
        Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG); grid.setColor(withAlpha(p.ink, 40)); grid.setStrokeWidth(1f);
        // keep is half a clock label plus 2 dp, the clearance each label needs on either side.
        float keep = hours.measureText("00:00") / 2 + 2 * dp;
        // A label every 144/n hours, rounded and never closer than every 3rd: 24 hours label every
        // 6th, 48 every 3rd. Series of 20 or more start at index 2.
        int every = Math.max(3, Math.round(144f / n)); float lastRight = -1e9f;
        for (int i = n >= 20 ? 2 : 0; i < n; i += every) {
            JSONObject hr = src.optJSONObject(i);
            float tx = Math.max(left + keep, Math.min(right - keep, xs[i]));
            // A label that would overlap the previous one is skipped and does not move lastRight.
            if (tx - keep < lastRight) continue; lastRight = tx + keep;
            cv.drawLine(xs[i], fillBottom + 2 * dp, xs[i], fillBottom + 5 * dp, grid);
            cv.drawText(hr.optString("time"), tx, r.bottom, hours);
            // The hour's weather icon goes at the top of the panel, centred over its point and
            // clamped inside.
            drawIcon(c, cv, hr.optString("kind"), Math.max(r.left, Math.min(r.right - iconSize, xs[i] - iconSize / 2)), r.top, iconSize);
        }
    }

    // -------------------------------------------------------------- the map

    /** The map's bounds, in degrees, and its size in equal-distance units. */
    private static final double LON0 = 16.75, LAT0 = 47.65, LON1 = 22.65, LAT1 = 49.72;
    /**
     * KX multiplies longitude differences so that, with plain latitude differences, they share one
     * unit; MW and MH are the map's width and height in that unit.
     */
    private static final double KX = Math.cos(0.8499753457212385);
    private static final double MW = KX * (LON1 - LON0);
    private static final double MH = (LAT1 - LAT0);

    /** The station temperatures interpolated over the map, cached per reading. */
    private static Bitmap field(JSONObject d) {
        // The key is the measurement stamp followed by the station count, so a reading with the
        // same stamp and count reuses the old image.
        String key = d.optString("measured") + d.optJSONArray("st").length();
        if (key.equals(fieldKey) && fieldBm != null) return fieldBm;
        // Inverse-distance weighting of the stations over a coarse grid.
        final int W = 120; final int H = (int) Math.round(W * MH / MW);
        // The grid is 120 cells wide and as tall as the map's proportions need; each cell is
        // sampled at its centre.
        float[] grid = new float[W * H];
        JSONArray st = d.optJSONArray("st");
        for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) {
            // Rows run from the north edge at y 0 southward, the same direction map() uses for
            // latitude.
            double lon = LON0 + (x + 0.5) / W * (LON1 - LON0), lat = LAT1 - (y + 0.5) / H * MH;
            double sum = 0, wsum = 0;
            for (int i = 0; i < st.length(); i++) {
                // Each station is an array of longitude, latitude and temperature.
                JSONArray s = st.optJSONArray(i);
                double dx = (lon - s.optDouble(0)) * KX;
                double dy = lat - s.optDouble(1);
                // Weight falls with the cube of the distance.
                double dist2 = dx * dx + dy * dy + 1e-4;
                double wdist = 1d / (dist2 * Math.sqrt(dist2));
                wsum += wdist; sum += wdist * s.optDouble(2);
            }
            // Each cell is a weighted mean with positive weights, so it lies between the coldest
            // and the warmest station.
            grid[y * W + x] = (float) (sum / wsum);
        }
        // Two passes of a 3x3 box blur smooth the seams between station regions.
        grid = blur(blur(grid, W, H, 1), W, H, 1);
        int[] px = new int[W * H];
        // Widgets.mapColor turns each smoothed temperature into a pixel colour.
        for (int i = 0; i < W * H; i++) px[i] = Widgets.mapColor(grid[i]);
        fieldBm = Bitmap.createBitmap(px, W, H, Bitmap.Config.ARGB_8888);
        fieldKey = key; return fieldBm;
    }

    /** Separable box blur. */
    private static float[] blur(float[] g, int w, int h, int r) {
        // The horizontal pass writes tmp and the vertical pass reads it into out; the input array
        // is not changed.
        float[] tmp = new float[g.length], out = new float[g.length];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            float s = 0; int n = 0;
            // Samples past the edge are skipped and n counts only real ones, so edge cells average
            // fewer values rather than mixing in zeros.
            for (int k = -r; k <= r; k++) { int xx = x + k; if (xx >= 0 && xx < w) { s += g[y * w + xx]; n++; } }
            tmp[y * w + x] = s / n;
        }
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            float s = 0; int n = 0;
            for (int k = -r; k <= r; k++) { int yy = y + k; if (yy >= 0 && yy < h) { s += tmp[yy * w + x]; n++; } }
            out[y * w + x] = s / n;
        }
        return out;
    }

    private static void map(Canvas cv, RectF r, float dp, Pal p, JSONObject d, boolean withTitle) {
        JSONObject m = d.optJSONObject("map");
        Paint title = text(p, bodyBold, Math.max(9.5f * dp, Math.min(12f * dp, r.height() * 0.10f)), p.muted);
        title.setLetterSpacing(0.08f);
        float top = r.top;
        // The title takes 1.6 title heights before the map starts.
        if (withTitle) { cv.drawText("SLOVENSKO TERAZ", r.left, r.top - title.ascent(), title); top += title.getTextSize() * 1.6f; }
        // Fewer than five stations or no outline shows the loading line instead of a map.
        if (m == null || m.optJSONArray("st") == null || m.optJSONArray("st").length() < 5 || m.optJSONArray("sk") == null) {
            cv.drawText("Mapa sa načítava…", r.left, top - title.ascent(), title);
            return;
        }

        float w = r.width(), h = r.bottom - top;
        // One scale for both axes keeps the shape's proportions, and the map is centred in the
        // leftover space.
        float scale = (float) Math.min(w / MW, h / MH);
        float mw = (float) (MW * scale), mh = (float) (MH * scale);
        float ox = r.left + (w - mw) / 2, oy = top + (h - mh) / 2;
        JSONArray sk = m.optJSONArray("sk");
        Path shape = new Path();
        for (int i = 0; i < sk.length(); i++) {
            JSONArray v = sk.optJSONArray(i);
            float x = ox + (float) ((v.optDouble(0) - LON0) * KX * scale);
            // Screen y grows southward from LAT1, as field() fills its rows, so the stretched
            // image and the outline line up.
            float y = oy + (float) ((LAT1 - v.optDouble(1)) * scale);
            if (i == 0) shape.moveTo(x, y); else shape.lineTo(x, y);
        }
        shape.close();

        // The field image is stretched over the whole map box but shows only inside the outline.
        cv.save(); cv.clipPath(shape);
        Paint field = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // Alpha 235 lets a little of the background show through the field.
        field.setAlpha(235);
        cv.drawBitmap(field(m), null, new RectF(ox, oy, ox + mw, oy + mh), field);
        cv.restore();

        // The crisp land edge over the coloured field.
        Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG); edge.setStyle(Paint.Style.STROKE);
        edge.setStrokeWidth(Math.max(1.2f * dp, mw * 0.006f));
        edge.setColor(p.shadow ? 0xB3FFFFFF : 0x8C0F2229);
        if (p.shadow) edge.setShadowLayer(2 * dp, 0, 0.5f * dp, 0x55000000);
        cv.drawPath(shape, edge);

        // The reading's own location.
        double slat = d.optDouble("lat"), slon = d.optDouble("lon");
        // The marker is drawn only when lat is present.
        if (!Double.isNaN(slat)) {
            float sx = ox + (float) ((slon - LON0) * KX * scale);
            float sy = oy + (float) ((LAT1 - slat) * scale);
            Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG); halo.setStyle(Paint.Style.STROKE);
            halo.setStrokeWidth(2 * dp); halo.setColor(0xFFFFFFFF);
            Paint core = new Paint(Paint.ANTI_ALIAS_FLAG); core.setColor(0xFF0B171D);
            cv.drawCircle(sx, sy, 4.5f * dp, core); cv.drawCircle(sx, sy, 4.5f * dp, halo);
        }

        // The towns: dark dots, temperatures in boxes that never overlap.
        JSONArray towns = m.optJSONArray("towns");
        if (towns != null) {
            // Label size follows 4.5% of the map width, kept between 9.5 and 14 dp.
            float tsize = Math.max(9.5f * dp, Math.min(14f * dp, mw * 0.045f));
            Paint lbl = text(p, display, tsize, 0xFFF4F8FA);
            // Town labels never get a text shadow, whatever the theme.
            lbl.setTextAlign(Paint.Align.CENTER); lbl.clearShadowLayer();
            Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG); bg.setColor(0xE00B171D);
            Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG); frame.setStyle(Paint.Style.STROKE);
            frame.setStrokeWidth(Math.max(1f, tsize * 0.1f));
            Paint pin = new Paint(Paint.ANTI_ALIAS_FLAG); pin.setColor(0xFF0B171D);
            // Boxes placed so far; towns earlier in the array win any overlap.
            List<RectF> taken = new ArrayList<>();
            for (int i = 0; i < towns.length(); i++) {
                JSONObject t = towns.optJSONObject(i);
                if (t == null || t.isNull("t")) continue;
                float x = ox + (float) ((t.optDouble("lon") - LON0) * KX * scale);
                float y = oy + (float) ((LAT1 - t.optDouble("lat")) * scale);
                String s = Widgets.fmt(t.optDouble("t"), 0) + "°";
                float bw = lbl.measureText(s) + 0.8f * tsize, bh = tsize * 1.3f;
                // The box first sits above the pin with a gap of 0.35 label sizes; if that
                // overlaps it flips below the pin, and a town overlapping both ways is left out
                // entirely, pin included.
                RectF box = new RectF(x - bw / 2, y - bh - 0.35f * tsize, x + bw / 2, y - 0.35f * tsize);
                if (hits(box, taken)) box.offset(0, bh + 0.7f * tsize);
                if (hits(box, taken)) continue;
                taken.add(box);
                cv.drawCircle(x, y, 0.22f * tsize, pin);
                frame.setColor(Widgets.mapColor(t.optDouble("t")));
                cv.drawRoundRect(box, bh / 2, bh / 2, bg);
                cv.drawRoundRect(box, bh / 2, bh / 2, frame);
                // The 0.36 offset drops the baseline so the digits sit near the box's vertical
                // centre.
                cv.drawText(s, box.centerX(), box.centerY() + tsize * 0.36f, lbl);
            }
        }
    }

    private static boolean hits(RectF a, List<RectF> taken) {
        // RectF.intersects counts only overlap with positive area, so boxes that merely touch can
        // both stay.
        for (RectF b : taken) if (RectF.intersects(a, b)) return true;
        return false;
    }

    // --------------------------------------------------------------- the air

    /**
     * The air quality: the band as a labelled pill, the band ladder, what decides
     * the band, and the pollen.
     */
    private static void air(Canvas cv, RectF r, float dp, Pal p, JSONObject d, boolean withTitle) {
        JSONObject a = d.optJSONObject("air");
        float h = r.height();
        Paint title = text(p, bodyBold, Math.max(9.5f * dp, Math.min(12f * dp, h * 0.10f)), p.muted);
        title.setLetterSpacing(0.08f);
        float top = r.top - title.ascent();
        // The title is always drawn here; withTitle only decides whether the band explanation must
        // fit the width unshortened.
        cv.drawText("OVZDUŠIE", r.left, top, title);
        if (a == null) {
            Paint m = text(p, body, title.getTextSize() * 1.1f, p.muted);
            cv.drawText("Údaje o ovzduší sa načítavajú.", r.left, top + title.getTextSize() * 1.8f, m);
            return;
        }
        int band = a.optInt("band");
        // The band colour comes from the data, with a fixed fallback.
        int col = Color.parseColor(a.optString("color", "#50F0E6"));
        Paint big = text(p, display, Math.max(16f * dp, Math.min(30f * dp, h * 0.22f)),
                band >= 4 ? 0xFFFFFFFF : 0xFF0B171D);
        big.clearShadowLayer();
        String word = a.optString("label");
        float bh = big.getTextSize() * 1.15f, pillTop = top + title.getTextSize() * 0.6f;
        // The pill hugs the word.
        float pillW = Math.min(r.width(), big.measureText(word) + big.getTextSize() * 0.9f);
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG); fill.setColor(col);
        RectF pill = new RectF(r.left, pillTop, r.left + pillW, pillTop + bh);
        cv.drawRoundRect(pill, bh / 2, bh / 2, fill);
        drawFit(cv, word, r.left + big.getTextSize() * 0.45f, pill.centerY() + big.getTextSize() * 0.36f,
                pillW - big.getTextSize() * 0.9f, big);
        float after = pill.bottom + 0.07f * h;

        // The six bands, with the current one standing taller.
        JSONArray colors = a.optJSONArray("colors");
        // Six segments share the width minus five 2.5 dp gaps; 300 px at dp 2 gives (300 - 25) /
        // 6, about 45.8 px each.
        float bTop = after, bh2 = Math.max(4 * dp, 0.04f * h), gap = 2.5f * dp;
        float seg = (r.width() - gap * 5) / 6;
        Paint seg2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (int i = 0; i < 6; i++) {
            // Without a colour list every segment takes the band colour; a missing list entry
            // falls back to grey.
            seg2.setColor(colors != null ? Color.parseColor(colors.optString(i, "#888888")) : col);
            // The current band is opaque and grows 45% of the bar height both up and down, the
            // others stay at alpha 85; a band outside 0..5 highlights none.
            seg2.setAlpha(i == band ? 255 : 85);
            float tall = i == band ? bh2 * 0.45f : 0;
            float sx = r.left + i * (seg + gap);
            cv.drawRoundRect(new RectF(sx, bTop - tall, sx + seg, bTop + bh2 + tall), bh2, bh2, seg2);
        }

        float tsize = Math.max(10f * dp, Math.min(13f * dp, h * 0.095f));
        Paint body2 = text(p, body, tsize, p.muted);
        Paint key = text(p, bodyBold, tsize, p.ink);
        float y = bTop + bh2 + body2.getTextSize() * 1.6f;

        // What decides the band, when there is room for it.
        String bylaw = "Rozhoduje " + a.optString("by") + ".";
        // The explanation shows only when there is room for it plus the pollen line below it, and
        // on the narrow variant only when it fits unshortened.
        if (y + body2.getTextSize() * 2.8f < r.bottom && (withTitle || body2.measureText(bylaw) <= r.width())) {
            drawFit(cv, bylaw, r.left, y, r.width(), body2);
            y += body2.getTextSize() * 1.5f;
        }

        // Pollen: only those with a level, strongest first.
        String pollen;
        // Off season replaces the list with a fixed note. Equal levels keep their source order,
        // since List.sort is stable.
        if (a.optBoolean("pollenOff")) {
            pollen = "mimo sezóny";
        } else {
            JSONArray pl = a.optJSONArray("pollen");
            List<JSONObject> strong = new ArrayList<>();
            for (int i = 0; pl != null && i < pl.length(); i++)
                if (pl.optJSONObject(i).optInt("level") > 0) strong.add(pl.optJSONObject(i));
            strong.sort((x, q) -> q.optInt("level") - x.optInt("level"));
            StringBuilder s = new StringBuilder();
            for (JSONObject t : strong)
                s.append(s.length() > 0 ? " · " : "").append(t.optString("name")).append(" ").append(t.optString("text"));
            pollen = s.toString();
        }
        // The pollen baseline never goes below the block's bottom.
        y = Math.min(y, r.bottom);
        cv.drawText("Peľ ", r.left, y, key);
        drawFit(cv, pollen, r.left + key.measureText("Peľ "), y,
                r.width() - key.measureText("Peľ "), body2);
    }

    // --------------------------------------------------------------- the frog

    /** Where the frog is drawn, and at what scale. */
    static final class Spot { RectF dst; float s, cx; boolean big; }

    /**
     * Dress priority: rain or storm gives the umbrella even when cold, then snow or under 5
     * degrees the scarf, then sun outside night the shades. Example: sun at 2 degrees gives the
     * scarf. A missing temperature counts as 10.
     */
    static String frogDress(JSONObject d) {
        JSONObject now = d != null ? d.optJSONObject("now") : null;
        String kind = now != null ? now.optString("kind") : "";
        double t = now != null ? now.optDouble("t", 10) : 10;
        if (kind.equals("rain") || kind.equals("storm")) return "umb";
        if (kind.equals("snow") || t < 5) return "scarf";
        if (kind.equals("sun") && !(d != null && d.optBoolean("night"))) return "shades";
        return "base";
    }

    /** The pose the frog holds on a still widget: asleep at night. */
    static String restPose(JSONObject d, boolean big) {
        // Night overrides size; otherwise a big frog faces "r" and a small one "l".
        if (d != null && d.optBoolean("night")) return "sleepy";
        return big ? "r" : "l";
    }

    /** The frog's poses over one animation cycle, one entry per step. */
    static String[] frogLife(JSONObject d, boolean big) {
        // Both cycles are 28 steps long (night 12+2+6+5+3, day 10+1+6+5+2+3+1), so the animation
        // length is the same by day and by night.
        String watch = big ? "r" : "l", glance = big ? "l" : "r";
        ArrayList<String> out = new ArrayList<>();
        if (d != null && d.optBoolean("night")) {
            add(out, "sleepy", 12); add(out, "blink", 2); add(out, "sleepy", 6);
            add(out, "yawn", 5); add(out, "sleepy", 3);
        } else {
            add(out, watch, 10); add(out, "blink", 1); add(out, watch, 6); add(out, glance, 5);
            add(out, watch, 2); add(out, "croak", 3); add(out, watch, 1);
        }
        return out.toArray(new String[0]);
    }

    private static void add(ArrayList<String> out, String pose, int n) {
        for (int i = 0; i < n; i++) out.add(pose);
    }

    private static Bitmap frog(Context c, String dress, String pose) {
        // The bitmap is stored under the requested name even when a fallback was decoded, so the
        // lookup is not repeated.
        String key = "frog_" + dress + "_" + pose;
        Bitmap b = FROGS.get(key);
        if (b == null) {
            Resources res = c.getResources();
            int id = res.getIdentifier(key, "drawable", c.getPackageName());
            // A missing pose degrades to the facing art, then to the base frog.
            if (id == 0) id = res.getIdentifier("frog_" + dress + "_l", "drawable", c.getPackageName());
            if (id == 0) id = res.getIdentifier("frog_base_l", "drawable", c.getPackageName());
            FROGS.put(key, b = BitmapFactory.decodeResource(res, id));
        }
        return b;
    }

    private static void drawFrog(Context c, Canvas cv, Spot spot, JSONObject d, String pose,
                                 Path clip) {
        // Nothing is drawn when no frog bitmap could be decoded.
        Bitmap f = frog(c, frogDress(d), pose); if (f == null) return;
        // The frog's box can reach past the widget's bottom edge, and this clip keeps it within
        // the rounded rect.
        cv.save(); cv.clipPath(clip);
        cv.drawBitmap(f, null, spot.dst, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        cv.restore();
    }

    /**
     * The frog alone, as a layer of the widget's size times `scale`, clipped to
     * the widget's rounded rect.
     */
    static Bitmap frogLayer(Context c, JSONObject d, Widgets.Cfg cfg, int w, int h,
                            Spot spot, String pose, float scale) {
        // The layer is the widget size times scale, at least 1 px each way; after the canvas
        // scale, drawing uses widget pixels, so the spot from frogSpot applies unchanged.
        Bitmap bm = Bitmap.createBitmap(Math.max(1, Math.round(w * scale)),
                Math.max(1, Math.round(h * scale)), Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bm);
        cv.scale(scale, scale);
        // Clip to the widget's rounded rect.
        float dp = c.getResources().getDisplayMetrics().density;
        float r = corner(dp, w, h);
        Path clip = new Path(); clip.addRoundRect(new RectF(0, 0, w, h), r, r, Path.Direction.CW);
        drawFrog(c, cv, spot, d, pose, clip);
        return bm;
    }

    /** Which animation layers this forecast calls for: rain, snow, drift, stars or glow. */
    static List<String> fxKinds(Context c, JSONObject d, Widgets.Cfg cfg) {
        // Empty for no reading or a transparent palette.
        List<String> out = new ArrayList<>();
        Pal p = palette(c, d, cfg);
        if (d == null || p.alpha <= 0f) return out;
        String kind = kind(d); double sun = d.optDouble("sun", 30);
        // Rain and snow apply on every theme; drift, stars and glow only with the weather palette.
        if (kind.equals("rain") || kind.equals("storm")) out.add("rain");
        if (kind.equals("snow")) out.add("snow");
        if (p.deco) {
            if (!kind.equals("sun") && !kind.equals("night")) out.add("drift");
            // Stars and glow exclude each other, and with sun between -6 and -2 neither is added.
            // Example: kind partly with sun -8 gives drift and stars.
            if (sun < -6 && (kind.equals("sun") || kind.equals("night")
                    || kind.equals("partly") || kind.equals("npartly"))) out.add("stars");
            else if ((kind.equals("sun") || kind.equals("partly")) && sun > -2) out.add("glow");
        }
        return out;
    }

    static Bitmap fx(Context c, JSONObject d, Widgets.Cfg cfg, int w, int h, String layer,
                     int frame, float scale, Bitmap starBase) {
        Bitmap bm = Bitmap.createBitmap(Math.max(1, Math.round(w * scale)),
                Math.max(1, Math.round(h * scale)), Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bm);
        // Drawing below is in widget pixels and the scale maps them onto the layer; scale 0.5
        // turns a 400x200 widget into a 200x100 layer.
        cv.scale(scale, scale);
        float dp = c.getResources().getDisplayMetrics().density;
        float r = corner(dp, w, h);
        Pal p = palette(c, d, cfg);
        int a255 = Math.round(p.alpha * 255);
        // Seeded per layer and frame, so each frame is reproducible.
        Random rng = new Random(layer.hashCode() * 31 + frame);
        Paint pt = new Paint(Paint.ANTI_ALIAS_FLAG);

        // An unknown layer name returns an empty, fully transparent bitmap.
        switch (layer) {
            case "glow": {
                Path clip = new Path(); clip.addRoundRect(new RectF(0, 0, w, h), r, r, Path.Direction.CW);
                cv.clipPath(clip);
                Paint gl = new Paint(Paint.ANTI_ALIAS_FLAG);
                // Smaller and fainter than the still glow in background(): radius 0.6 of the
                // longer side at 32% opacity, against 0.75 at 55%.
                gl.setShader(new RadialGradient(w * 0.86f, h * 0.08f, Math.max(w, h) * 0.6f,
                        withAlpha(0xFFFFE7A6, Math.round(a255 * 0.32f)), 0x00000000, Shader.TileMode.CLAMP));
                cv.drawRect(0, 0, w, h, gl);
                break;
            }

            case "rain":
                pt.setColor(0xFFCFE6FF); pt.setStrokeWidth(1.4f * dp); pt.setStrokeCap(Paint.Cap.ROUND);
                // Each streak is drawn twice, one height apart, so it wraps around.
                for (int i = 0; i < 42; i++) {
                    pt.setAlpha(Math.round(a255 * (0.16f + rng.nextFloat() * 0.20f)));
                    // x stays between the corner radius and the width minus it, keeping streaks
                    // off the rounded corners, since this layer is not clipped.
                    float x = rng.nextFloat() * (w - 2 * r) + r, y = rng.nextFloat() * h;
                    float len = (9 + rng.nextFloat() * 11) * dp;
                    for (float ty : new float[]{ y, y - h })
                        cv.drawLine(x, ty, x - len * 0.3f, ty + len, pt);
                }
                break;

            case "snow":
                pt.setColor(0xFFFFFFFF);
                // Each flake is drawn three times, one height apart, so it wraps around.
                for (int i = 0; i < 36; i++) {
                    pt.setAlpha(Math.round(a255 * (0.40f + rng.nextFloat() * 0.45f)));
                    float x = rng.nextFloat() * (w - 2 * r) + r, baseY = rng.nextFloat() * h;
                    float rad = (1.1f + rng.nextFloat() * 1.9f) * dp;
                    for (float y : new float[]{ baseY, baseY - h, baseY + h })
                        cv.drawCircle(x, y, rad, pt);
                }
                break;

            case "drift": {
                // Soft mist blobs, repeated one width apart so they wrap around.
                cv.saveLayer(0, 0, w, h, null);
                // The mist goes into the offscreen layer opened above, so the DST_IN pass fades
                // only the mist, and restore composites it back.
                for (int i = 0; i < 4; i++) {
                    float baseX = rng.nextFloat() * w, cy = h * (0.35f + rng.nextFloat() * 0.45f);
                    // Blobs centre between 35% and 80% of the height, with radii of 28% to 43% of
                    // the height.
                    float rad = h * (0.28f + rng.nextFloat() * 0.15f);
                    for (float cx : new float[]{ baseX, baseX - w, baseX + w }) {
                        Paint blob = new Paint(Paint.ANTI_ALIAS_FLAG);
                        blob.setShader(new RadialGradient(cx, cy, rad,
                                withAlpha(0xFFFFFFFF, Math.round(a255 * 0.12f)), 0x00000000, Shader.TileMode.CLAMP));
                        // Stretched 1.9 times sideways about the centre, like the still cloud
                        // mass.
                        cv.save(); cv.scale(1.9f, 1f, cx, cy);
                        cv.drawCircle(cx, cy, rad, blob); cv.restore();
                    }
                }
                // Fade the mist out towards the top and bottom edges.
                Paint rub = new Paint();
                // DST_IN keeps the mist only as opaque as the ramp at each height.
                rub.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                int[] ramp = { 0x00000000, 0xFF000000, 0xFF000000, 0x00000000 };
                // band is 1.6 corner radii as a fraction of the height, capped so the opaque
                // middle spans at least 0.45 to 0.55. Example: r 32 and h 300 give stops 0, 0.17,
                // 0.83 and 1.
                float band = (r * 1.6f) / h;
                rub.setShader(new LinearGradient(0, 0, 0, h, ramp,
                        new float[]{ 0f, Math.min(0.45f, band), Math.max(0.55f, 1f - band), 1f },
                        Shader.TileMode.CLAMP));
                cv.drawRect(0, 0, w, h, rub);
                cv.restore();
                break;
            }

            // starBase is the art to check and sky() supplies the bare ground to compare it with;
            // stars are drawn onto this layer, and a null starBase leaves it empty.
            case "stars":
                // Stars only where the given art still shows the bare sky.
                if (starBase != null)
                    drawStars(cv, starBase, sky(c, d, cfg, w, h), dp, rng, 22,
                            a255, 0.55f, 0.45f, true);
                break;

            default:
                break;
        }
        return bm;
    }

    /** Scale that maps the given size onto the 280-px frog art. */
    private static float frogScale(float px) {
        // Example: a 90 px head gives 90 / 280, about 0.321.
        return px / FROG_HEAD;
    }

    // Frog art geometry, in art pixels.
    private static final float FROG_R = 215, FROG_CX = 240, FROG_CUT = 330,
                               FROG_HEAD = 280, FROG_HL = 214;

    /**
     * Where the frog sits, in canvas pixels — decided before layout, because a
     * layout that makes room for the frog has to know its size first.
     */
    static Spot frogSpot(Context c, JSONObject d, Widgets.Cfg cfg, int w, int h) {
        // No frog without a reading or on a tiny widget, matching render's early returns.
        if (d == null) return null;
        float dp = c.getResources().getDisplayMetrics().density;
        float pad = pad(dp, w, h);
        if (tiny(dp, w, h)) return null;
        boolean wide = w >= h * 1.5f;
        String layout = cfg.layout;
        Spot spot = new Spot();
        if (layout.equals("frog")) {
            // The big frog in the lower left.
            spot.big = true;
            // The big frog is scaled so 380 art px fill the height less the padding when wide,
            // else 52% of the height. Example: wide with h 300 and pad 25 gives 275 / 380, about
            // 0.72.
            spot.s  = (wide ? h - pad : h * 0.52f) / 380f;
            float x = (wide ? pad * 0.4f : pad * 0.3f) - spot.s * 20,
                  y = h - (wide ? pad * 0.5f : pad * 0.35f) - spot.s * 430;
            // The box is the 480 by 450 art scaled, placed 20 art px left of and 430 art px above
            // its anchor.
            spot.dst = new RectF(x, y, x + spot.s * 480, y + spot.s * 450);
        } else if (cfg.frog && (cfg.anim || cfg.frogStay)) {
            // The small frog in the lower right corner.
            spot.s  = frogScale(cfg.frogStay ? Math.min(h * 0.30f, w * 0.20f)
                                             : Math.min(h * 0.40f, w * 0.30f));
            // The small frog exists only when enabled and either animated or staying, and a
            // staying frog is smaller: h 300 and w 600 give a 90 px head. cx sits FROG_R art px
            // left of the half-padding edge.
            spot.cx = w - pad * 0.5f - spot.s * FROG_R;
            // Its top is 330 art px above the bottom, so the lower 120 of the 450 art px hang
            // below the widget and are clipped.
            float x = spot.cx - spot.s * FROG_CX, y = h - spot.s * FROG_CUT;
            spot.dst = new RectF(x, y, x + spot.s * 480, y + spot.s * 450);
        } else return null;
        return spot;
    }

    private static void frogLayout(Canvas cv, int w, int h, float pad, float dp, Pal p,
                                   JSONObject d, Widgets.Cfg cfg, Spot spot) {
        // spot is the big frog render passes in; its dst and s place the text column.
        JSONObject now = d.optJSONObject("now");
        String tip = d.optString("tip", "");
        // An empty or null tip falls back to the built-in line.
        if (tip.isEmpty() || d.isNull("tip"))
            tip = "Som Nerosnička z NEBO AI – po rebríku neleziem, počasie počítam z dát.";
        boolean wide = w >= h * 1.5f;

        Paint label = text(p, bodyBold, Math.max(10f * dp, Math.min(12.5f * dp, h * 0.085f)), 0xFF4FE0C6);
        label.setLetterSpacing(0.08f);
        // The light theme switches the label to a darker shade.
        if (!p.colorTemps) label.setColor(0xFF137F72);
        // Wide: the text column starts right of the frog; otherwise it runs
        // full width above it.
        float col  = wide ? spot.dst.left + spot.s * 470 + 0.3f * pad : pad;
        // Wide: the column starts 470 art px right of the frog box's left plus 0.3 pad; narrow: it
        // runs full width, and its limit is 380 art px above the bottom, where the frog's top is.
        float colW = wide ? w - pad - col : w - pad * 2;
        // On wide widgets top is the weather line's baseline, and the tip must stop 2.4 label
        // heights above it.
        float top  = wide ? h - pad : h - spot.s * 380 - 0.2f * pad;
        cv.drawText("NEROSNIČKA RADÍ", col, pad - label.ascent(), label);

        TextPaint q = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        q.setTypeface(bodyBold); q.setColor(p.ink);
        if (p.shadow) q.setShadowLayer(2, 0, 1, 0x73000000);
        float qTop = pad - label.ascent() + label.getTextSize() * 0.6f;
        // The tip shrinks until it fits above the frog (or above the weather
        // line on a wide widget).
        float qBottom = wide ? top - label.getTextSize() * 2.4f : top;
        // The size steps down by 0.5 dp from min(19 dp, 14% of the height) until the wrapped tip
        // fits; if even 10 dp is too tall, the last layout is still drawn.
        float size = Math.min(19f * dp, h * 0.14f); StaticLayout lay = null;
        while (size >= 10f * dp) {
            q.setTextSize(size);
            // The wrap width is the column width rounded, at least 1 px.
            lay = StaticLayout.Builder.obtain(tip, 0, tip.length(), q, Math.max(1, Math.round(colW)))
                    .setLineSpacing(0f, 1.08f).build();
            if (lay.getHeight() <= qBottom - qTop) break;
            size -= 0.5f * dp;
        }
        if (lay != null) {
            // The clip bounds the tip to the column and its allowed height, so a tip too tall at
            // the smallest size is cut off.
            cv.save(); cv.translate(col, qTop); cv.clipRect(0, 0, colW, qBottom - qTop);
            lay.draw(cv); cv.restore();
        }

        if (now != null) { // the temperature and the city along the bottom
            // Wide widgets put the temperature and city on the bottom baseline from the column
            // start; narrow ones right-align the temperature with the city above it.
            float gy = h - pad, size2 = Math.max(16f * dp, Math.min(26f * dp, h * 0.17f));
            Paint ink = text(p, display, size2, p.colorTemps ? Widgets.tColor(now.optDouble("t")) : p.ink);
            Paint city = text(p, bodyBold, Math.max(10.5f * dp, Math.min(14f * dp, h * 0.09f)), p.muted);
            String temp = Widgets.fmt(now.optDouble("t"), 1) + "°";
            String name = d.optString("obec", cfg.obec);
            float tw = ink.measureText(temp);
            if (wide) {
                cv.drawText(temp, col, gy, ink);
                drawFit(cv, name, col + tw + 8 * dp, gy, w - pad - col - tw - 8 * dp, city);
            } else {
                ink.setTextAlign(Paint.Align.RIGHT); cv.drawText(temp, w - pad, gy, ink);
                city.setTextAlign(Paint.Align.RIGHT);
                drawFit(cv, name, w - pad, gy - ink.getTextSize() * 1.05f, w * 0.45f, city);
            }
        }
    }

    // ---------------------------------------------------------- data helpers

    /** The lowest and highest hourly temperature, or null with fewer than 12 hours. */
    private static double[] range(JSONObject d) {
        JSONArray h = d.optJSONArray("hours");
        // Fewer than 12 hours returns null, and nowBlock then falls back to today's min and max.
        if (h == null || h.length() < 12) return null;
        double min = 1e9, max = -1e9;
        for (int i = 0; i < h.length(); i++) {
            double t = h.optJSONObject(i).optDouble("t");
            if (!Double.isNaN(t)) { min = Math.min(min, t); max = Math.max(max, t); }
        }
        // All-NaN hours leave min above max, which also returns null.
        if (min > max) return null;
        return new double[]{ min, max };
    }

    private static String updated(JSONObject d) {
        try {
            // `measured` if present, otherwise `updated`, as local time.
            String ts = d.optString("measured", "");
            // optString gives the text "null" for a JSON null, so that too falls back to updated;
            // a missing updated throws and ends in an empty stamp.
            if (ts.isEmpty() || ts.equals("null")) ts = d.getString("updated");
            SimpleDateFormat f = new SimpleDateFormat("HH:mm", Locale.ROOT);
            f.setTimeZone(TimeZone.getTimeZone("Europe/Bratislava"));
            // Instant.parse needs an ISO instant; anything else is caught below and gives an empty
            // string, which nowBlock still appends after its separator.
            return f.format(new Date(Instant.parse(ts).toEpochMilli()));
        } catch (Exception e) { return ""; }
    }

    // -------------------------------------------------------- paint utilities

    private static Paint text(Pal p, Typeface tf, float size, int colour) {
        // Every text paint is antialiased; shadowed themes add a shadow blurred by 12% of the
        // size, at least 2 px, and offset down by 4%.
        Paint t = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        t.setTypeface(tf); t.setTextSize(size); t.setColor(colour);
        if (p.shadow) t.setShadowLayer(Math.max(2f, size * 0.12f), 0, size * 0.04f, 0x73000000);
        return t;
    }

    private static void drawFit(Canvas cv, String s, float x, float y, float maxW, Paint p) {
        // Null or empty strings draw nothing.
        if (s == null || s.isEmpty()) return;
        // Example: if "Bratislava" overflows, characters come off the end one at a time until,
        // say, "Bratis…" fits; spaces before the ellipsis are trimmed, and one character is kept
        // even if it still overflows.
        if (p.measureText(s) <= maxW) { cv.drawText(s, x, y, p); return; }
        while (s.length() > 1 && p.measureText(s + "…") > maxW) s = s.substring(0, s.length() - 1);
        cv.drawText(s.trim() + "…", x, y, p);
    }

    private static void drawIcon(Context c, Canvas cv, String kind, float x, float y, float size) {
        // Widgets.icon maps the kind to a drawable id; a null drawable draws nothing.
        Drawable d = c.getDrawable(Widgets.icon(kind));
        if (d == null) return;
        d.setBounds(Math.round(x), Math.round(y), Math.round(x + size), Math.round(y + size));
        d.draw(cv);
    }

    private static int withAlpha(int colour, int alpha) {
        // Alpha is clamped to 0..255 and replaces the colour's own; withAlpha(0xFF0E1E25, 128)
        // gives 0x800E1E25.
        return (Math.max(0, Math.min(255, alpha)) << 24) | (colour & 0x00FFFFFF);
    }
}
