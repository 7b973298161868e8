/*
 * Dialog for choosing several collections. The selected ids live in one set that outlives list
 * rebuilds, so checks survive when a new collection is created. Button listeners are attached
 * after show, so the dialog stays open until a confirm succeeds.
 */
package org.dornebex.yixue.offline;

import android.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.json.JSONObject;

/** 多选归属对话框；新建后自动勾选。 */
final class CollectionPicker{
 static void show(MainActivity activity,String title,Supplier<List<JSONObject>> source,Function<String,String> createAndReturnCollectionId,Collection<String> initial,Consumer<Set<String>> confirm){
  // A new LinkedHashSet built from initial, so the caller's collection is not modified and order
  // is kept.
  Ui ui=activity.ui;LinkedHashSet<String> selected=new LinkedHashSet<>(initial);
  LinearLayout content=ui.column();content.setPadding(ui.dp(16),ui.dp(8),ui.dp(16),ui.dp(12));content.addView(ui.small("可勾选多个；新建后自动勾选，点击应用完成。"));LinearLayout list=ui.column();content.addView(list);
  ScrollView scroll=new ScrollView(activity);scroll.addView(content);
  // Re-reads source on every rebuild and restores each box from selected.
  Runnable rebuild=()->{list.removeAllViews();List<JSONObject> items=source.get();if(items.isEmpty())list.addView(ui.small("尚无收藏夹，可点击下方“新建”。"));for(JSONObject item:items){String id=item.optString("id");ui.check(list,item.optString("name"),selected.contains(id)).setOnCheckedChangeListener((button,checked)->{if(checked)selected.add(id);else selected.remove(id);});}};
  // With null listeners AlertDialog would dismiss on any button, so the real handlers replace them
  // in the show listener.
  AlertDialog dialog=new AlertDialog.Builder(activity).setTitle(title).setView(scroll).setNegativeButton("取消",null).setNeutralButton("新建",null).setPositiveButton("应用选择",null).create();
  // confirm receives a copy of the set. If confirm throws, its message is shown and the dialog
  // stays open.
  dialog.setOnShowListener(i->{ui.colorButton(dialog.getButton(AlertDialog.BUTTON_POSITIVE),"应用选择");dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v->activity.prompt("新建标签 / 收藏夹","",name->{String id=createAndReturnCollectionId.apply(name);selected.add(id);rebuild.run();}));dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{try{confirm.accept(new LinkedHashSet<>(selected));dialog.dismiss();}catch(Exception e){activity.error(e.getMessage());}});});
  rebuild.run();dialog.show();}
}
