/*
 * Replaces the activity frame's content with the given header, a position caption and a
 * fast-scrolling ListView of items of type T. The caller supplies a Binder, which builds or
 * recycles each row view, and a function giving each item's display number. That number feeds the
 * caption and the fast-scroll section labels. setItems swaps the data and resets the caption,
 * while position and restore capture and reapply the scroll offset. The Rows adapter reads the
 * outer rows field directly, so any replacement of rows must be followed by notifyDataSetChanged,
 * as setItems does.
 */
package org.dornebex.yixue.offline;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

final class NumberedList<T> {
    interface Binder<T> { View bind(T item, View reuse); }
    final ListView list; final Rows adapter; final TextView position; final Binder<T> binder; final ToIntFunction<T> number;
    /**
     * Replaced as a whole by setItems, never mutated in place.
     */
    List<T> rows = new ArrayList<>();

    NumberedList(MainActivity activity, LinearLayout header, Binder<T> binder, ToIntFunction<T> number) {
        this.binder=binder; this.number=number; adapter = new Rows();
        activity.pageScroll.removeView(header); // 重新采用前释放原父节点，防止同一个头部 View 被双重挂载。
        // Clears whatever page was shown before, so the frame holds only this window.
        activity.frame.removeAllViews();
        LinearLayout window = activity.ui.column();
        window.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); // 头部只占内容高度，大量条目由下方 list 自己滚动。
        position = activity.ui.small("");
        position.setPadding(activity.ui.dp(16),0,activity.ui.dp(16),activity.ui.dp(4));
        window.addView(position);
        list = new ListView(activity);
        list.setDivider(null);
        list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        list.setPadding(activity.ui.dp(16),0,activity.ui.dp(12),activity.ui.dp(16));
        list.setClipToPadding(false);
        list.setAdapter(adapter);
        list.setFastScrollEnabled(true);
        list.setFastScrollAlwaysVisible(true);
        list.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
        // Zero height with weight 1 gives the list all the height left below the header and
        // caption.
        window.addView(list,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        activity.frame.addView(window,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        // The caption names the numbers of the first and last visible rows. Example: 100 rows,
        // first = 10, visible = 8 gives last = 17. Math.max(1, visible) keeps last from falling
        // before first when nothing is reported visible.
        list.setOnScrollListener(new AbsListView.OnScrollListener(){@Override public void onScrollStateChanged(AbsListView view,int state){} @Override public void onScroll(AbsListView view,int first,int visible,int total){if(rows.isEmpty())position.setText("没有匹配的条目");else{int last=Math.min(rows.size()-1,first+Math.max(1,visible)-1);position.setText("当前 #"+NumberedList.this.number.applyAsInt(rows.get(Math.min(first,rows.size()-1)))+" – #"+NumberedList.this.number.applyAsInt(rows.get(last))+" · 共 "+rows.size()+" 条 · 拖动右侧滑条定位");}}});
    }
    /**
     * Copies the incoming list, so later changes to the caller's list do not reach the adapter.
     * The caption shows only the total until the next scroll callback.
     */
    void setItems(List<T> items){rows=new ArrayList<>(items);adapter.notifyDataSetChanged();position.setText(rows.isEmpty()?"没有匹配的条目":"共 "+rows.size()+" 条 · 拖动右侧滑条定位");}
    // 保存 firstVisiblePosition 与其 top 才能覆盖半行滚动。
    int[] position(){View first=list.getChildAt(0);return new int[]{list.getFirstVisiblePosition(),first==null?0:first.getTop()};}
    /**
     * post defers the call to a later message, after any layout already queued.
     */
    void restore(int[] value){list.post(()->list.setSelectionFromTop(value[0],value[1]));}

    final class Rows extends BaseAdapter implements SectionIndexer {
        @Override public int getCount(){return rows.size();}
        @Override public Object getItem(int p){return rows.get(p);}
        /**
         * Uses the position as the id, so ids do not follow items across setItems.
         */
        @Override public long getItemId(int p){return p;}
        @Override public View getView(int p,View reuse,ViewGroup parent){return binder.bind(rows.get(p),reuse);}
        // 快速滑动分段最多取 12 个均匀抽样的编号。
        @Override public Object[] getSections(){int max=Math.min(12,rows.size());String[] labels=new String[max];for(int i=0;i<max;i++){labels[i]="#"+number.applyAsInt(rows.get(rows.size()*i/max));}return labels;}
        /**
         * Inverse of the sampling above: with 30 rows, section 3 maps to 3·30/12 = 7, clamped to
         * the last row.
         */
        @Override public int getPositionForSection(int section){int max=Math.min(12,rows.size());return max==0?0:Math.min(rows.size()-1,Math.max(0,section)*rows.size()/max);}
        /**
         * With 30 rows, position 7 gives (8·12−1)/30 = 3 and position 6 gives 2. This agrees with
         * section 3 starting at row 7.
         */
        @Override public int getSectionForPosition(int position){int max=Math.min(12,rows.size());return rows.isEmpty()?0:Math.min(max-1,((Math.max(0,position)+1)*max-1)/rows.size());}
    }
}
