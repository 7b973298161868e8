/*
 * Replaces the activity's page content with a ListView that shows items under letter headings,
 * with an AlphabetRail for jumping between letters. setItems swaps in a new AlphabetSections,
 * which the anonymous adapter reads for every count, view type and row view, and then refreshes
 * the rail's letters. Scrolling and rail taps keep the rail's selected letter and the list
 * position in step. The caller's header either scrolls as a list header or stays pinned above the
 * list, and position and restore save and reapply the scroll offset.
 */
package org.dornebex.yixue.offline;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

final class IndexedList<T> {
    /**
     * Builds or refills the view for one item row, where reuse is a recycled item-row view or
     * null; whatever it returns is shown as the row.
     */
    interface Binder<T> { View bind(T item, View reuse); }

    final MainActivity activity;
    final Binder<T> binder;
    final ListView list;
    final AlphabetRail rail;
    /**
     * Starts empty so the adapter reports zero rows before the first setItems. It is replaced as a
     * whole, never edited in place.
     */
    AlphabetSections<T> sections = new AlphabetSections<>(Collections.emptyList(), item -> "#", true);

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override public int getCount() { return sections.rows.size(); }
        @Override public Object getItem(int position) { return sections.rows.get(position); }
        @Override public long getItemId(int position) { return position; }
        // Headings are type 0 and items are type 1, so ListView only hands a recycled heading to a
        // heading row and a recycled item view to the binder.
        @Override public int getViewTypeCount() { return 2; }
        @Override public int getItemViewType(int position) { return sections.rows.get(position).heading() ? 0 : 1; }
        // Returning false here makes ListView consult isEnabled, which disables heading rows so
        // they cannot be tapped or selected.
        @Override public boolean areAllItemsEnabled() { return false; }
        @Override public boolean isEnabled(int position) { return !sections.rows.get(position).heading(); }

        @Override public View getView(int position, View reuse, ViewGroup parent) {
            AlphabetSections.Row<T> row = sections.rows.get(position);
            if (!row.heading()) return binder.bind(row.item, reuse);
            // A recycled view for a heading row is a TextView from an earlier heading; otherwise a
            // new small label is made.
            TextView heading = reuse instanceof TextView ? (TextView) reuse : activity.ui.small("");
            // The "#" bucket gets a catch-all caption, and every other letter is shown followed by
            // a pinyin-initial caption.
            heading.setText(row.letter.equals("#") ? "# · 其他" : row.letter + " · 拼音首字母");
            heading.setTypeface(null, Typeface.BOLD);
            heading.setPadding(activity.ui.dp(4), activity.ui.dp(22), 0, activity.ui.dp(6));
            return heading;
        }
    };

    IndexedList(MainActivity activity, LinearLayout header, Binder<T> binder) {
        this(activity, header, binder, false);
    }

    IndexedList(MainActivity activity, LinearLayout header, Binder<T> binder, boolean keepHeaderVisible) {
        this.activity = activity;
        this.binder = binder;
        // A view can have only one parent, so the header is detached from the page scroll view and
        // the frame is emptied before either is reused below.
        activity.pageScroll.removeView(header);
        activity.frame.removeAllViews();
        list = new ListView(activity);
        list.setDivider(null);
        list.setDividerHeight(0);
        list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // Lets rows scroll into the padding area instead of being clipped at its edge.
        list.setClipToPadding(false);
        list.setPadding(activity.ui.dp(16), activity.ui.dp(8), activity.ui.dp(52), activity.ui.dp(24));
        // A pinned header sits outside the list, so it needs its own side and top padding. A
        // scrolling header already sits inside the list's padding, so only its bottom gap is set.
        header.setPadding(keepHeaderVisible ? activity.ui.dp(16) : 0, keepHeaderVisible ? activity.ui.dp(8) : 0,
                keepHeaderVisible ? activity.ui.dp(16) : 0, activity.ui.dp(12));
        // The header is added as a non-selectable header view. From then on, getHeaderViewsCount
        // offsets every adapter position in onScroll and jump.
        if (!keepHeaderVisible) list.addHeaderView(header, null, false);
        list.setAdapter(adapter);
        if (keepHeaderVisible) {
            LinearLayout wrapper = activity.ui.column();
            wrapper.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // A zero height with weight 1 gives the list all the space left below the pinned
            // header.
            wrapper.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            activity.frame.addView(wrapper, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            activity.frame.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // The rail is created once the list exists; tapping a letter calls jump.
        rail = new AlphabetRail(activity, this::jump);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) { }
            @Override public void onScroll(AbsListView view, int firstVisibleItem,
                                           int visibleItemCount, int totalItemCount) {
                // firstVisibleItem counts header views, so the header count is subtracted. While a
                // scrolling header is at the top, this passes -1 to letterAt.
                rail.select(sections.letterAt(firstVisibleItem - list.getHeaderViewsCount()));
            }
        });
    }

    void setItems(List<T> visible, Function<T, String> keyOf, boolean groupHeadings) {
        sections = new AlphabetSections<>(visible, keyOf, groupHeadings);
        // The adapter is notified first so the list redraws from the new sections. The rail is
        // then reset, and the list returns to the top.
        adapter.notifyDataSetChanged();
        rail.setLetters(sections.letters());
        rail.select(sections.letterAt(0));
        list.setSelection(0);
    }

    void jump(String letter) {
        // A negative position means the letter has no section, so the tap does nothing.
        int position = sections.position(letter);
        if (position < 0) return;
        // Adds the header offset and places the row at the top padding, so the heading lands just
        // below the padding instead of under it.
        list.setSelectionFromTop(position + list.getHeaderViewsCount(), list.getPaddingTop());
        rail.select(letter);
    }

    /**
     * Returns the first visible list position (headers included) and that child's top in pixels.
     * The offset is 0 while no child is laid out.
     */
    int[] position() {
        View first = list.getChildAt(0);
        return new int[]{list.getFirstVisiblePosition(), first == null ? 0 : first.getTop()};
    }

    void restore(int[] saved) {
        // Posted so it runs after the list has laid out its current rows. saved must be the pair
        // produced by position().
        list.post(() -> list.setSelectionFromTop(saved[0], saved[1]));
    }
}
