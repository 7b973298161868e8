/*
 * Builds the glossary list, detail and edit pages on the activity's page stack. Entries come from
 * GlossaryCatalog, which combines the bundle's "glossary" array with the publication view's
 * "glossary" object. Saves and deletions both write into the publication's "glossary" override
 * object, keyed by entry id, and store it under "meta"/"publication". The list page filters by the
 * query on each debounced keystroke, and a row opens the detail page, which links to edit and
 * delete. An ICU alphabetic index supplies the initial letter used for grouping and for pinyin
 * matching.
 */
package org.dornebex.yixue.offline;

import android.graphics.Typeface;
import android.icu.text.AlphabeticIndex;
import android.icu.text.Transliterator;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

final class GlossaryScreens {
    private final MainActivity activity;
    private final Ui ui;
    private final Library lib;
    /**
     * Built once per instance and shared by both Alphabetizer callbacks.
     */
    private final AlphabeticIndex.ImmutableIndex<Void> index;
    private final GlossaryCatalog catalog;
    /**
     * Kept on the instance rather than the page, so a rebuilt list page starts with the last
     * search already filled in and applied.
     */
    private String query = "";

    GlossaryScreens(MainActivity activity) {
        this.activity = activity;
        ui = activity.ui;
        lib = activity.lib;
        // Chinese-locale buckets group Han terms by pinyin initial; the English labels add Latin
        // letters for terms written in Latin script.
        index = new AlphabeticIndex<Void>(Locale.CHINA).addLabels(Locale.ENGLISH).buildImmutableIndex();
        catalog = new GlossaryCatalog(new GlossaryCatalog.Alphabetizer() {
            @Override
            public String initial(String term) {
                // Maps a term to its bucket label, uppercased, so each initial is a single
                // uppercase letter or whatever label the index uses for its overflow bucket.
                return index.getBucket(index.getBucketIndex(term)).getLabel().toUpperCase(Locale.ROOT);
            }

            @Override
            public String latin(String text) {
                // Before API 29 there is no Transliterator, so the fallback is only the lowercased
                // initial, and pinyin search then matches just one letter.
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? Api29.latin(text) : initial(text).toLowerCase(Locale.ROOT);
            }
        });
    }

    String initial(JSONObject entry) {
        return catalog.initial(entry);
    }

    List<JSONObject> entries() {
        // The catalog receives both sources; the publication view's object holds the local
        // overrides written by edit and delete.
        return catalog.entries(lib.bundle.optJSONArray("glossary"), lib.publicationView().optJSONObject("glossary"));
    }

    void show() {
        LinearLayout page = activity.page("\u901a\u7528\u5b57\u8bcd \u00b7 \u641c\u7d22\u4e0e\u7d22\u5f15");
        page.addView(ui.title("\u5b57\u8bcd\u91ca\u4e49"));
        page.addView(ui.small("\u70b9\u6309\u6216\u4e0a\u4e0b\u6ed1\u52a8\u53f3\u4fa7\u9996\u5b57\u6bcd\uff0c\u5b9a\u4f4d\u5230\u5bf9\u5e94\u5206\u7ec4\uff1b\u5176\u4ed6\u8bcd\u6761\u4ecd\u5b8c\u6574\u4fdd\u7559\u3002"));
        EditText search = ui.field(page, "", query, false);
        search.setHint("\u641c\u7d22\u5b57\u8bcd\u3001\u91ca\u4e49\u6216\u62fc\u97f3\u9996\u5b57\u6bcd");
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Passing null opens the editor in add mode.
        ui.button(page, "\u6dfb\u52a0\u5b57\u8bcd", () -> activity.go(() -> edit(null)));
        TextView results = ui.small("");
        page.addView(results);
        // Loaded once per show; later searches re-filter this same list, so saved changes appear
        // only when the page is rebuilt.
        List<JSONObject> all = entries();
        // The row factory reuses a recycled WordRow when given one and rebinds it, rather than
        // building a new view per entry.
        IndexedList<JSONObject> list = new IndexedList<>(activity, page, (JSONObject entry, View reused) -> {
            WordRow row = reused instanceof WordRow ? (WordRow) reused : new WordRow();
            row.bind(entry);
            return row;
        });
        showResults(all, list, results);
        // Keystrokes are debounced against the list view, and the query is trimmed before
        // filtering.
        search.addTextChangedListener(ReaderScreens.watcher(() -> activity.debounce(list.list, () -> {
            query = search.getText().toString().trim();
            showResults(all, list, results);
        })));
    }

