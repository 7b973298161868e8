/*
 * Places reader notes on a passage whose source text carries markup. Projection strips bold,
 * special and reference markup while recording where each source index lands. resolve filters
 * notes and personal entries by anchor, projects each valid anchor into a Range through those
 * offsets, then cuts all ranges at their start and end points into Segments naming the entries
 * that cover each piece. Whole-record notes and notes that cannot be anchored go to Result.extra,
 * and the latter are flagged unplaced.
 */
package org.dornebex.yixue.offline;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class ReadingMarks {
    /**
     * Group 1 is the kept text of a bold or special command; group 2 is a reference name, and any
     * Han run plus H~ before it is consumed with the match and so dropped.
     */
    static final Pattern TOKENS = Pattern.compile("\\\\(?:textspecial|textbf)\\{([^{}]*)\\}|(?:[\\p{IsHan}]+H~)?\\\\ref\\{([^}]+)\\}");

    static final class Projection {
        final String text;
        // Maps each index of the source text to its index in the stripped text.
        final int[] offsets;
        /**
         * Indices inside a match clamp to the span of the kept inner text: for a\textbf{bc}d,
         * indices 1 to 10 map to 1, index 11 maps to 2, and indices 12 and 13 map to 3, giving
         * abcd.
         */
        Projection(String source) { StringBuilder out = new StringBuilder(); offsets = new int[source.length() + 1]; Matcher m = TOKENS.matcher(source); int last = 0; while (m.find()) { while (last < m.start()) { offsets[last] = out.length(); out.append(source.charAt(last++)); } int group = m.group(1) != null ? 1 : 2; int innerStart = m.start(group), innerEnd = m.end(group); int output = out.length(); for (int i = m.start(); i <= m.end(); i++) offsets[i] = output + Math.max(0, Math.min(i - innerStart, innerEnd - innerStart)); out.append(m.group(group)); last = m.end(); } while (last < source.length()) { offsets[last] = out.length(); out.append(source.charAt(last++)); } offsets[source.length()] = out.length(); text = out.toString(); }
        /**
         * Takes the last source index that maps exactly to the projected one, which is the spot
         * just before kept text rather than before markup; start(1) above is 10, and the result is
         * 0 if nothing matches.
         */
        int start(int projected) { int result = 0; for (int i = 0; i < offsets.length && offsets[i] <= projected; i++) if (offsets[i] == projected) result = i; return result; }
        /**
         * Takes the first source index whose projection reaches the given one, so end(3) above is
         * 12, and source 10 to 12 covers bc.
         */
        int end(int projected) { for (int i = 0; i < offsets.length; i++) if (offsets[i] >= projected) return i; return offsets.length - 1; }
    }

    static final class Entry {
        final String kind;
        final JSONObject value;
        boolean unplaced;
        Entry(String kind, JSONObject value) { this.kind = kind; this.value = value; }
        String body() { return value.optString(kind.equals("word") ? "definition" : "body"); }
    }

    static final class Range {
        final int start, end; final Entry entry;
        Range(int start, int end, Entry entry) { this.start = start; this.end = end; this.entry = entry; }
    }

    static final class Segment {
        final int start, end; final List<Entry> entries;
        Segment(int start, int end, List<Entry> entries) { this.start = start; this.end = end; this.entries = entries; }
    }

    static final class Result {
        final Projection projection;
        final List<Segment> segments = new ArrayList<>();
        final List<Entry> extra = new ArrayList<>();
        Result(String text) { projection = new Projection(text); }
    }

    static Result resolve(String text, String recordId, String side, List<JSONObject> notes, List<JSONObject> personal) {
        Result result = new Result(text);
        List<Range> ranges = new ArrayList<>();
        for (JSONObject note : notes) addNote(result, ranges, text, recordId, side, note, "annotation");
        for (JSONObject entry : personal) addNote(result, ranges, text, recordId, side, entry, "personal");
        TreeSet<Integer> boundaries = new TreeSet<>();
        for (Range range : ranges) { boundaries.add(range.start); boundaries.add(range.end); }
        List<Integer> points = new ArrayList<>(boundaries);
        for (int i = 1; i < points.size(); i++) {
            int start = points.get(i - 1), end = points.get(i); List<Entry> active = new ArrayList<>();
            // Each overlapping range's entry is listed once per segment, compared by identity.
            for (Range range : ranges) if (range.start < end && range.end > start && !active.contains(range.entry)) active.add(range.entry);
            // Gaps between notes that no range covers produce no segment.
            if (!active.isEmpty()) result.segments.add(new Segment(start, end, active));
        }
        return result;
    }

    private static void addNote(Result result, List<Range> ranges, String text, String recordId, String side, JSONObject note, String kind) {
        JSONObject anchor = note.optJSONObject("anchor");
        // A missing side counts as original.
        if (anchor == null || !anchor.optString("recordId").equals(recordId) || !anchor.optString("side", "original").equals(side)) return;
        Entry entry = new Entry(kind, note); int start = anchor.optInt("start", -1), end = anchor.optInt("end", -1);
        if (note.optString("scope").equals("record") || (start == 0 && end == text.length() && text.equals(anchor.optString("quote")))) { result.extra.add(entry); return; }
        // Anchor offsets index the raw marked-up text, so detached notes, bad bounds or a changed
        // quote leave the note unplaced.
        if (note.optBoolean("detached") || start < 0 || end <= start || end > text.length() || !text.substring(start, end).equals(anchor.optString("quote"))) { entry.unplaced = true; result.extra.add(entry); return; }
        // An anchor lying wholly inside stripped markup projects to an empty span and is unplaced.
        int projectedStart = result.projection.offsets[start], projectedEnd = result.projection.offsets[end]; if (projectedEnd > projectedStart) ranges.add(new Range(projectedStart, projectedEnd, entry)); else { entry.unplaced = true; result.extra.add(entry); }
    }
}
