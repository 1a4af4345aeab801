/*
 * Handles one intent per launch, checking its extras in a fixed order. A "zabka" or "motiv" extra
 * rewrites the saved config of every small and wide widget and sends each an update, then
 * finishes. Otherwise a "pin" extra requests a pinned widget and finishes. Otherwise a scrolling
 * preview screen is built: a background thread fetches the location's data through Widgets.get and
 * Widgets.withMap, and the UI thread then either writes PNG files (when "export" is present) or
 * renders the preview set chosen by "sada". The column stays empty until that fetch has finished.
 */
package eu.vellezo.nebo;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Náhľady widgetov a hromadné nastavenie widgetov z intentu.
 *
 * Akcie (extras):
 *  - "zabka" = vypnuta/stale/… — zapne/vypne žabku vo všetkých widgetoch
 *  - "motiv" = téma pre všetky widgety
 *  - "pin" = maly/… — požiada o pripnutie malého alebo širokého widgetu
 *  - "obec" = slug polohy pre náhľad (predvolene bratislava)
 *  - "export" = vyrenderuje PNG náhľady a promo grafiku do getExternalFilesDir
 *  - "poloha" = stara → náhľady dostanú príznak starej polohy
 *  - "sada" = male / zive / 2 / iné — ktorá sada náhľadov sa zobrazí
 */
