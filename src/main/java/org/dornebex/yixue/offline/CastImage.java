/*
 * Renders a divination record as a PNG showing the primary hexagram and its changed counterpart
 * side by side, each with the text for the moving line. changed resolves the second hexagram,
 * either from a stored snapshot or by flipping one digit of the six-digit source code. write then
 * builds a Side for each and measures all text first, so the bitmap height is known before
 * drawing. All layout values are fixed pixels on a canvas 1440 wide.
 */
package org.dornebex.yixue.offline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.StaticLayout;

import java.io.IOException;
import java.io.OutputStream;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.json.JSONObject;

final class CastImage {
 static final int WIDTH=1440,INK=0xff252b38,MUTED=0xff657084,ACCENT=0xff41549d;
 /**
  * A stored "changed" object is returned as is. Otherwise movingLine is 1-based, so the index is
  * movingLine-1: "101010" with movingLine 2 flips index 1 and gives "111010", which is then looked
  * up through lib.code.
  */
 static JSONObject changed(JSONObject cast,Library lib){
  JSONObject stored=cast.optJSONObject("changed");if(stored!=null)return stored;String source=cast.optString("sourceCode");int line=cast.optInt("movingLine")-1;
  if(!source.matches("[01]{6}")||line<0||line>5)throw new IllegalArgumentException("占卜卦画或动爻无效。");
  String code=source.substring(0,line)+(source.charAt(line)=='1'?"0":"1")+source.substring(line+1);JSONObject node=lib.code(code);
  if(node==null)throw new IllegalArgumentException("未找到变卦。");return Json.obj("hexagramId",node.optString("id"));}
 static void write(JSONObject cast,Library lib,OutputStream out)throws IOException{
  int moving=cast.optInt("movingLine");if(moving<1||moving>6)throw new IllegalArgumentException("动爻无效。");
  Side[] sides={new Side(cast,lib,moving),new Side(changed(cast,lib),lib,moving)};
  StaticLayout subject=CaseImage.layout(CaseExport.plain(cast.optString("subject","未记录问占事项")),1296,44,INK,true,10);
  // top leaves room for the header and the wrapped subject. Both panels share the taller Side's
  // height, and the extra 138 holds the two footer lines drawn at total-108 and total-66.
  int top=230+subject.getHeight(),height=Math.max(sides[0].height,sides[1].height),total=top+height+138;
  Bitmap bitmap=Bitmap.createBitmap(WIDTH,total,Bitmap.Config.ARGB_8888);
  try{Canvas canvas=new Canvas(bitmap);Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);canvas.drawColor(0xfff6f7fb);
  CaseImage.text(canvas,"易学 · 占卜记录",72,46,1296,28,ACCENT,true,1);CaseImage.place(canvas,subject,72,100);
  // If the timestamp is not an ISO instant, the raw string is shown unchanged.
  String time=cast.optString("occurredAt",cast.optString("createdAt"));try{time=Instant.parse(time).atZone(ZoneId.of("Asia/Shanghai")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))+" 北京时间";}catch(Exception ignored){}
  CaseImage.text(canvas,time+"　·　数字 "+cast.optJSONArray("numbers")+"　·　第 "+moving+" 爻动",72,144+subject.getHeight(),1296,26,MUTED,false,2);
  // Each panel is 634 wide and starts at x=72 or x=734, which leaves 72 px at both outer edges of
  // the 1440 canvas.
  for(int i=0;i<2;i++){int x=72+i*662;Side side=sides[i];paint.setColor(0xffffffff);canvas.drawRoundRect(x,top,x+634,top+height,24,24,paint);
   CaseImage.text(canvas,(i==0?"本卦 · 动爻":"变卦 · 变爻")+" · "+side.label,x+32,top+25,570,29,ACCENT,true,1);int sy=top+94,row=6-moving,y=sy+2*(row*9+(row>=3?5:0));
   CaseImage.gua(canvas,side.code,x+32,sy,2f,paint);paint.setColor(0xffaa613c);canvas.drawRect(x+20,y,x+25,y+8,paint);
   CaseImage.text(canvas,side.name+"卦",x+174,top+88,428,42,INK,true,2);
   CaseImage.text(canvas,"上卦："+side.node.optString("upper")+"\n下卦："+side.node.optString("lower"),x+174,top+176,428,28,MUTED,false,2);
   int y2=top+300;paint.setColor(0xffeff1f7);canvas.drawRoundRect(x+20,y2-12,x+614,top+height-20,14,14,paint);CaseImage.place(canvas,side.original,x+32,y2);y2+=side.original.getHeight()+22;
   CaseImage.text(canvas,"译文",x+32,y2,570,24,ACCENT,true,1);CaseImage.place(canvas,side.translation,x+32,y2+36);}
  CaseImage.text(canvas,"本卦、变卦与对应动爻 · 原文优先采用记录快照，译文无快照时读取本机资料",72,total-108,1296,24,MUTED,false,1);
  CaseImage.text(canvas,"图片展示问占与卦象摘要；完整批注、核验及长文本请使用文字导出。",72,total-66,1296,24,MUTED,false,1);
  // The finally block recycles the bitmap whether compression succeeded or threw.
  if(!bitmap.compress(Bitmap.CompressFormat.PNG,100,out))throw new IOException("无法生成占卜图片。");
 }finally{bitmap.recycle();}}
 /**
  * Holds one panel's hexagram node, its measured text layouts and the pixel height needed to draw
  * it.
  */
 static final class Side{final JSONObject node;final StaticLayout original,translation;final String code,name,label;final int height;
  Side(JSONObject record,Library lib,int moving){node=lib.node(record.optString("hexagramId"));if(node==null)throw new IllegalArgumentException("未找到占卜配卦。");
   JSONObject line=lib.record(node,lib.movingRecord(node,moving));name=lib.name(node);code=node.optString("sourceCode");
   label=line==null?"第 "+moving+" 爻":line.optString("label");
   // Text stored on the record wins, with library text for the moving line as the fallback, or
   // empty if there is no line record. A side computed by changed carries only hexagramId, so it
   // reads library text.
   original=CaseImage.layout(CaseExport.plain(record.optString("original",line==null?"":lib.original(line))),570,36,INK,false,12);
   translation=CaseImage.layout(CaseExport.plain(record.optString("translation",line==null?"":lib.translation(line))),570,28,MUTED,false,14);
   // 406 covers the fixed parts above and between the two text blocks.
   height=406+original.getHeight()+translation.getHeight();}}
}
