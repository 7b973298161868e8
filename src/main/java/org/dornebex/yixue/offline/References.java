/*
 * Turns raw text with cross-reference markup into display text plus clickable link spans. text
 * walks each ref, eqref or hyperref match and strips other markup from the text between matches
 * through ReadingMarks.Projection. It then appends a label for each match, which find resolves
 * against the library's hexagram nodes and their records.
 */
package org.dornebex.yixue.offline;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class References {
    static final Pattern LINK = Pattern.compile("(?:H~|~)?\\\\(?:ref|eqref)\\{([^}]+)\\}|\\\\hyperref\\[([^]]+)\\]\\{([^{}]+)\\}");
    static final class Target { final String hexagram, record, label; Target(String hexagram, String record, String label) { this.hexagram = hexagram; this.record = record; this.label = label; } }
    static final class Link { final int start, end; final Target target; Link(int start, int end, Target target) { this.start = start; this.end = end; this.target = target; } }
    static final class Text { final String value; final List<Link> links; Text(String value, List<Link> links) { this.value = value; this.links = links; } }

    /**
     * When a reference follows H~ and the preceding text already ends with the reference name,
     * that name is cut so it is not shown twice: see fooH~\ref{foo} yields "see " followed by the
     * label. An unresolved name is shown with an unmatched marker and gets no Link, while a
     * hyperref keeps its own label.
     */
    static Text text(Library lib, String raw) { StringBuilder out = new StringBuilder(); List<Link> links = new ArrayList<>(); Matcher m = LINK.matcher(raw); int last = 0; while (m.find()) { String ref = m.group(1) != null ? m.group(1) : m.group(2); Target target = find(lib, ref); int outputStart = m.start(); if (m.group().startsWith("H~") && raw.substring(last, outputStart).endsWith(ref)) outputStart -= ref.length(); String plain = new ReadingMarks.Projection(raw.substring(last, outputStart)).text; out.append(plain); int start = out.length(); out.append(m.group(3) != null ? m.group(3) : target == null ? ref + "（引用未匹配）" : target.label); if (target != null) links.add(new Link(start, out.length(), target)); last = m.end(); } out.append(new ReadingMarks.Projection(raw.substring(last)).text); return new Text(out.toString(), links); }

    /**
     * A record: name of the form h-101010-3 becomes h-101010:3 before the record search. If no
     * record matches, the lookup falls through to nodes matched by id, by source name, or by name
     * with or without the 卦 suffix.
     */
    static Target find(Library lib, String name) { String ref = name.trim(); if (ref.startsWith("hex:")) ref = ref.substring(4); if (ref.startsWith("record:")) { String wanted = ref.substring(7).replaceFirst("^(h-[01]{6})-([0-9]+)$", "$1:$2"); for (JSONObject entry : Library.items(lib.nodes)) { JSONObject record = lib.record(entry, wanted); if (record != null) return new Target(entry.optString("id"), wanted, lib.name(entry) + "卦 · " + record.optString("label")); } } JSONObject direct = lib.node(ref); if (direct != null) return new Target(ref, "", lib.name(direct) + "卦"); for (JSONObject entry : Library.items(lib.nodes)) if (ref.equals(entry.optString("sourceName")) || ref.equals(lib.name(entry)) || ref.equals(lib.name(entry) + "卦")) return new Target(entry.optString("id"), "", lib.name(entry) + "卦"); return null; }
}
