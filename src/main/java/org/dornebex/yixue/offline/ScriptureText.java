/*
 * Builds a LaTeX body covering every node in the library. Each node becomes a chapter labelled by
 * its sourceCode, followed by its records in depth-first order. All text from the library passes
 * through YilinText.tex before it is inserted. Because \segtitle is defined with \providecommand,
 * a document that already defines it keeps its own version.
 */
package org.dornebex.yixue.offline;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScriptureText {
    static String latex(Library library) {
        StringBuilder out = new StringBuilder(
                "% 六十四卦 · 当前本机原文、译文与注释\n"
                        + "\\providecommand{\\segtitle}[1]{\\subsection*{#1}}\n");
        for (JSONObject node : Library.items(library.nodes)) {
            out.append("\n\\chapter{").append(YilinText.tex(library.name(node) + "卦"))
                    .append("}\n\\label{classic:")
                    .append(node.optString("sourceCode"))
                    .append("}\n");
            records(library, node.optJSONArray("records"), out);
        }
        return out.toString();
    }

    /**
     * Recursively appends each record in order: its label as a \segtitle, then its original text,
     * a translation paragraph only when the translation is non-empty, and each annotation as a
     * footnote. The record's children come last, so they follow the parent's notes.
     */
    static void records(Library library, JSONArray records,
                        StringBuilder out) {
        for (JSONObject item : Library.items(records)) {
            out.append("\n\\segtitle{")
                    .append(YilinText.tex(item.optString("label")))
                    .append("}\n")
                    .append(YilinText.tex(library.original(item)))
                    .append("\n");
            String translation = library.translation(item);
            if (!translation.isEmpty()) {
                out.append("\n\\paragraph{译文}\n")
                        .append(YilinText.tex(translation)).append("\n");
            }
            for (JSONObject note : library.annotations(item.optString("id"))) {
                // When a note has a quote, the footnote reads quote, a full-width colon, then
                // body; otherwise it is the body alone.
                out.append("\\footnote{")
                        .append(YilinText.tex(
                                (note.optString("quote").isEmpty() ? "" :
                                        note.optString("quote") + "：")
                                        + note.optString("body")))
                        .append("}\n");
            }
            records(library, item.optJSONArray("children"), out);
        }
    }
}