public class PreviewActivity extends Activity {
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Either extra alone selects the bulk-config path, and only the extras that are non-null
        // are applied to each widget.
        String zabka = getIntent().getStringExtra("zabka"), motiv = getIntent().getStringExtra("motiv");
        if (zabka != null || motiv != null) {
            AppWidgetManager wm = AppWidgetManager.getInstance(this);
            // Each id is paired with the provider class that owns it, because the update broadcast
            // below must target that class.
            for (Class<?> cl : new Class<?>[]{WidgetSmall.class, WidgetWide.class})
                for (int id : wm.getAppWidgetIds(new ComponentName(this, cl))) {
                    Widgets.Cfg c = Widgets.cfg(this, id);
                    // Only "vypnuta" turns the frog off, and frogStay is true only for "stale". So
                    // "stale" gives frog=true and frogStay=true, while any other value gives
                    // frog=true and frogStay=false.
                    if (zabka != null) { c.frog = !zabka.equals("vypnuta"); c.frogStay = zabka.equals("stale"); }
                    if (motiv != null) c.theme = motiv;
                    // The config is stored before the broadcast, so it is already saved when the
                    // update for this id is sent.
                    Widgets.save(this, id, c);
                    sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                        .setClass(this, cl).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
                }
            // Returning here means no preview UI is built, and any "pin" or preview extras on the
            // same intent are ignored.
            finish(); return;
        }
        String pin = getIntent().getStringExtra("pin");
        // Any pin value other than "maly" selects the wide widget. No extras or success callback
        // are passed to the launcher request.
        if (pin != null) {
            // požiada launcher o pripnutie widgetu na domovskú obrazovku
            AppWidgetManager.getInstance(this).requestPinAppWidget(
                new ComponentName(this, pin.equals("maly") ? WidgetSmall.class : WidgetWide.class), null, null);
            finish(); return;
        }
        String slug = getIntent().getStringExtra("obec"); if (slug == null) slug = "bratislava";
        final String fslug = slug;       // pre lambdy nižšie
        // Density converts dp to pixels throughout. For example, at density 2.75 the 14 dp padding
        // is Math.round(38.5) = 39 px.
        float dp = getResources().getDisplayMetrics().density;
        ScrollView sv = new ScrollView(this);
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        sv.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[]{0xFF2B2F6B, 0xFF6A3E7E, 0xFF1F6F80}));
        sv.addView(col); setContentView(sv);
        // edge-to-edge: obsah beží pod systémovými lištami = vlastné paddingy
        sv.setOnApplyWindowInsetsListener((v, wi) -> {
            // Adds the top and bottom system insets to a 14 dp base padding, so the first and last
            // items clear the system bars. The insets are returned unconsumed.
            float pad = 14 * dp;
            col.setPadding(Math.round(pad), Math.round(pad) + wi.getSystemWindowInsetTop(),
                           Math.round(pad), Math.round(pad) + wi.getSystemWindowInsetBottom());
            return wi;
        });
        // The fetch runs off the main thread because Android rejects network access on the UI
        // thread.
        new Thread(() -> {
            // Any network or parse failure leaves data null. Every path below then works with null
            // data, and the export path fails into its error message.
            JSONObject data; try {
                data = new JSONObject(Widgets.withMap(this,
                    Widgets.get(Widgets.site(this) + "/api/app?obec=" + Uri.encode(fslug))));
            } catch (Exception e) { data = null; }
            // The locOld flag is added only when data loaded and "poloha" is exactly "stara".
            try { if (data != null && "stara".equals(getIntent().getStringExtra("poloha")))
                data.put("locOld", true); } catch (Exception ignore) {}
            final JSONObject d = data;
            runOnUiThread(() -> {
              // The width leaves 14 dp padding on each side. For example, 1080 px at density 3
              // gives 1080 - 84 = 996 px; the height is a fixed 170 dp.
              int cw = getResources().getDisplayMetrics().widthPixels - Math.round(28 * dp);
              int ch = Math.round(170 * dp);
              String exportPath = getIntent().getStringExtra("export");
              // Export writes its files and returns, so no preview set is shown in the same
              // launch.
              if (exportPath != null) {
                  try {
                      // pevné ukážkové dáta: teplý podvečer + hodinový graf
                      JSONObject out = new JSONObject(d.toString());
                      out.getJSONObject("now").put("t", 16.2).put("kind", "npartly")
                          .put("text", "poloobla\u010dno").put("feels", 16.2);
                      out.put("sun", 1).put("night", false).put("obec", "Bratislava");
                      org.json.JSONArray hh = new org.json.JSONArray();
                      // Builds 18 hourly points starting at 18:00 and wrapping past midnight, so h
                      // runs 18..23 and then 0..11.
                      for (int i = 0; i < 18; i++) {
                          int h = (18 + i) % 24;
                          // A cosine peaking at 15:00 gives 16.8 there and 8.2 at 03:00, plus 0.4
                          // for i > 12. For example, h=18 gives 12.5 + 4.3·cos(π/4) ≈ 15.54, which
                          // rounds to 15.5.
                          double t = 12.5 + 4.3 * Math.cos(((h - 15) / 24.0) * 2 * Math.PI) + (i > 12 ? 0.4 : 0);
                          // Locale.ROOT keeps the "HH:00" digits ASCII regardless of device
                          // locale. Hours 7..16 are "partly" and the rest are "npartly".
                          hh.put(new JSONObject().put("time", String.format(java.util.Locale.ROOT, "%02d:00", h))
                              .put("t", Math.round(t * 10) / 10.0)
                              .put("kind", (h >= 7 && h <= 16) ? "partly" : "npartly").put("precip", 0));
                      }
                      out.put("hours", hh);
                      // Two store previews are made: a square of 180 dp and a wide one of 360×180
                      // dp.
                      for (Object[] outCase : new Object[][]{
                          {"preview_small.png", "now", Math.round(180 * dp), Math.round(180 * dp)},
                          {"preview_wide.png", "graph", Math.round(180 * dp) * 2, Math.round(180 * dp)},
                      }) {
                          Widgets.Cfg c = new Widgets.Cfg(); c.theme = "nebo"; c.layout = (String) outCase[1];
                          c.frog = true; c.frogStay = true; c.anim = false; c.time = false;
                          // Each case gets a fresh copy, so removing "hours" and "today" for the
                          // "now" layout does not affect the next case.
                          JSONObject o2 = new JSONObject(out.toString());
                          if (c.layout.equals("now")) { o2.remove("hours"); o2.remove("today"); }
                          android.graphics.Bitmap bm = Art.render(this, o2, c,
                              (int) outCase[2], (int) outCase[3], null, false);
                          // Files go to the app's external files directory. try-with-resources
                          // closes the stream even if compress throws.
                          try (java.io.FileOutputStream fo = new java.io.FileOutputStream(new java.io.File(getExternalFilesDir(null), (String) outCase[0]))) {
                              bm.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, fo);
                          }
                      }
                      // ---- promo grafika: jasná noc s grafom a dážď v Košiciach ----
                      JSONObject night = new JSONObject(out.toString());
                      night.put("sun", -8).put("night", true).getJSONObject("now").put("kind", "night")
                          .put("text", "jasno").put("t", 15.8).put("feels", 15.8);
                      JSONObject rain = new JSONObject(d.toString());
                      rain.put("sun", 20).put("night", false).put("obec", "Ko\u0161ice").getJSONObject("now")
                          .put("kind", "rain").put("text", "d\u00e1\u017e\u010f").put("t", 9.6).put("feels", 7.0);
                      rain.remove("hours"); rain.remove("today");
                      int pw = Math.round(180 * dp) * 2, ph = Math.round(180 * dp);
                      // {súbor, dáta, motív, vzhľad, žabka (0 nie, 1 stále, 2 áno), šírka, výška}
                      for (Object[] pc : new Object[][]{
                          {"promo_mapa.png", d, "dark", "map", 0, pw, ph},
                          {"promo_ovzdusie.png", d, "nebo", "air", 0, pw, ph},
                          {"promo_zabka.png", d, "nebo", "frog", 2, pw, ph},
                          {"promo_noc.png", night, "nebo", "graph", 0, pw, ph},
                          {"promo_dazd.png", rain, "nebo", "now", 1, ph, ph}}) {
                          Widgets.Cfg cp = new Widgets.Cfg();
                          cp.theme = (String) pc[2]; cp.layout = (String) pc[3];
                          // Maps the frog code: 0 turns it off, 1 turns it on and keeps it, and 2
                          // turns it on without keeping it.
                          cp.frog = (int) pc[4] > 0; cp.frogStay = (int) pc[4] == 1;
                          cp.anim = false;    // statické PNG: bez animácie a bez času
                          cp.time = false;
                          // Every entry is 2:1 except the last, which passes ph for both sides and
                          // gives a square.
                          android.graphics.Bitmap bp = Art.render(this, (JSONObject) pc[1], cp, (int) pc[5], (int) pc[6], null, false);
                          try (java.io.FileOutputStream fo = new java.io.FileOutputStream(new java.io.File(getExternalFilesDir(null), (String) pc[0]))) {
                              bp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, fo);
                          }
                      }
                      // Reached only if every file was written. Any exception stops the remaining
                      // files and shows its text instead.
                      TextView h = new TextView(this); h.setText("export hotov\u00fd"); h.setTextColor(0xFFFFFFFF); col.addView(h);
                  } catch (Exception ex) { TextView h = new TextView(this); h.setText("export: " + ex); h.setTextColor(0xFFFFFFFF); col.addView(h); }
                  return;
              }
              if ("male".equals(getIntent().getStringExtra("sada"))) {
                  int n = 0;
                  LinearLayout row = null;
                  for (Object[] s : new Object[][]{
                      {"nebo", "now", 57, 57},      {"dark", "graph", 57, 57},
                      {"light", "now", 70, 70},     {"nebo", "now", 130, 57},
                      {"dark", "map", 130, 57},     {"nebo", "now", 57, 130},
                      {"clear", "now", 90, 90}}) {
                      // A new bottom-aligned row starts when n is 0, 3 and 6, so the seven entries
                      // fill rows of 3, 3 and 1. The first pass always creates row before it is
                      // used.
                      if (n++ % 3 == 0) {   // po troch v riadku, zarovnané dole
                          row = new LinearLayout(this);
                          row.setGravity(Gravity.BOTTOM);
                          LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-2, -2);
                          rp.topMargin = Math.round(14 * dp);
                          col.addView(row, rp);
                      }
                      // Entry sizes are in dp. For example, {130, 57} at density 3 becomes 390×171
                      // px.
                      int ds = Math.round((int) s[2] * dp), dhh = Math.round((int) s[3] * dp);
                      Widgets.Cfg c = new Widgets.Cfg(); c.slug = fslug; c.theme = (String) s[0]; c.layout = (String) s[1];
                      android.widget.ImageView im = new android.widget.ImageView(this);
                      im.setImageBitmap(Art.render(this, d, c, ds, dhh, "bez pripojenia"));
                      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
                      lp.rightMargin = Math.round(12 * dp);
                      row.addView(im, lp);
                  }
                  return;
              }
              if ("zive".equals(getIntent().getStringExtra("sada"))) {
                  // živé widgety s rôznym počasím: {motív, vzhľad, žabka, počasie, slnko, noc, popis}
                  for (Object[] s : new Object[][]{
                      {"nebo", "graph", true, "rain", 20.0, false, "d\u00e1\u017e\u010f \u00b7 graf + Nerosni\u010dka s d\u00e1\u017ednikom"},
                      {"nebo", "now", true, "sun", 30.0, false, "slnko \u00b7 \u017eiara, okuliare, \u017eabka st\u00e1le"},
                      {"nebo", "nowdays", true, "night", -30.0, true, "jasn\u00e1 noc \u00b7 hviezdy, ospal\u00e1 \u017eabka"},
                      {"dark", "frog", false, "snow", 10.0, false, "sneh \u00b7 Nerosni\u010dka so \u0161\u00e1lom"},
                      {"nebo", "now", false, "cloud", 10.0, false, "obla\u010dno \u00b7 hmla pl\u00e1va"}}) {
                      Widgets.Cfg c = new Widgets.Cfg(); c.slug = fslug; c.theme = (String) s[0]; c.layout = (String) s[1];
                      // Whether the frog stays is taken from the description text: only entries
                      // whose description contains "stále" keep it.
                      c.frog = (boolean) s[2]; c.frogStay = s[6].toString().contains("st\u00e1le");
                      JSONObject od = null; try {
                          od = new JSONObject(d.toString());
                          // Snow forces -2 degrees and every other weather forces 8. If d is null,
                          // the copy fails, od stays null, and build receives null data.
                          od.getJSONObject("now").put("kind", s[3]).put("t", s[3].equals("snow") ? -2 : 8);
                          od.put("sun", s[4]).put("night", s[5]);
                      } catch (Exception ignore) {}
                      TextView tv = new TextView(this); tv.setText((String) s[6]); tv.setTextColor(0xFFFFFFFF); tv.setTextSize(13);
                      LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(-2, -2);
                      lp0.topMargin = Math.round(10 * dp); col.addView(tv, lp0);
                      // The "now" layout is a ch×ch square, and all other layouts use the full
                      // content width.
                      int ww = c.layout.equals("now") ? ch : cw;
                      // The object returned by Widgets.build is applied against the column to
                      // produce a real view, which is added at ww×ch.
                      android.view.View v = Widgets.build(this, od != null ? od.toString() : null, c, 0, null, ww, ch).apply(this, col);
                      // Clears the click listener on the returned view.
                      v.setOnClickListener(null);
                      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ww, ch);
                      lp.topMargin = Math.round(4 * dp);
                      col.addView(v, lp);
                  }
              } else {
              // Only "2" selects the six-entry set. Any other value, including a missing extra,
              // uses the five-entry default.
              boolean two = "2".equals(getIntent().getStringExtra("sada"));
              // {motív, vzhľad, alpha, popis, žabka}; "(malý)" v popise = malý rozmer
              for (Object[] s : two ? new Object[][]{
                  {"dark", "map", 100, "Tmav\u00e9 sklo \u00b7 Slovensko teraz", false},
                  {"nebo", "air", 100, "\u017div\u00e9 nebo \u00b7 ovzdu\u0161ie a pe\u013e + Nerosni\u010dka", true},
                  {"nebo", "frog", 100, "\u017div\u00e9 nebo \u00b7 Nerosni\u010dka", false},
                  {"dark", "now", 100, "Tmav\u00e9 sklo \u00b7 teraz + Nerosni\u010dka", true},
                  {"light", "map", 100, "Svetl\u00e9 sklo \u00b7 Slovensko teraz (mal\u00fd)", false},
                  {"dark", "air", 100, "Tmav\u00e9 sklo \u00b7 ovzdu\u0161ie a pe\u013e (mal\u00fd)", true}} : new Object[][]{
                  {"nebo", "graph", 100, "\u017div\u00e9 nebo \u00b7 teraz + graf 24 h", true},
                  {"dark", "nowdays", 100, "Tmav\u00e9 sklo \u00b7 teraz + dni", false},
                  {"light", "days", 100, "Svetl\u00e9 sklo \u00b7 dni", true},
                  {"clear", "hours", 0, "Prieh\u013eadn\u00fd \u00b7 hodiny", false},
                  {"nebo", "now", 100, "\u017div\u00e9 nebo \u00b7 teraz", false}}) {
                  Widgets.Cfg c = new Widgets.Cfg(); c.slug = fslug; c.theme = (String) s[0]; c.layout = (String) s[1];
                  // Alpha is 0 only for the "clear" entry and 100 for every other entry.
                  c.alpha = (int) s[2]; c.frog = (boolean) s[4];
                  TextView tv = new TextView(this); tv.setText((String) s[3]); tv.setTextColor(0xFFFFFFFF); tv.setTextSize(13);
                  LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(-2, -2);
                  lp0.topMargin = Math.round(10 * dp); col.addView(tv, lp0);
                  android.widget.ImageView im = new android.widget.ImageView(this);
                  // A preview is square when the layout is "now" or its description contains
                  // "(malý)"; otherwise it spans the content width.
                  int ww = (c.layout.equals("now") || ((String) s[3]).contains("(mal\u00fd)")) ? ch : cw;
                  im.setImageBitmap(Art.render(this, d, c, ww, ch, "bez pripojenia"));
                  LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
                  lp.topMargin = Math.round(4 * dp);
                  col.addView(im, lp);
              }
              }   // koniec if "zive" else (sady)
            });
        }).start();
    }
}
