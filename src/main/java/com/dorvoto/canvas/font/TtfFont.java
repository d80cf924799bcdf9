/*
 * Builds a fixed catalog of bundled TrueType font files and exposes it as display-ready TtfFont
 * entries, each with a numeric id and a name such as "Lato Bold Italic". The static initializer
 * records every asset under its family, weight and style through putFontFile, then createTtfFonts
 * picks up to four variants per family with bestFontMatch and registers them in the id table.
 * Callers must hand over a Context through initAll or init before any Typeface is built, because
 * loading reads the asset manager. Typefaces are loaded synchronously or on a two-thread pool,
 * cached by asset path and by display name, and delivered to listeners on the main thread.
 */
package com.dorvoto.canvas.font;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Static tables hold the catalog and caches shared by every instance, while each instance
 * describes one family, weight and style and the file chosen to draw it.
 */
public class TtfFont {

    /**
     * Set by initAll and used by getFont to initialise fonts created after startup; stays null
     * until initAll runs.
     */
    private static Context applicationContext;
    /**
     * Family name to every registered file of that family; bestFontMatch sorts these lists in
     * place, so their order changes after lookups.
     */
    private static Map<String, List<FontFile>>   allFontFiles = new HashMap();
    /**
     * Incremented by each constructor call, so ids follow construction order, which for the
     * startup catalog is HashMap iteration order rather than alphabetical order.
     */
    private static int                           nextFontId   = 0;
    /**
     * The sorted startup catalog returned by getAll; fonts made later by getFont are added to
     * ttfFonts but not to this array.
     */
    private static TtfFont[]                     userList;
    /**
     * Raw Typefaces keyed by asset path, so a regular font and its fake-italic sibling read the
     * same file only once.
     */
    private static final Map<String, Typeface>   families     = Collections.synchronizedMap(new HashMap());
    /**
     * Finished Typefaces keyed by display name, including the synthetic italic applied to
     * fake-italic fonts.
     */
    private static final Map<String, Typeface>   loaded       = Collections.synchronizedMap(new HashMap());
    /**
     * Every constructed font by id; the constructor adds itself, so getFont and getById also see
     * fonts created on demand.
     */
    private static Map<Integer, TtfFont>         ttfFonts     = new HashMap();
    /**
     * One pool of two worker threads shared by all fonts for asynchronous loading.
     */
    private static ExecutorService               service = Executors.newFixedThreadPool(2);
    private Context                              context;
    private String                               family;
    private FontFile                             derivedFont;
    /**
     * Bound to the main looper so listener callbacks always run on the main thread, whichever
     * worker did the loading.
     */
    private Handler                              handler = new Handler(Looper.getMainLooper());
    /**
     * True when no file with the requested slant exists and the upright file is slanted by the
     * platform instead.
     */
    private boolean                              fakeItalic;
    private int                                  id;
    private String                               name;
    /**
     * Listeners waiting for a load, keyed by display name; since an instance's name never changes,
     * this holds at most one list per instance.
     */
    private Map<String, List<LoadListener>>      pendingListeners  = new HashMap();
    private String                               style;
    private int                                  weight;

