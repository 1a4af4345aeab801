/*
 * Builds, in code, a widget settings screen with a live preview on a dark or light backdrop, a
 * town card with a location switch and a debounced online search, theme and layout galleries, a
 * background slider, display switches and a save dock. Every control edits one shared Widgets.Cfg
 * and then calls redraw, which renders the preview from a copy of that config and the latest
 * weather JSON held in data. load fetches weather and search looks up towns, each on a background
 * thread. Both post their results to the main-thread handler and drop any reply whose sequence
 * number is stale. done persists the config, pushes an update to the widget and returns RESULT_OK
 * with the widget id.
 */
package eu.vellezo.nebo;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Nastavenie widgetu: zivy nahlad na "tapete", vyber obce, motivu, rozlozenia,
 * priehladnosti a zobrazenia.
 */
public class ConfigActivity extends Activity {

    // paleta obrazovky nastavenia
    private static final int BG = 0xFF0A1419;
    private static final int CARD = 0xFF12232B;
    private static final int LINE = 0xFF22404A;
    private static final int INK = 0xFFEAF2F4;
    private static final int MUTED = 0xFF9FB3BC;
    private static final int ACCENT = 0xFF5BC0DE;
    /**
     * Stays INVALID until onCreate reads the id from the launch intent; done saves and updates
     * only this id.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * The one mutable config every control writes into; previews and background loads work on
     * copies from copy(), so this instance changes only on the main thread.
     */
    private Widgets.Cfg cfg;
    /**
     * null when nothing is cached or parsing failed; redraw then passes null to Widgets.build
     * together with a loading or offline caption.
     */
    private JSONObject data;          // posledne udaje o pocasi pre nahlad
    private boolean lightWall;        // "tapeta" nahladu: tmava / svetla
    /**
     * Read first in onCreate because dp() multiplies by it and every size below goes through dp().
     */
    private float dp;