    void showResults(List<JSONObject> all, IndexedList<JSONObject> list, TextView results) {
        List<JSONObject> filtered = new ArrayList<>();
        for (JSONObject entry : all) if (catalog.matches(entry, query, "")) filtered.add(entry);
        results.setText("\u5171 " + filtered.size() + " \u4e2a\u8bcd\u6761 \u00b7 \u5b8c\u6574\u5217\u8868" + (filtered.isEmpty() ? "\n\u6ca1\u6709\u627e\u5230\u5339\u914d\u7684\u5b57\u8bcd\uff0c\u53ef\u641c\u7d22\u5176\u4ed6\u5173\u952e\u8bcd\u3002" : ""));
        // Entries are grouped by the same initial shown on the detail page.
        list.setItems(filtered, this::initial, true);
    }

    void detail(JSONObject shown) {
        // The entry is looked up again by id, so a page rebuilt after an edit shows what is stored.
        JSONObject entry = entries().stream().filter(candidate -> candidate.optString("id").equals(shown.optString("id"))).findFirst().orElse(shown);
        LinearLayout page = activity.page("\u5b57\u8bcd\u91ca\u4e49");
        page.addView(ui.title(entry.optString("term")));
        page.addView(ui.small(initial(entry) + " \u00b7 \u62fc\u97f3\u9996\u5b57\u6bcd\u5206\u7c7b"));
        TextView body = ui.text(entry.optString("definition"), 18);
        body.setTextIsSelectable(true);
        ui.card(page).addView(body);
        ui.section(page, "\u7ecf\u6587\u4e2d\u7684\u7528\u4f8b");
        // Finds each record in the texts that contains the term, giving the node, the record and
        // the matching text.
        List<Library.Occurrence> occurrences = lib.occurrences(entry.optString("term"));
        page.addView(ui.small("\u5171 " + occurrences.size() + " \u6761\u5366\u8f9e\u6216\u723b\u8f9e\u539f\u6587\u5305\u542b\u6b64\u5b57\u8bcd"));
        ui.paged(page, occurrences, (LinearLayout list, Library.Occurrence occurrence) -> ui.listItem(list, lib.name(occurrence.node) + "\u5366 \u00b7 " + occurrence.record.optString("label"), occurrence.text, () -> activity.go(() -> {
            // The reader fields are set before detail runs, so the reader opens on its first tab
            // focused on this record, with the term passed along.
            activity.reader.detailTab = 0;
            activity.reader.focusRecord = occurrence.record.optString("id");
            activity.reader.detail(occurrence.node.optString("id"), entry.optString("term"));
        })));
        ui.button(page, "\u7f16\u8f91\u5b57\u8bcd\u4e0e\u91ca\u4e49", () -> activity.go(() -> edit(entry)));
        // Deletion goes through a confirmation dialog before anything is written.
        ui.button(page, "\u5220\u9664\u6b64\u5b57\u8bcd", () -> activity.confirm("\u5220\u9664\u5b57\u8bcd", entry.optString("term") + "\u5c06\u4ece\u672c\u673a\u5b57\u8bcd\u8868\u79fb\u9664\u3002", () -> {
            JSONObject publication = lib.publication();
            JSONObject overrides = publication.optJSONObject("glossary");
            // The first local change creates the override object inside the publication.
            if (overrides == null) {
                overrides = new JSONObject();
                Json.put(publication, "glossary", overrides);
            }
            // Stores null under the entry's id; the catalog's merge decides how that hides the
            // entry.
            Json.put(overrides, entry.optString("id"), null);
            activity.store.save("meta", "publication", publication);
            // Returns from the detail page after the save.
            activity.onBackPressed();
        }));
    }