    static {
        // Java runs static initializers in textual order, so the maps and the id counter declared
        // above already exist when these registrations and the constructors called from
        // createTtfFonts run.
        putFontFile(
          "Josefin Slab",
          400,
          "normal",
          "fonts/josefin-slab/JosefinSlab-Regular.ttf");
        putFontFile(
          "Josefin Slab",
          400,
          "italic",
          "fonts/josefin-slab/JosefinSlab-Italic.ttf");
        putFontFile(
          "Josefin Slab",
          700,
          "normal",
          "fonts/josefin-slab/JosefinSlab-Bold.ttf");
        putFontFile(
          "Josefin Slab",
          700,
          "italic",
          "fonts/josefin-slab/JosefinSlab-BoldItalic.ttf");
        putFontFile(
          "PT Serif Caption",
          400,
          "normal",
          "fonts/pt-serif-caption/PT-Serif-Caption-regular.ttf");
        putFontFile(
          "PT Serif Caption",
          400,
          "italic",
          "fonts/pt-serif-caption/PT-Serif-Caption-italic.ttf");
        putFontFile(
          "Source Serif Pro",
          400,
          "normal",
          "fonts/source-serif-pro/Source-Serif-Pro-regular.ttf");
        putFontFile(
          "Source Serif Pro",
          700,
          "normal",
          "fonts/source-serif-pro/Source-Serif-Pro-700.ttf");
        putFontFile("PT Serif", 400, "normal", "fonts/pt-serif/PT-Serif-regular.ttf");
        putFontFile("PT Serif", 400, "italic", "fonts/pt-serif/PT-Serif-italic.ttf");
        putFontFile("PT Serif", 700, "normal", "fonts/pt-serif/PT-Serif-700.ttf");
        putFontFile(
          "PT Serif",
          700,
          "italic",
          "fonts/pt-serif/PT-Serif-700italic.ttf");

        putFontFile(
          "Ubuntu Condensed",
          400,
          "normal",
          "fonts/ubuntu-condensed/Ubuntu-Condensed-regular.ttf");

        putFontFile(
          "Roboto Condensed",
          400,
          "normal",
          "fonts/roboto-condensed/Roboto-Condensed-regular.ttf");
        putFontFile(
          "Roboto Condensed",
          400,
          "italic",
          "fonts/roboto-condensed/Roboto-Condensed-italic.ttf");
        putFontFile(
          "Roboto Condensed",
          700,
          "normal",
          "fonts/roboto-condensed/Roboto-Condensed-700.ttf");
        putFontFile(
          "Roboto Condensed",
          700,
          "italic",
          "fonts/roboto-condensed/Roboto-Condensed-700italic.ttf");
        putFontFile(
          "Ubuntu Mono",
          400,
          "normal",
          "fonts/ubuntu-mono/Ubuntu-Mono-regular.ttf");
        putFontFile(
          "Ubuntu Mono",
          400,
          "italic",
          "fonts/ubuntu-mono/Ubuntu-Mono-italic.ttf");
        putFontFile(
          "Ubuntu Mono",
          700,
          "normal",
          "fonts/ubuntu-mono/Ubuntu-Mono-700.ttf");
        putFontFile(
          "Ubuntu Mono",
          700,
          "italic",
          "fonts/ubuntu-mono/Ubuntu-Mono-700italic.ttf");
        putFontFile(
          "Roboto Mono",
          400,
          "normal",
          "fonts/roboto-mono/Roboto-Mono-regular.ttf");
        putFontFile(
          "Roboto Mono",
          400,
          "italic",
          "fonts/roboto-mono/Roboto-Mono-italic.ttf");
        putFontFile(
          "Roboto Mono",
          700,
          "normal",
          "fonts/roboto-mono/Roboto-Mono-700.ttf");
        putFontFile(
          "Roboto Mono",
          700,
          "italic",
          "fonts/roboto-mono/Roboto-Mono-700italic.ttf");
        putFontFile(
          "Merriweather Sans",
          400,
          "normal",
          "fonts/merriweather-sans/MerriweatherSans-Regular.ttf");
        putFontFile(
          "Merriweather Sans",
          400,
          "italic",
          "fonts/merriweather-sans/MerriweatherSans-Italic.ttf");
        putFontFile(
          "Merriweather Sans",
          700,
          "normal",
          "fonts/merriweather-sans/MerriweatherSans-Bold.ttf");
        putFontFile(
          "Merriweather Sans",
          700,
          "italic",
          "fonts/merriweather-sans/MerriweatherSans-BoldItalic.ttf");

        putFontFile("Roboto", 400, "normal", "fonts/roboto/Roboto-regular.ttf");
        putFontFile("Roboto", 400, "italic", "fonts/roboto/Roboto-italic.ttf");
        putFontFile("Roboto", 700, "normal", "fonts/roboto/Roboto-700.ttf");
        putFontFile("Roboto", 700, "italic", "fonts/roboto/Roboto-700italic.ttf");
        putFontFile(
          "Playfair Display",
          400,
          "normal",
          "fonts/playfair-display/Playfair-Display-regular.ttf");
        putFontFile(
          "Playfair Display",
          400,
          "italic",
          "fonts/playfair-display/Playfair-Display-italic.ttf");
        putFontFile(
          "Playfair Display",
          700,
          "normal",
          "fonts/playfair-display/Playfair-Display-700.ttf");

        putFontFile(
          "Playfair Display",
          700,
          "italic",
          "fonts/playfair-display/Playfair-Display-700italic.ttf");
        putFontFile(
          "Fira Mono",
          400,
          "normal",
          "fonts/fira-mono/FiraMono-Regular.ttf");
        putFontFile("Fira Mono", 700, "normal", "fonts/fira-mono/FiraMono-Bold.ttf");
        putFontFile(
          "Montserrat",
          400,
          "normal",
          "fonts/montserrat/Montserrat-Regular.ttf");
        putFontFile(
          "Montserrat",
          700,
          "normal",
          "fonts/montserrat/Montserrat-Bold.ttf");
        putFontFile(
          "PT Sans Narrow",
          400,
          "normal",
          "fonts/pt-sans-narrow/PT-Sans-Narrow-regular.ttf");
        putFontFile(
          "PT Sans Narrow",
          700,
          "normal",
          "fonts/pt-sans-narrow/PT-Sans-Narrow-700.ttf");
        putFontFile("Arvo", 400, "normal", "fonts/arvo/Arvo-Regular.ttf");
        putFontFile("Arvo", 400, "italic", "fonts/arvo/Arvo-Italic.ttf");
        putFontFile("Arvo", 700, "normal", "fonts/arvo/Arvo-Bold.ttf");
        putFontFile("Arvo", 700, "italic", "fonts/arvo/Arvo-BoldItalic.ttf");
        putFontFile(
          "Varela Round",
          400,
          "normal",
          "fonts/varela-round/Varela-Round-regular.ttf");
        putFontFile(
          "Josefin Sans",
          400,
          "normal",
          "fonts/josefin-sans/JosefinSans-Regular.ttf");
        putFontFile(
          "Josefin Sans",
          400,
          "italic",
          "fonts/josefin-sans/JosefinSans-Italic.ttf");
        putFontFile(
          "Josefin Sans",
          700,
          "normal",
          "fonts/josefin-sans/JosefinSans-Bold.ttf");
        putFontFile(
          "Josefin Sans",
          700,
          "italic",
          "fonts/josefin-sans/JosefinSans-BoldItalic.ttf");
        putFontFile("Oswald", 400, "normal", "fonts/oswald/Oswald-regular.ttf");
        putFontFile("Oswald", 700, "normal", "fonts/oswald/Oswald-700.ttf");
        putFontFile(
          "Droid Sans Mono",
          400,
          "normal",
          "fonts/droid-sans-mono/DroidSansMono.ttf");
        putFontFile(
          "Droid Serif",
          400,
          "normal",
          "fonts/droid-serif/DroidSerif.ttf");
        putFontFile(
          "Droid Serif",
          400,
          "italic",
          "fonts/droid-serif/DroidSerif-Italic.ttf");
        putFontFile(
          "Droid Serif",
          700,
          "normal",
          "fonts/droid-serif/DroidSerif-Bold.ttf");
        putFontFile(
          "Droid Serif",
          700,
          "italic",
          "fonts/droid-serif/DroidSerif-BoldItalic.ttf");
        putFontFile(
          "Roboto Slab",
          400,
          "normal",
          "fonts/roboto-slab/Roboto-Slab-regular.ttf");
        putFontFile(
          "Roboto Slab",
          700,
          "normal",
          "fonts/roboto-slab/Roboto-Slab-700.ttf");
        putFontFile("Ubuntu", 400, "normal", "fonts/ubuntu/Ubuntu-regular.ttf");
        putFontFile("Ubuntu", 400, "italic", "fonts/ubuntu/Ubuntu-italic.ttf");
        putFontFile("Ubuntu", 700, "normal", "fonts/ubuntu/Ubuntu-700.ttf");
        putFontFile("Ubuntu", 700, "italic", "fonts/ubuntu/Ubuntu-700italic.ttf");
        putFontFile("Cardo", 400, "normal", "fonts/cardo/Cardo-Regular.ttf");
        putFontFile("Cardo", 400, "italic", "fonts/cardo/Cardo-Italic.ttf");
        putFontFile("Cardo", 700, "normal", "fonts/cardo/Cardo-Bold.ttf");
        putFontFile(
          "Abril Fatface",
          400,
          "normal",
          "fonts/abril-fatface/AbrilFatface-Regular.ttf");
        putFontFile(
          "Open Sans Condensed",
          300,
          "normal",
          "fonts/open-sans-condensed/Open-Sans-Condensed-300.ttf");
        putFontFile(
                "Open Sans Condensed",
                300,
                "italic",
                "fonts/open-sans-condensed/Open-Sans-Condensed-300italic.ttf");
        putFontFile(
                "Open Sans Condensed",
                700,
                "normal",
                "fonts/open-sans-condensed/Open-Sans-Condensed-700.ttf");
        putFontFile("Domine", 400, "normal", "fonts/domine/Domine-Regular.ttf");
        putFontFile("Domine", 700, "normal", "fonts/domine/Domine-Bold.ttf");
        putFontFile(
          "PT Sans Caption",
          400,
          "normal",
          "fonts/pt-sans-caption/PT-Sans-Caption-regular.ttf");
        putFontFile(
          "PT Sans Caption",
          700,
          "normal",
          "fonts/pt-sans-caption/PT-Sans-Caption-700.ttf");
        putFontFile("Mallory", 400, "normal", "fonts/mallory/Mallory-Book.ttf");
        putFontFile(
          "Mallory",
          400,
          "italic",
          "fonts/mallory/Mallory-BookItalic.ttf");
        putFontFile("Mallory", 700, "normal", "fonts/mallory/Mallory-Bold.ttf");
        putFontFile(
          "Mallory",
          700,
          "italic",
          "fonts/mallory/Mallory-BoldItalic.ttf");
        putFontFile("Droid Sans", 400, "normal", "fonts/droid-sans/DroidSans.ttf");
        putFontFile(
          "Droid Sans",
          700,
          "normal",
          "fonts/droid-sans/DroidSans-Bold.ttf");
        putFontFile("Lato", 400, "normal", "fonts/lato/Lato-Regular.ttf");
        putFontFile("Lato", 400, "italic", "fonts/lato/Lato-Italic.ttf");
        putFontFile("Lato", 700, "normal", "fonts/lato/Lato-Bold.ttf");
        putFontFile("Lato", 700, "italic", "fonts/lato/Lato-BoldItalic.ttf");
        putFontFile(
          "Source Code Pro",
          400,
          "normal",
          "fonts/source-code-pro/Source-Code-Pro-regular.ttf");
        putFontFile(
          "Source Code Pro",
          700,
          "normal",
          "fonts/source-code-pro/Source-Code-Pro-700.ttf");
        putFontFile(
          "Playfair Display SC",
          400,
          "normal",
          "fonts/playfair-display-sc/Playfair-Display-SC-regular.ttf");
        putFontFile(
          "Playfair Display SC",
          400,
          "italic",
          "fonts/playfair-display-sc/Playfair-Display-SC-italic.ttf");
        putFontFile(
          "Playfair Display SC",
          700,
          "normal",
          "fonts/playfair-display-sc/Playfair-Display-SC-700.ttf");
        putFontFile(
          "Playfair Display SC",
          700,
          "italic",
          "fonts/playfair-display-sc/Playfair-Display-SC-700italic.ttf");
        putFontFile(
          "Bree Serif",
          400,
          "normal",
          "fonts/bree-serif/BreeSerif-Regular.ttf");
        putFontFile("PT Sans", 400, "normal", "fonts/pt-sans/PT-Sans-regular.ttf");
        putFontFile("PT Sans", 400, "italic", "fonts/pt-sans/PT-Sans-italic.ttf");
        putFontFile("PT Sans", 700, "normal", "fonts/pt-sans/PT-Sans-700.ttf");
        putFontFile("PT Sans", 700, "italic", "fonts/pt-sans/PT-Sans-700italic.ttf");
        putFontFile(
          "Merriweather",
          400,
          "normal",
          "fonts/merriweather/Merriweather-Regular.ttf");
        putFontFile(
          "Merriweather",
          400,
          "italic",
          "fonts/merriweather/Merriweather-Italic.ttf");
        putFontFile(
          "Merriweather",
          700,
          "normal",
          "fonts/merriweather/Merriweather-Bold.ttf");
        putFontFile(
          "Merriweather",
          700,
          "italic",
          "fonts/merriweather/Merriweather-BoldItalic.ttf");
        putFontFile(
          "Source Sans Pro",
          400,
          "normal",
          "fonts/source-sans-pro/Source-Sans-Pro-regular.ttf");
        putFontFile(
          "Source Sans Pro",
          400,
          "italic",
          "fonts/source-sans-pro/Source-Sans-Pro-italic.ttf");
        putFontFile(
          "Source Sans Pro",
          700,
          "normal",
          "fonts/source-sans-pro/Source-Sans-Pro-700.ttf");
        putFontFile(
          "Source Sans Pro",
          700,
          "italic",
          "fonts/source-sans-pro/Source-Sans-Pro-700italic.ttf");
        putFontFile("Varela", 400, "normal", "fonts/varela/Varela-regular.ttf");
        putFontFile("Karla", 400, "normal", "fonts/karla/Karla-Regular.ttf");
        putFontFile("Karla", 400, "italic", "fonts/karla/Karla-Italic.ttf");
        putFontFile("Karla", 700, "normal", "fonts/karla/Karla-Bold.ttf");
        putFontFile("Karla", 700, "italic", "fonts/karla/Karla-BoldItalic.ttf");
        putFontFile(
          "Open Sans",
          400,
          "normal",
          "fonts/open-sans/Open-Sans-regular.ttf");
        putFontFile(
          "Open Sans",
          400,
          "italic",
          "fonts/open-sans/Open-Sans-italic.ttf");
        putFontFile(
          "Open Sans",
          700,
          "normal",
          "fonts/open-sans/Open-Sans-700.ttf");
        putFontFile(
          "Open Sans",
          700,
          "italic",
          "fonts/open-sans/Open-Sans-700italic.ttf");

        // Must come after every putFontFile call, because createTtfFonts only sees families
        // already in allFontFiles.
        userList = createTtfFonts();
    }

