/*
 * An EditText that shows a drawn cross at its end only while it holds text. Tapping the cross, or
 * using the matching accessibility action, empties the field. The text watcher keeps the cross in
 * sync, and touch handling uses the same length check to decide whether a press belongs to the
 * cross.
 */
package org.dornebex.yixue.offline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;

/** 只有内容存在时才显示清除按钮并响应清空触控。 */
final class ClearEditText extends EditText{
 /**
  * An existing framework id, reused as this view's custom accessibility action id.
  */
 private static final int CLEAR=android.R.id.checkbox;
 /**
  * clearing marks a press that began on the cross, and downY stores its starting height so drags
  * can be rejected.
  */
 private final Drawable cross;private boolean clearing;private float downY;
 /**
  * The cross is 18 dp square and is stroked from 27% to 73% of its size, with a stroke width of at
  * least 1 px.
  */
 ClearEditText(Context context,int color){super(context);int px=Math.round(18*getResources().getDisplayMetrics().density);cross=new Drawable(){final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);public void draw(Canvas c){paint.setColor(color);paint.setStrokeWidth(Math.max(1,px/9f));float a=px*.27f,b=px*.73f;c.drawLine(a,a,b,b,paint);c.drawLine(a,b,b,a,paint);}public int getOpacity(){return PixelFormat.TRANSLUCENT;}public void setAlpha(int alpha){paint.setAlpha(alpha);}public void setColorFilter(ColorFilter filter){paint.setColorFilter(filter);}};cross.setBounds(0,0,px,px);setCompoundDrawablePadding(Math.round(4*getResources().getDisplayMetrics().density));addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int start,int count,int after){}public void onTextChanged(CharSequence s,int start,int before,int count){update();}public void afterTextChanged(Editable s){}});update();}
 private void update(){setCompoundDrawables(null,null,length()>0?cross:null,null);}
 /**
  * The hit area starts at the cross's left edge, including the drawable padding. Once a press
  * starts there, every event is consumed until up or cancel. The field is cleared only if the
  * release is still inside and moved vertically less than the touch slop.
  */
 @Override public boolean onTouchEvent(MotionEvent event){int edge=getWidth()-getPaddingRight()-cross.getBounds().width()-getCompoundDrawablePadding();boolean inside=length()>0&&event.getX()>=edge;if(event.getActionMasked()==MotionEvent.ACTION_DOWN&&inside){clearing=true;downY=event.getY();return true;}if(clearing){if(event.getActionMasked()==MotionEvent.ACTION_UP){clearing=false;if(inside&&Math.abs(event.getY()-downY)<ViewConfiguration.get(getContext()).getScaledTouchSlop()){setText("");requestFocus();performClick();}}else if(event.getActionMasked()==MotionEvent.ACTION_CANCEL)clearing=false;return true;}return super.onTouchEvent(event);}
 @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info){super.onInitializeAccessibilityNodeInfo(info);if(length()>0)info.addAction(new AccessibilityNodeInfo.AccessibilityAction(CLEAR,"清空输入"));}
 /**
  * Clears the field whatever its current length, since only the action id is checked.
  */
 @Override public boolean performAccessibilityAction(int action,Bundle args){if(action==CLEAR){setText("");return true;}return super.performAccessibilityAction(action,args);}
}