    void edit(JSONObject old) {
        LinearLayout page = activity.page(old == null ? "\u6dfb\u52a0\u5b57\u8bcd" : "\u7f16\u8f91\u5b57\u8bcd");
        EditText term = ui.field(page, "\u5b57\u8bcd", old == null ? "" : old.optString("term"), false);
        EditText definition = ui.field(page, "\u91ca\u4e49", old == null ? "" : old.optString("definition"), true);
        // Index 0 means automatic, 1 to 26 are A to Z, and 27 is "#".
        String[] labels = new String[28];
        labels[0] = "\u81ea\u52a8\u8bc6\u522b\u62fc\u97f3\u9996\u5b57\u6bcd";
        for (int i = 0; i < 26; i++) labels[i + 1] = String.valueOf((char) ('A' + i));
        labels[27] = "# \u00b7 \u5176\u4ed6";
        String current = old == null ? "" : old.optString("initial");
        // A stored "#" selects 27, a stored "C" selects 'C' - 'A' + 1 = 3, and an empty or any
        // other value selects 0.
        int selected = current.equals("#") ? 27 : current.matches("[A-Z]") ? current.charAt(0) - 'A' + 1 : 0;
        Spinner category = ui.spinner(page, "\u5206\u7c7b\uff08\u591a\u97f3\u5b57\u53ef\u624b\u52a8\u6307\u5b9a\uff09", labels, selected);
        ui.button(page, "\u4fdd\u5b58\u5b57\u8bcd", () -> {
            // Both fields are required after trimming; the save stops with an error if either is
            // blank.
            if (term.getText().toString().trim().isEmpty() || definition.getText().toString().trim().isEmpty()) {
                activity.error("\u8bf7\u586b\u5199\u5b57\u8bcd\u548c\u91ca\u4e49\u3002");
                return;
            }
            // New entries get a random id with a local prefix; existing entries keep their id, so
            // saving replaces the same override key.
            JSONObject entry = old == null ? Json.obj("id", "word-local-" + UUID.randomUUID()) : Json.copy(old);
            Json.put(entry, "term", term.getText().toString().trim());
            Json.put(entry, "definition", definition.getText().toString().trim());
            // Position 0 stores an empty initial (automatic), 27 stores "#", and any other
            // position stores its letter, for example 3 gives "C".
            Json.put(entry, "initial", category.getSelectedItemPosition() == 0 ? "" : category.getSelectedItemPosition() == 27 ? "#" : labels[category.getSelectedItemPosition()]);
            JSONObject publication = lib.publication();
            JSONObject overrides = publication.optJSONObject("glossary");
            if (overrides == null) {
                overrides = new JSONObject();
                Json.put(publication, "glossary", overrides);
            }
            Json.put(overrides, entry.optString("id"), entry);
            activity.store.save("meta", "publication", publication);
            activity.ui.toast("\u5b57\u8bcd\u5df2\u4fdd\u5b58\u3002");
            activity.onBackPressed();
        });
    }

    /**
     * List row that IndexedList recycles; value always holds the entry from the last bind.
     */
    final class WordRow extends LinearLayout {
        JSONObject value;
        final TextView term;
        final TextView definition;

        WordRow() {
            super(activity);
            setOrientation(VERTICAL);
            LinearLayout card = ui.card(this);
            term = ui.text("", 17);
            term.setTypeface(null, Typeface.BOLD);
            definition = ui.small("");
            card.addView(term);
            card.addView(definition);
            card.setFocusable(true);
            card.setBackground(ui.ripple(ui.paper, 20, true));
            card.setOnClickListener(view -> {
                if (value != null) {
                    // The entry is captured at click time, so detail opens whatever entry the row
                    // showed when it was tapped.
                    JSONObject current = value;
                    activity.go(() -> detail(current));
                }
            });
        }

        void bind(JSONObject entry) {
            value = entry;
            term.setText(entry.optString("term"));
            definition.setText(entry.optString("definition"));
        }
    }

    private static final class Api29 {
        /**
         * Converts Han text to Latin and then folds accented letters to plain ASCII.
         */
        private static final Transliterator TRANSLITERATOR = Transliterator.getInstance("Han-Latin; Latin-ASCII");

        static String latin(String text) {
            // Lowercases and removes everything except a to z and 0 to 9, so the syllables of a
            // term run together for matching.
            return TRANSLITERATOR.transliterate(text).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        }
    }
}