    private FrameLayout preview;
    private LinearLayout stage, themes, layouts;
    /**
     * msg is the single status line under the search box, shown and hidden only through say.
     */
    private TextView townName, msg, alphaVal, wallNote;
    private Switch hereSw;

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * true only while a load runs and there is still no data; it selects the loading caption
     * instead of the offline one.
     */
    private boolean loading;
    /**
     * Each load increments it, and a reply applies only if the counter still matches, so when two
     * loads overlap only the later one lands.
     */
    private int loadSeq = 0;          // ignoruj sietove odpovede z minulosti
    private int seq = 0;              // a rovnako vysledky hladania

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        dp = getResources().getDisplayMetrics().density;
        // Cancelled is set before anything else, so leaving by back or through the early finish
        // below reports setup as not done; only done replaces it.
        setResult(RESULT_CANCELED);
        Bundle e = getIntent().getExtras();
        widgetId = e != null ? e.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID) : AppWidgetManager.INVALID_APPWIDGET_ID;
        // Without a widget id there is nothing to configure, so the activity closes before
        // building any view.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) { finish(); return; }

        cfg = Widgets.cfg(this, widgetId);
        // After a configuration change, the edited but unsaved config comes back from
        // onSaveInstanceState and overrides the stored one.
        if (b != null && b.getString("cfg") != null) cfg = Widgets.Cfg.of(b.getString("cfg"), false);
        // Cached weather fills the preview at once; load replaces it later.
        data = parse(Widgets.cachedFor(this, cfg));

        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(BG);

        final ScrollView scroll = new ScrollView(this);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(page);
        root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));

        // hlavicka
        TextView eyebrow = text("NEBO AI  ·  WIDGET", 12, ACCENT, true);
        eyebrow.setLetterSpacing(0.12f);
        page.addView(eyebrow);
        page.addView(text("Váš widget", 30, INK, true), lp(-1, -2, 2));

        // ~~~ NAHLAD = "tapeta", na ktorej stoji widget ~~~
        stage = new LinearLayout(this);
        stage.setOrientation(LinearLayout.VERTICAL);
        stage.setGravity(Gravity.CENTER_HORIZONTAL);
        stage.setPadding(dp(16), dp(26), dp(16), dp(16));
        preview = new FrameLayout(this);
        stage.addView(preview, new LinearLayout.LayoutParams(-2, -2));

        LinearLayout toggle = new LinearLayout(this);
        toggle.setBackground(round(0x59000000, dp(18), 0)); // polopriesvitny tmavy podklad
        toggle.setPadding(dp(3), dp(3), dp(3), dp(3));
        final TextView twTmava = segment("Tmavá plocha"), twSvetla = segment("Svetlá plocha");
        toggle.addView(twTmava);
        toggle.addView(twSvetla);
        // vyznaci zvolenu tapetu
        final Runnable paintToggle = () -> {
            twTmava.setBackground(lightWall ? null : round(0xE6FFFFFF, dp(15), 0));
            twTmava.setTextColor(lightWall ? 0xFFFFFFFF : BG);
            twSvetla.setBackground(lightWall ? round(0xE6FFFFFF, dp(15), 0) : null);
            twSvetla.setTextColor(lightWall ? BG : 0xFFFFFFFF);
        };
        // Each segment sets the backdrop flag, then repaints the toggle, the stage backdrop with
        // the tiles, and the note colour.
        twTmava.setOnClickListener(v -> { lightWall = false; paintToggle.run(); paintWall(); stageNote(); });
        twSvetla.setOnClickListener(v -> { lightWall = true; paintToggle.run(); paintWall(); stageNote(); });
        // Run once so the starting state, the dark backdrop, is highlighted before any tap.
        paintToggle.run();
        stage.addView(toggle, lp(-2, -2, 22));
        wallNote = text("Len náhľad – vyskúšajte widget na tmavej a svetlej tapete", 12, 0xE6FFFFFF, false);
        wallNote.setGravity(Gravity.CENTER);
        stage.addView(wallNote, lp(-2, -2, 8));
        page.addView(stage, lp(-1, -2, 14));
        // themes is still null here, so paintWall only paints the stage; the first full redraw
        // happens near the end of onCreate.
        paintWall();

        // ~~~ OBEC ~~~
        LinearLayout town = card(page, "Obec");
        townName = text(cfg.obec, 22, INK, true);
        town.addView(townName);
        View swRow = toggle("Podľa mojej polohy",
                "obec podľa toho, kde ste, keď otvoríte NEBO AI", cfg.here, on -> {
                    // The choice is stored first. Without location permission it requests it with
                    // code 7 and leaves the rest to onRequestPermissionsResult; otherwise it swaps
                    // in the cache for the new source, updates the heading and refetches.
                    cfg.here = on;
                    if (on && !Loc.allowed(this)) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION}, 7);
                    } else {
                        if (on) Loc.capture(this);
                        data = parse(Widgets.cachedFor(this, cfg));
                        showTown();
                        load();
                    }
                });
        // toggle() adds the text column first and the Switch second, so child 1 is the switch;
        // this handle lets later code uncheck it.
        hereSw = (Switch) ((LinearLayout) swRow).getChildAt(1);
        town.addView(swRow);
        showTown();
        EditText search = new EditText(this);
        search.setHint("Hľadať obec…");
        search.setHintTextColor(0xFF6F8590);
        search.setTextColor(INK);
        search.setSingleLine(true);
        search.setTextSize(16);
        // velke pismena slov, bez navrhov klavesnice
        search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        search.setBackground(round(BG, dp(24), LINE));
        search.setPadding(dp(18), dp(12), dp(18), dp(12));
        search.setCompoundDrawablePadding(dp(8));
        town.addView(search, lp(-1, -2, 10));
        // pri fokuse posunie kartu obce nahor, aby ju klavesnica nezakryla
        search.setOnFocusChangeListener((v, focus) -> {
            // The 350 ms delay lets the keyboard open and the layout settle before scrolling; the
            // target is clamped at 0.
            if (focus) ui.postDelayed(() ->
                    scroll.smoothScrollTo(0, Math.max(0, town.getTop() - dp(12))), 350);
        });
        msg = text("", 13, MUTED, false);
        msg.setVisibility(View.GONE);
        town.addView(msg, lp(-1, -2, 8));
        results = new LinearLayout(this);
        results.setOrientation(LinearLayout.VERTICAL);
        town.addView(results);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
            public void onTextChanged(CharSequence s, int a, int c, int d) {}
            public void afterTextChanged(Editable ed) {
                final String q = ed.toString().trim();
                // Every edit increments seq, which both cancels pending debounced searches and
                // makes in-flight replies stale.
                final int mine = ++seq;
                // Queries under two characters clear the list and the message without sending any
                // request.
                if (q.length() < 2) { results.removeAllViews(); say(""); return; }
                // Debounce: the search runs only if no other edit came within 300 ms. Typing "Ko"
                // and then "Kos" 100 ms later leaves the first callback with mine one below seq,
                // so only "Kos" is searched.
                ui.postDelayed(() -> { if (mine == seq) search(q, mine); }, 300);
            }
        });

        // ~~~ MOTIV ~~~
        themes = grid(card(page, "Motív"));
        // ~~~ ROZLOZENIE ~~~
        layouts = grid(card(page, "Rozloženie"));

        // ~~~ PRIEHLADNOST ~~~
        LinearLayout al = card(page, "Priehľadnosť pozadia");
        LinearLayout alRow = new LinearLayout(this);
        alRow.setGravity(Gravity.CENTER_VERTICAL);
        SeekBar sb = new SeekBar(this);
        sb.setMax(100);
        // The slider shows 100 minus cfg.alpha. For example, cfg.alpha 30 puts the thumb at 70
        // with the chip "70 %", and the listener converts back the same way.
        sb.setProgress(100 - cfg.alpha);
        sb.setProgressTintList(ColorStateList.valueOf(ACCENT));
        sb.setThumbTintList(ColorStateList.valueOf(ACCENT));
        alphaVal = chip((100 - cfg.alpha) + " %");
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar b, int p, boolean u) {
                cfg.alpha = 100 - p;
                alphaVal.setText(p + " %");
                redraw(false); // pocas tahania len nahlad, bez animacii a dlazdic
            }
            public void onStartTrackingTouch(SeekBar b) {}
            // Releasing the thumb redraws once at the final value, with animations and rebuilt
            // tiles.
            public void onStopTrackingTouch(SeekBar b) { redraw(true); }
        });
        alRow.addView(sb, new LinearLayout.LayoutParams(0, -2, 1));
        alRow.addView(alphaVal);
        al.addView(alRow);

        // ~~~ ZOBRAZIT ~~~
        LinearLayout show = card(page, "Zobraziť");
        show.addView(toggle("Jemné animácie", "žabka žmurká a vykúka, dážď padá, hviezdy blikajú",
                cfg.anim, on -> { cfg.anim = on; redraw(true); }));
        // tri stavy: vypnutá / občas vykukne / stále
        LinearLayout frogRow = new LinearLayout(this);
        frogRow.setOrientation(LinearLayout.VERTICAL);
        frogRow.setPadding(0, dp(10), 0, dp(4));
        frogRow.addView(text("Nerosnička", 16, INK, true));
        frogRow.addView(text("žabka v rohu, oblečená podľa počasia", 13, MUTED, false));
        LinearLayout froggy = new LinearLayout(this);
        froggy.setBackground(round(BG, dp(18), LINE));
        froggy.setPadding(dp(3), dp(3), dp(3), dp(3));
        String[] froggyLabels = {"Vypnutá", "Občas vykukne", "Stále"};
        final TextView[] fgs = new TextView[3];
        final Runnable paintFrog = () -> {
            // Maps the two flags to a segment index: frog off gives 0 whatever frogStay holds, and
            // frog on gives 2 with frogStay, otherwise 1.
            int k = !cfg.frog ? 0 : (cfg.frogStay ? 2 : 1);
            for (int i = 0; i < 3; i++) {
                fgs[i].setBackground(i == k ? round(ACCENT, dp(15), 0) : null);
                fgs[i].setTextColor(i == k ? 0xFF06222C : INK);
            }
        };
        for (int i = 0; i < 3; i++) {
            fgs[i] = segment(froggyLabels[i]);
            fgs[i].setGravity(Gravity.CENTER);
            final int st = i;
            fgs[i].setOnClickListener(v -> {
                // The index sets both flags, so choosing the first segment also clears frogStay.
                cfg.frog = st > 0;
                cfg.frogStay = st == 2;
                paintFrog.run();
                redraw(true);
            });
            froggy.addView(fgs[i], new LinearLayout.LayoutParams(0, -2, 1));
        }
        paintFrog.run();
        frogRow.addView(froggy, lp(-1, -2, 8));
        show.addView(frogRow);
        show.addView(toggle("Pocitová teplota", "ako ju cítite – s vetrom", cfg.feels,
                on -> { cfg.feels = on; redraw(true); }));
        show.addView(toggle("Veľká teplota", "teplota cez celý widget", cfg.big,
                on -> { cfg.big = on; redraw(true); }));
        show.addView(toggle("Čas aktualizácie", "kedy sa údaje naposledy obnovili", cfg.time,
                on -> { cfg.time = on; redraw(true); }));

        page.addView(text("Widget sa obnovuje každých 30 minút. Ťuknutím naň sa otvorí NEBO AI pre zvolenú obec. Nastavenie zmeníte podržaním widgetu → Nastaviť.",
                13, MUTED, false), lp(-1, -2, 14));

        // dolny panel s tlacidlom Ulozit
        FrameLayout dock = new FrameLayout(this);
        // A vertical fade from transparent to the page colour, so content scrolling behind the
        // button fades out.
        dock.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x000A1419, 0xF20A1419, BG}));
        TextView save = text("Uložiť widget", 17, 0xFF06222C, true);
        save.setGravity(Gravity.CENTER);
        save.setBackground(round(ACCENT, dp(28), 0));
        save.setPadding(dp(20), dp(16), dp(20), dp(16));
        save.setElevation(dp(6));
        save.setOnClickListener(v -> done());
        dock.addView(save, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        root.addView(dock, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        // pas vo farbe pozadia pod stavovym riadkom
        final View topStrip = new View(this);
        topStrip.setBackgroundColor(BG);
        // Starts 0 tall; the insets listener sets it to the top inset so scrolled content never
        // shows under the status bar.
        root.addView(topStrip, new FrameLayout.LayoutParams(-1, 0, Gravity.TOP));

        setContentView(root);

        root.setOnApplyWindowInsetsListener((v, insets) -> {
            // The bottom inset covers the navigation bar and, while the keyboard is open, the
            // keyboard.
            int bot = insets.getSystemWindowInsetBottom();
            topStrip.getLayoutParams().height = insets.getSystemWindowInsetTop();
            topStrip.requestLayout();
            // ked je klavesnica otvorena, dolny panel sa skryje
            boolean present = Build.VERSION.SDK_INT >= 30
                    ? insets.isVisible(WindowInsets.Type.ime())
                    : bot > dp(150);
            // From API 30 keyboard visibility is queried directly; below that, a bottom inset over
            // 150 dp counts as an open keyboard. While it is open the dock is hidden.
            dock.setVisibility(present ? View.GONE : View.VISIBLE);
            // Bottom padding reserves 110 dp for the dock when it shows, or 16 dp when the
            // keyboard hides it, plus the bottom inset in both cases.
            page.setPadding(dp(18), dp(16) + insets.getSystemWindowInsetTop(), dp(18),
                    (present ? dp(16) : dp(110)) + bot);
            dock.setPadding(dp(18), dp(30), dp(18), dp(14) + bot);
            return insets;
        });

        // First full render of the preview and both galleries, using cached data.
        redraw(true);
        // Only on a fresh start, not a restore, with location mode on: capture the location and
        // schedule a second load 2.5 s later, or request permission first.
        if (b == null && cfg.here) {
            if (Loc.allowed(this)) {
                Loc.capture(this);
                ui.postDelayed(this::load, 2500);
            } else requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 7);
        }
        // Always fetch fresh weather for the current config; a delayed load that fires later
        // supersedes this one through loadSeq.
        load();
    }

    /**
     * Holds the search result rows; only search fills it, and short queries or picking a result
     * clear it.
     */
    private LinearLayout results;

    /** nahlad podla aktualneho vyberu (s panom podkladu a posuvnikom priehladnosti). */
    private void redraw(boolean theme) {
        // The "now" layout is a 180 dp square and the others are 340 by 180 dp. If the width
        // exceeds the screen minus 68 dp, both sides shrink by the same factor: on a 360 px screen
        // at density 1, maxW is 292, so w becomes 292 and h round(180·292/340) = 155.
        int w = cfg.layout.equals("now") ? dp(180) : dp(340), h = dp(180);
        int maxW = getResources().getDisplayMetrics().widthPixels - dp(68);
        if (w > maxW) { h = Math.round(h * (float) maxW / w); w = maxW; }
        // Works on a copy, so switching off animations for the drag preview never touches cfg.
        Widgets.Cfg shown = copy();
        if (!theme) shown.anim = false; // pri tahani posuvnikom kresli bez animacii
        View v = Widgets.build(this, data != null ? data.toString() : null, shown, 0,
                loading ? "načítavam…" : "bez pripojenia", w, h).apply(this, preview);
        // nahlad nereaguje na dotyk
        v.setOnClickListener(null);
        v.setClickable(false);
        preview.removeAllViews();
        preview.addView(v, new FrameLayout.LayoutParams(w, h));
        // An outline with the rendered widget's corner radius makes the elevation shadow follow
        // the rounded corners.
        final float r = Art.corner(dp, w, h);
        preview.setOutlineProvider(new ViewOutlineProvider() {
            public void getOutline(View view, Outline o) {
                o.setRoundRect(0, 0, view.getWidth(), view.getHeight(), r);
            }
        });
        preview.setElevation(dp(10));
        // During slider drags the galleries are left as they are; only calls with theme true
        // rebuild both.
        if (!theme) return;
        // galeria motivov po troch v riadku
        List<View> th = new ArrayList<>();
        for (int i = 0; i < Widgets.THEMES.length; i++) {
            // Each theme tile shows that theme in the "now" layout with big temperature off, so
            // the thumbnails differ only by theme.
            Widgets.Cfg c = copy(); c.theme = Widgets.THEMES[i]; c.layout = "now"; c.big = false;
            final String id = Widgets.THEMES[i];
            // A tile is selected when its id equals cfg.theme; tapping stores the id and redraws,
            // which rebuilds the tiles with the new selection.
            th.add(tile(Art.render(this, data, c, dp(150), dp(150), "…"), Widgets.THEME_NAMES[i],
                    id.equals(cfg.theme), dp(84), () -> { cfg.theme = id; redraw(true); }));
        }
        fill(themes, th, 3);
        // ukazky rozlozeni po dvoch v riadku
        List<View> lay = new ArrayList<>();
        for (int i = 0; i < Widgets.LAYOUTS.length; i++) {
            Widgets.Cfg c = copy(); c.layout = Widgets.LAYOUTS[i];
            final String id = Widgets.LAYOUTS[i];
            // "now" thumbnails are rendered at half width, 160 dp against 320 dp, which matches
            // its square shape.
            boolean narrow = id.equals("now");
            lay.add(tile(Art.render(this, data, c, narrow ? dp(160) : dp(320), dp(160), "…"),
                    Widgets.LAYOUT_NAMES[i], id.equals(cfg.layout), dp(72),
                    () -> { cfg.layout = id; redraw(true); }));
        }
        fill(layouts, lay, 2);
    }

    private void stageNote() {
        // Dark text on the light backdrop and light text on the dark one.
        wallNote.setTextColor(lightWall ? 0xFF33424A : 0xE6FFFFFF);
    }

    /** "tapeta" za nahladom widgetu a za dlazdicami */
    private GradientDrawable wallpaper() {
        // Returns a new drawable on each call, so the stage and every tile get their own instance,
        // and one tile's border or radius never shows on another.
        return new GradientDrawable(GradientDrawable.Orientation.TL_BR, lightWall
                ? new int[]{0xFFE9EEF5, 0xFFC9D6E6, 0xFFF2E3D5}
                : new int[]{0xFF2B2F6B, 0xFF6A3E7E, 0xFF1F6F80});
    }

    private void paintWall() {
        // Also called from the backdrop segments; the tile redraw is skipped while themes is null,
        // which is the case during onCreate before the galleries exist.
        GradientDrawable g = wallpaper();
        g.setCornerRadius(dp(26));
        stage.setBackground(g);
        // dlazdice maju pozadie tapety, preto sa prekreslia aj ony
        if (themes != null) redraw(true);
    }

    private void load() {
        final int mine = ++loadSeq;
        // The config is copied on the main thread, so the background fetch uses a snapshot that
        // later edits cannot change.
        final Widgets.Cfg c = copy();
        // loading is set only when there is no data to show; a refresh over existing data keeps
        // the preview as it is, and only the empty case needs an immediate redraw.
        loading = data == null;
        if (loading) redraw(true);
        new Thread(() -> {
            JSONObject d = null;
            // Any failure in fetching, merging the map or parsing leaves d null; the reply then
            // keeps the old data and just clears loading, so an empty preview shows the offline
            // caption.
            try { d = parse(Widgets.withMap(this, Widgets.fetchFor(this, c))); }
            catch (Exception ignored) {}
            final JSONObject res = d;
            ui.post(() -> {
                if (mine != loadSeq) return; // medzitym sa spustilo novsie nacitanie
                if (res != null) data = res;
                loading = false;
                showTown();
                redraw(true);
            });
        }).start();
    }

    /** obec na vrchu karty; mimo Slovenska aj s vysvetlenim v hlaske. */
    private void showTown() {
        boolean byHere = Widgets.byHere(this, cfg);
        // Four headings: location mode with data flagged "outside" shows the outside label and the
        // fallback town; location mode with data shows the located town; location mode without
        // data shows only the label; otherwise cfg.obec.
        boolean off = byHere && data != null && data.optBoolean("outside");
        townName.setText(off ? "Mimo Slovenska · " + data.optString("obec")
                : byHere && data != null ? "Podľa polohy · " + data.optString("obec")
                : byHere ? "Podľa polohy" : cfg.obec);
        // The explanatory message is only set here, never cleared, so it stays until say is called
        // again.
        if (off) say("Ste mimo Slovenska, widget ukazuje obec "
                + data.optString("obec") + ". Po návrate sa sám prepne späť na vašu polohu.");
    }

    @Override
    public void onRequestPermissionsResult(int rc, String[] p, int[] r) {
        // Both permission requests in this class use code 7, and only that code is handled.
        if (rc != 7) return;
        // On grant, location is captured and weather is loaded at once and again 2.5 s later, as
        // on the fresh-start path in onCreate.
        if (Loc.allowed(this)) { Loc.capture(this); load(); ui.postDelayed(this::load, 2500); }
        else {
            // On denial location mode is switched off; unchecking the switch also fires its
            // listener, which reloads the cache and weather for the saved town.
            cfg.here = false;
            if (hereSw != null) hereSw.setChecked(false);
            say("Bez povolenia polohy ostáva zvolená obec – môžete ju vyhľadať nižšie.");
            showTown();
        }
    }

    private void search(String q, int mine) {
        // A progress message appears at once; the reply replaces or clears it.
        say("Hľadám…");
        new Thread(() -> {
            JSONArray a = null;
            // The query is URL-encoded; any network or JSON error leaves a null array.
            try { a = new JSONArray(Widgets.get(Widgets.site(this) + "/api/app/hladat?q=" + Uri.encode(q))); }
            catch (Exception ignored) {}
            final JSONArray arr = a;
            ui.post(() -> {
                // An edit made since this search started makes the reply stale, so it is dropped
                // without touching the list.
                if (mine != seq) return;
                results.removeAllViews();
                if (arr == null) { say("Bez pripojenia – skúste znova."); return; }
                // An empty array shows a not-found message; otherwise the message is cleared.
                say(arr.length() == 0 ? "Nenašla sa žiadna obec." : "");
                // At most 8 entries are considered, and null entries among them are skipped
                // without being replaced, so fewer rows may appear.
                int n = Math.min(8, arr.length());
                for (int i = 0; i < n; i++) {
                    JSONObject o = arr.optJSONObject(i);
                    if (o == null) continue;
                    final String slug = o.optString("slug"), obec = o.optString("obec"),
                            okres = o.optString("okres");
                    LinearLayout row = new LinearLayout(this);
                    row.setOrientation(LinearLayout.VERTICAL);
                    row.setPadding(dp(14), dp(10), dp(14), dp(10));
                    row.setBackground(round(0xFF0E1C23, dp(14), 0));
                    row.addView(text(obec, 16, INK, true));
                    // The district line appears only when it is present and differs from the town
                    // name.
                    if (!okres.isEmpty() && !okres.equals(obec))
                        row.addView(text("okres " + okres, 13, MUTED, false));
                    row.setOnClickListener(v -> {
                        // The fields are set before the switch is unchecked, so its listener,
                        // which fires only if the switch was on, already sees the chosen town.
                        cfg.slug = slug; cfg.obec = obec; cfg.here = false;
                        if (hereSw != null) hereSw.setChecked(false);
                        results.removeAllViews(); say("");
                        // Cached data for the slug replaces data; the load below increments
                        // loadSeq, so any load started by the switch listener is discarded.
                        data = parse(Widgets.cached(this, slug));
                        showTown();
                        load();
                    });
                    results.addView(row, lp(-1, -2, 6));
                }
            });
        }).start();
    }

    @Override
    protected void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        // Stored as JSON under "cfg", the key onCreate reads back; cfg is null if onCreate
        // finished early.
        if (cfg != null) b.putString("cfg", cfg.json().toString());
    }

    private void done() {
        // A failure while rendering is ignored, so the broadcast, the result and finish still
        // happen; without fresh data the cached JSON is used.
        Widgets.save(this, widgetId, cfg);
        AppWidgetManager mgr = AppWidgetManager.getInstance(this);
        try { Widgets.show(this, mgr, widgetId, data != null ? data.toString() : Widgets.cachedFor(this, cfg), cfg, null); }
        catch (Exception ignored) {}
        // The update broadcast goes to the provider class chosen by Widgets.isWide and carries
        // only this widget id.
        sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(this, Widgets.isWide(this, widgetId) ? WidgetWide.class : WidgetSmall.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
        // RESULT_OK with the id reports successful setup to the host and replaces the CANCELED set
        // in onCreate.
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        finish();
    }

    // ---- zostavovacie drobnosti ----

    private LinearLayout card(LinearLayout parent, String title) {
        // Builds a rounded card with an uppercase accent title, appends it to parent with a 14 dp
        // top gap and returns it so the caller can add content.
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(round(CARD, dp(22), LINE));
        c.setPadding(dp(16), dp(14), dp(16), dp(16));
        TextView t = text(title.toUpperCase(), 12, ACCENT, true);
        t.setLetterSpacing(0.10f);
        c.addView(t, lp(-1, -2, 0));
        parent.addView(c, lp(-1, -2, 14));
        return c;
    }

    private LinearLayout grid(LinearLayout parent) {
        // An empty vertical container inside a card, later filled by fill.
        LinearLayout g = new LinearLayout(this);
        g.setOrientation(LinearLayout.VERTICAL);
        parent.addView(g, lp(-1, -2, 4));
        return g;
    }

    /** vykresli dlazdice do mriezky po `cols` v riadku; chybajuce bunky posledneho riadku
     *  vyplni prazdnymi view, aby dlazdice ostali rovnako siroke. */
    private void fill(LinearLayout g, List<View> tiles, int cols) {
        // Rows are rebuilt from scratch on each call. Zero width with weight 1 gives equal
        // columns, and a 10 dp gap goes before every column after the first; 5 tiles in 3 columns
        // give rows of 3 and 2, plus one blank view.
        g.removeAllViews();
        for (int i = 0; i < tiles.size(); i += cols) {
            LinearLayout row = new LinearLayout(this);
            for (int c = 0; c < cols; c++) {
                View t = i + c < tiles.size() ? tiles.get(i + c) : new View(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
                if (c > 0) lp.leftMargin = dp(10);
                row.addView(t, lp);
            }
            g.addView(row, lp(-1, -2, 10));
        }
    }

    /** obrazkova dlazdica: miniatura na tapete nad popiskom, vybrana s ramcekom */
    private View tile(Bitmap img, String name, boolean sel, int h, Runnable tap) {
        LinearLayout t = new LinearLayout(this);
        t.setOrientation(LinearLayout.VERTICAL);
        t.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout pic = new FrameLayout(this);
        GradientDrawable bg = wallpaper();
        bg.setCornerRadius(dp(18));
        if (sel) bg.setStroke(dp(3), ACCENT); // vyber sa hlasi ramcekom vo farbe akcentu
        pic.setBackground(bg);
        pic.setPadding(dp(8), dp(8), dp(8), dp(8));
        ImageView iv = new ImageView(this);
        iv.setImageBitmap(img);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // FIT_CENTER in a fixed-height box lets wide and square thumbnails share the same tile
        // height.
        pic.addView(iv, new FrameLayout.LayoutParams(-1, h));
        t.addView(pic, new LinearLayout.LayoutParams(-1, -2));
        // A selected tile gets a check mark and bold ink text; the others stay plain and muted.
        TextView label = text((sel ? "✓ " : "") + name, 13, sel ? INK : MUTED, sel);
        label.setGravity(Gravity.CENTER);
        label.setMaxLines(2);
        t.addView(label, lp(-1, -2, 6));
        t.setOnClickListener(v -> tap.run());
        return t;
    }

    private View toggle(String title, String sub, boolean on, Toggle cb) {
        // Title and subtitle on the left, the Switch as child 1 on the right, which onCreate
        // relies on; cb gets every checked change, including ones made by setChecked elsewhere.
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(10), 0, dp(4));
        LinearLayout txt = new LinearLayout(this);
        txt.setOrientation(LinearLayout.VERTICAL);
        txt.addView(text(title, 16, INK, true));
        txt.addView(text(sub, 13, MUTED, false));
        row.addView(txt, new LinearLayout.LayoutParams(0, -2, 1));
        Switch sw = new Switch(this);
        sw.setChecked(on);
        // Accent when checked and muted otherwise; the empty state set matches every remaining
        // state.
        sw.setThumbTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{ACCENT, MUTED}));
        sw.setTrackTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{0x885BC0DE, 0x553A4A52}));
        sw.setOnCheckedChangeListener((s, v) -> cb.on(v));
        row.addView(sw);
        row.setOnClickListener(v -> sw.toggle()); // dotyk na cely riadok prepne vypinac
        return row;
    }

    /**
     * Callback that receives the switch's new checked state.
     */
    interface Toggle { void on(boolean v); }

    private TextView segment(String label) {
        TextView t = text(label, 13, INK, true);
        t.setPadding(dp(14), dp(7), dp(14), dp(7));
        return t;
    }

    private void say(String s) {
        msg.setText(s);
        // An empty string hides the status line; any other text shows it.
        msg.setVisibility(s.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private TextView chip(String s) {
        TextView t = text(s, 13, INK, true);
        t.setBackground(round(0x66000000, dp(14), 0));
        t.setPadding(dp(12), dp(6), dp(12), dp(6));
        return t;
    }

    private TextView text(String s, int sp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextColor(color);
        // The size is given in sp, so text follows the user's font scale.
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        if (bold) t.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        return t;
    }

    private GradientDrawable round(int color, int r, int stroke) {
        // A 1 dp border is drawn only when a stroke colour is given; a stroke of 0 means no
        // border.
        return round(color, r, stroke, stroke != 0 ? dp(1) : 0);
    }

    private GradientDrawable round(int color, int r, int stroke, int sw) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(r);
        if (sw > 0) g.setStroke(sw, stroke);
        return g;
    }

    /**
     * Builds a separate Cfg from cfg's JSON text; previews and loads change or read this copy
     * instead of cfg.
     */
    private Widgets.Cfg copy() { return Widgets.Cfg.of(cfg.json().toString(), false); }

    private static JSONObject parse(String s) {
        // Null input or malformed JSON yields null, which callers treat as no data.
        if (s == null) return null;
        try { return new JSONObject(s); } catch (Exception e) { return null; }
    }

    /**
     * Width and height are pixels or the -1/-2 match and wrap constants; only the top margin is
     * converted from dp.
     */
    private LinearLayout.LayoutParams lp(int w, int h, int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
        lp.topMargin = dp(topDp);
        return lp;
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, dp(18) is 49.5, which rounds to 50.
     */
    private int dp(int d) { return Math.round(d * dp); }
}
