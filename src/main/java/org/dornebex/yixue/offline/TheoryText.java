/*
 * Turns LaTeX-style formula text into plain Unicode for a TextView: literal command replacements
 * first, then regex passes that unwrap text commands and rewrite subscripts and arrows, and last
 * the removal of escapes, delimiters and environment markers. Null becomes an empty string.
 */
package org.dornebex.yixue.offline;

final class TheoryText {
    static String format(String value) {
        // \not\parallel is replaced before \parallel in the table runs, which would otherwise
        // leave "\not∥".
        String result = (value == null ? "" : value)
                .replace("\\not\\parallel", "∦")
                .replace("\\mathcal S", "𝒮")
                .replace("\\mathcal C", "𝒞")
                .replace("\\mathcal P", "𝒫");
        // The table is applied in order with literal replace, so \big| has to come before \big,
        // which would otherwise leave a bare "|".
        String[][] symbols = {
                {"\\nsubseteq", "⊈"}, {"\\nsupseteq", "⊉"}, {"\\subsetneq", "⊊"},
                {"\\supsetneq", "⊋"}, {"\\subseteq", "⊆"}, {"\\supseteq", "⊇"},
                {"\\notin", "∉"}, {"\\neq", "≠"}, {"\\parallel", "∥"},
                {"\\forall", "∀"}, {"\\exists", "∃"}, {"\\varnothing", "∅"},
                {"\\land", "∧"}, {"\\lor", "∨"}, {"\\cap", "∩"}, {"\\cup", "∪"},
                {"\\iff", "⇔"}, {"\\times", "×"}, {"\\mid", "｜"}, {"\\in", "∈"},
                {"\\to", "→"}, {"\\vert", "｜"}, {"\\quad", "　"},
                {"\\big|", "｜"}, {"\\big", ""}, {"\\left", ""}, {"\\right", ""},
                {"\\,", " "}, {"\\;", " "}, {"\\!", ""}
        };
        for (String[] symbol : symbols) {
            result = result.replace(symbol[0], symbol[1]);
        }
        result = result.replaceAll("\\\\mathcal\\{S\\}", "𝒮")
                .replaceAll("\\\\mathcal\\{P\\}", "𝒫")
                .replaceAll("\\\\mathcal\\{C\\}", "𝒞");
        // [^{}]* only matches innermost braces, so each pass removes one level: \text{\textbf{x}}
        // needs two passes, and up to four levels are unwrapped.
        for (int i = 0; i < 4; i++) {
            result = result.replaceAll("\\\\(?:text|mathrm|textbf|textspecial)\\{([^{}]*)\\}", "$1");
        }
        for (int i = 0; i < 4; i++) {
            // x_{ij} becomes x[ij]; a single-character subscript written as x_i is left as it is.
            result = result.replaceAll("_\\{([^{}]+)\\}", "[$1]");
        }
        return result.replaceAll("\\\\xrightarrow\\{([^{}]+)\\}", " —[$1]→ ")
                .replace("\\{", "{")
                .replace("\\}", "}")
                .replace("\\[", "").replace("\\]", "")
                .replace("\\(", "").replace("\\)", "")
                .replace("$", "")
                .replace("\\ ", " ")
                .replaceAll("\\\\(?:begin|end)\\{[^}]+\\}", "")
                .trim();
    }
}
