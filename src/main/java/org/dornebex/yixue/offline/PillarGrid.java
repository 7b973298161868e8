/*
 * Lays out four pillar cards in a two-by-two grid. Each card shows the hexagram the library
 * returns for that pillar's ganzhi string, or a placeholder when it returns null. Cards are
 * ordered row by row, so card index 0–3 matches LABELS. The selected index is highlighted, and
 * tapping a card that has a hexagram reports its index through the callback.
 */
package org.dornebex.yixue.offline;

import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class PillarGrid {
    static final String[] LABELS={"年柱","月柱","日柱","时柱"};

    static LinearLayout[] cells(Ui ui, LinearLayout parent) {
        LinearLayout[] cards=new LinearLayout[4];
        // 两行两列，左右等权。
        for(int row=0;row<2;row++){LinearLayout line=ui.row();line.setBaselineAligned(false);for(int column=0;column<2;column++){LinearLayout card=ui.column();LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1);params.setMargins(ui.dp(column==0?0:4),0,ui.dp(column==0?4:0),0);line.addView(card,params);cards[row*2+column]=card;}parent.addView(line);}
        return cards;
    }

    static void render(Ui ui, Library library, LinearLayout parent, JSONArray pillars, int selected, boolean current, IntConsumer callback) {
        LinearLayout[] cards=cells(ui,parent);
        for(int i=0;i<4;i++){
            // A null array gives an empty string, and optString also returns an empty string for a
            // missing index.
            String ganzhi=pillars==null?"":pillars.optString(i);
            JSONObject hexagram=library.pillar(ganzhi);
            LinearLayout card=ui.card(cards[i]);card.setPadding(ui.dp(14),ui.dp(12),ui.dp(14),ui.dp(12));
            card.setBackground(ui.ripple(i==selected?ui.wash:ui.paper,20,true));
            // The current marker can appear only on index 3, the hour pillar.
            TextView label=ui.text(LABELS[i]+(current&&i==3?" · 当前":""),14);label.setTextColor(i==selected?ui.accent:ui.muted);card.addView(label);
            if(hexagram==null){
                // 未详之柱不排卦象，仅显示占位。
                TextView missing=ui.text("—",19);missing.setMinHeight(ui.dp(65));card.addView(missing);
                TextView name=ui.text("未详",19);name.setTypeface(null,Typeface.BOLD);card.addView(name);
                // Placeholder cards get no click listener or focus, so they cannot report a
                // selection.
                card.addView(ui.small("不排此柱卦象"));card.setContentDescription(LABELS[i]+"未详，不排卦");
            }else{
                card.addView(new GuaView(ui.activity,hexagram.optString("sourceCode"),0),new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,ui.dp(65)));
                TextView name=ui.text(library.name(hexagram)+"卦",19);name.setTypeface(null,Typeface.BOLD);card.addView(name);
                card.addView(ui.small(ganzhi+" · 上"+hexagram.optString("upper")+" 下"+hexagram.optString("lower")));
                // picked is a final copy of i for the lambda to capture.
                final int picked=i;card.setSelected(i==selected);card.setFocusable(true);
                card.setContentDescription(LABELS[i]+"，"+ganzhi+"，"+library.name(hexagram)+"卦");
                card.setOnClickListener(v->callback.accept(picked));
            }
        }
    }
}