    /**
     * Derives the display name from the arguments, assigns the next id and registers the instance
     * in ttfFonts, so each call adds a new entry even for a family, weight and style already
     * present.
     */
    public TtfFont(String family, int weight, String style, FontFile derivedFont,
      boolean fakeItalic) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(family);
        // Weights below 300 get " Light" and above 600 get " Bold"; 300 to 600 add nothing, so
        // weight 700 with an italic file gives "Lato Bold Italic", while weight 300 gives just
        // "Lato".
        if (weight < 300) {
            stringBuilder.append(" Light");
        }
        else {
            if (weight > 600) {
                stringBuilder.append(" Bold");
            }
        }
        // The italic suffix comes from the chosen file's style or the fake flag, not from the
        // style argument, so a font asked for as italic but matched to an upright file without the
        // flag is named upright.
        if ("italic".equals(derivedFont.style) || fakeItalic) {
            stringBuilder.append(" Italic");
        }
        this.family = family;
        this.weight = weight;
        this.style = style;
        // Post-increment means the first font gets id 0.
        this.id = nextFontId++;
        this.name = stringBuilder.toString();
        this.derivedFont = derivedFont;
        this.fakeItalic = fakeItalic;
        // Keyed by id, so getById can find this font from then on.
        ttfFonts.put(Integer.valueOf(this.id), this);
    }

    /**
     * Returns the registered file closest to the requested weight and style, trying fallbackFamily
     * when the family is unknown and returning null when neither family has files.
     */
    private static FontFile bestFontMatch(String family, int weight, final String style,
      String fallbackFamily) {
        // Zero or negative weights are treated as 400.
        if (weight <= 0) {
            weight = 400;
        }
        final int targetWeight = weight;
        List<FontFile> list = allFontFiles.get(family);
        // A known family is used as is; an unknown family with no fallback, or with a fallback
        // that is also unknown, yields null.
        if (list != null || fallbackFamily == null) {
            if (list == null) {
                return null;
            }
        }
        else {
            list = allFontFiles.get(fallbackFamily);
            if (list == null) {
                return null;
            }
        }
        // Closest weight first; on equal distance, files with the requested style win.
        Collections.sort(list, new Comparator<FontFile>() {
            // Example with a target of 700 italic and files 400 normal, 400 italic and 700 normal:
            // distances are 300, 300 and 0, so 700 normal sorts first; asking 400 italic would
            // score the two 400 files equally and put the italic one ahead.
            public int compare(FontFile fontFile, FontFile fontFile2) {
                int abs = Math.abs(fontFile.weight - targetWeight);
                int abs2 = Math.abs(fontFile2.weight - targetWeight);
                if (abs == abs2) {
                    return (!fontFile.style.equals(style) ? 1 : 0)
                      - (!fontFile2.style.equals(style) ? 1 : 0);
                }
                return abs - abs2;
            }
        });
        // The list has at least one entry because putFontFile only creates a family list when
        // adding a file to it.
        return (FontFile) list.get(0);
    }

    /**
     * Builds up to four entries per family (regular, italic, bold and bold italic) and returns
     * them sorted by family, then weight, then name.
     */
    private static TtfFont[] createTtfFonts() {
        List arrayList = new ArrayList();
        // With a single file, as a family holding only 400 normal, regular and italic both resolve
        // to that file, so an italic entry flagged fake is added and both bold entries are
        // skipped.
        for (String family : allFontFiles.keySet()) {
            FontFile regular = bestFontMatch(
              family,
              400,
              "normal",
              null);
            if (regular != null) {
                arrayList.add(
                  new TtfFont(family, 400, "normal", regular, false));
            }
            // Italic is added only when a regular match exists; when the closest italic is the
            // regular file itself, the entry is marked fake so the slant is synthesized.
            FontFile italic = bestFontMatch(family, 400, "italic", null);
            if (!(regular == null || italic == null)) {
                arrayList.add(
                  new TtfFont(
                    family,
                    400,
                    "italic",
                    italic,
                    italic == regular));
            }
            FontFile bold = bestFontMatch(
              family,
              700,
              "normal",
              null);
            // Bold is skipped when the nearest file to 700 is the regular one, so a family without
            // a heavier file gets no separate bold entry.
            if (!(bold == null || bold == regular)) {
                arrayList.add(
                  new TtfFont(
                    family,
                    700,
                    "normal",
                    bold,
                    false));
            }
            FontFile boldItalic = bestFontMatch(family, 700, "italic", null);
            // Bold italic depends on a real bold file, and is marked fake when the best italic
            // match for 700 is that same upright bold file, as for a family with 400 normal, 400
            // italic and 700 normal.
            if (!(bold == null || bold == regular || boldItalic == null)) {
                arrayList.add(
                  new TtfFont(
                    family,
                    700,
                    "italic",
                    boldItalic,
                    boldItalic == bold));
            }
        }
        // Family names compare case-sensitively, and within a weight the shorter name sorts first,
        // so "Arvo" precedes "Arvo Italic".
        Collections.sort(arrayList, new Comparator<TtfFont>() {
            public int compare(TtfFont fontPropertyFamily,
              TtfFont fontPropertyFamily2) {
                int compareTo = fontPropertyFamily.family.compareTo(
                  fontPropertyFamily2.family);
                if (compareTo == 0) {
                    compareTo = fontPropertyFamily.weight
                      - fontPropertyFamily2.weight;
                }
                if (compareTo == 0) {
                    return fontPropertyFamily.name.compareTo(fontPropertyFamily2.name);
                }
                return compareTo;
            }
        });
        return (TtfFont[]) arrayList.toArray(new TtfFont[arrayList.size()]);
    }

    /**
     * Hands the loaded Typeface to the main thread, where every waiting listener for this name is
     * called with fromCache false and the list is then cleared for later requests.
     */
    private synchronized void fireTypefaceLoaded(final String name,
      final Typeface typeface) {
        this.handler.post(new Runnable() {
            public void run() {
                List list = (List) TtfFont.this.pendingListeners.get(name);
                // Iterates by index over the list as it stands when the posted task runs on the
                // main thread.
                for (int i = 0; list != null && i < list.size(); i++) {
                    ((LoadListener) list.get(i)).onLoad(
                      TtfFont.this,
                      typeface,
                      false);
                }
                list.clear();
            }
        });
    }

    /**
     * Returns the shared array itself, so changes a caller makes to it are seen by later callers.
     */
    public static TtfFont[] getAll() {
        return userList;
    }

    public static TtfFont getById(int i) {
        return (TtfFont) ttfFonts.get(Integer.valueOf(i));
    }

    /**
     * Resolves through getFont, so it returns the cataloged regular Roboto entry or, if that is
     * missing, a new on-demand font.
     */
    public static TtfFont getDefault() {
        return getFont("Roboto", "normal", 400);
    }

    /**
     * Searches every registered font for a case-insensitive family and style match with the exact
     * weight; otherwise it creates and registers a new font, falling back to the Roboto files when
     * the family has none of its own, and a null family returns the default.
     */
    public static TtfFont getFont(String family, String style, int weight) {
        if (family != null) {
            // A linear scan over all registered fonts; the first match found in HashMap order
            // wins.
            for (TtfFont fontPropertyFamily : ttfFonts.values()) {
                if (fontPropertyFamily.getFamily().equalsIgnoreCase(family)
                  && fontPropertyFamily.getStyle().equalsIgnoreCase(style)
                  && fontPropertyFamily.getWeight() == weight) {
                    return fontPropertyFamily;
                }
            }
            // Constructing this font registers it in ttfFonts, so the same request later finds it
            // in the scan above instead of creating another.
            TtfFont fontPropertyFamily2 = new TtfFont(family,
              weight,
              style,
              bestFontMatch(family, weight, style, "Roboto"),
              false);
            // Fonts created before initAll has run are left without a context and need init before
            // their Typeface is read.
            if (applicationContext != null) {
                fontPropertyFamily2.init(applicationContext);
            }
            return fontPropertyFamily2;
        }
        return getDefault();
    }

    /**
     * Stores the application context for later on-demand fonts and initialises every font
     * registered so far; it must run before getTypeface on those fonts.
     */
    public static final synchronized void initAll(Context context) {
        applicationContext = context.getApplicationContext();
        for (TtfFont fontPropertyFamily : ttfFonts.values()) {
            fontPropertyFamily.init(applicationContext);
        }
    }

    /**
     * Appends one file record to its family's list, creating the list on first use; registering
     * the same arguments twice adds two records.
     */
    private static void putFontFile(String family, int weight, String style,
      String path) {
        FontFile fontFile = new FontFile();
        fontFile.family = family;
        fontFile.weight = weight;
        fontFile.style = style;
        fontFile.path = path;
        List<FontFile> list = allFontFiles.get(family);
        if (list == null) {
            list = new ArrayList();
            allFontFiles.put(family, list);
        }
        list.add(fontFile);
    }

    public String getFamily() {
        return this.family;
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getStyle() {
        return this.style;
    }

    /**
     * Returns the finished Typeface from the name cache, or builds it from the shared path cache
     * or the asset itself, applies the synthetic slant for fake italics and caches the result; it
     * reads the context set by init.
     */
    public Typeface getTypeface() {
        Typeface typeface = (Typeface) loaded.get(getName());
        if (typeface == null) {
            // Looked up by path so several display variants backed by one file load it only once.
            typeface = (Typeface) families.get(this.derivedFont.path);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(
                  context.getAssets(),
                  this.derivedFont.path);
                families.put(this.derivedFont.path, typeface);
            }
            if (isFakeItalic()) {
                // Typeface.ITALIC asks the platform to synthesize the slant on the loaded file.
                typeface = Typeface.create(typeface, Typeface.ITALIC);
            }
            // Cached under the display name, so a later request for this variant skips both the
            // asset read and the slant step.
            loaded.put(getName(), typeface);
        }
        return typeface;
    }

    /**
     * Calls the listener at once with fromCache true when the Typeface is already cached;
     * otherwise queues the listener and starts at most one background load for all waiters.
     */
    public synchronized void getTypeface(LoadListener loadListener) {
        Typeface typeface = (Typeface) loaded.get(getName());
        if (typeface != null) {
            // This callback runs on the caller's thread, unlike the queued path, which always
            // calls back on the main thread.
            loadListener.onLoad(this, typeface, true);
        }
        else {
            List list = (List) this.pendingListeners.get(getName());
            if (list == null) {
                list = new ArrayList();
                this.pendingListeners.put(getName(), list);
            }
            // The same listener object is queued only once per pending load.
            if (!list.contains(loadListener)) {
                list.add(loadListener);
            }
            // Only the first waiter starts a load; later listeners join the list and are notified
            // by that single load's callback.
            if (list.size() <= 1) {
                service.submit(new Runnable() {
                    public void run() {
                        // Runs on a pool thread, so the synchronous getTypeface work happens off
                        // the caller's thread before the result is posted to the main thread.
                        TtfFont.this.fireTypefaceLoaded(
                          TtfFont.this.getName(),
                          TtfFont.this.getTypeface());
                    }
                });
            }
        }
    }

    public int getWeight() {
        return this.weight;
    }

    /**
     * Stores the application context rather than the given one, so the font does not hold on to
     * the passed context.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * True when the display variant slants an upright file, as decided by createTtfFonts.
     */
    public boolean isFakeItalic() {
        return this.fakeItalic;
    }

    /**
     * One registered asset file with its family, weight and style; bestFontMatch compares these
     * records by identity to detect when two variants share a file.
     */
    private static class FontFile {

        String family;
        String path;
        String style;
        int    weight;

        FontFile() {
        }

        /**
         * Produces path, style and weight separated by spaces, as "fonts/arvo/Arvo-Bold.ttf normal
         * 700".
         */
        public String toString() {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(this.path);
            stringBuilder.append(" ");
            stringBuilder.append(this.style);
            stringBuilder.append(" ");
            stringBuilder.append(this.weight);
            return stringBuilder.toString();
        }
    }

    /**
     * fromCache is true only for the immediate callback from the cache hit in getTypeface, and
     * false for callbacks after a background load.
     */
    public interface LoadListener {
        void onLoad(TtfFont font, Typeface typeface, boolean fromCache);
    }
}
