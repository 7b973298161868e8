/*
 * Date input that accepts typed text or a calendar pick. value() returns the text passed through
 * DateRange.normalize. The compact form puts the label and a calendar icon in a header and leaves
 * out the select and clear buttons.
 */
package org.dornebex.yixue.offline;

import android.app.DatePickerDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.time.LocalDate;
import java.time.ZoneId;

/** 日期输入框，可手动输入或通过日历选择。 */
final class DateField{
 final EditText input;
 DateField(MainActivity activity,LinearLayout parent,String label,String value){this(activity,parent,label,value,false);}
 DateField(MainActivity activity,LinearLayout parent,String label,String value,boolean compact){Ui ui=activity.ui;if(compact){LinearLayout header=ui.row();header.addView(ui.small(label),new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));header.addView(new ActionIcon(activity,"calendar","选择"+label,()->pick(activity)),new LinearLayout.LayoutParams(ui.dp(32),ui.dp(32)));parent.addView(header);}input=ui.field(parent,compact?"":label+"（可留空）",value,false);input.setHint("点选日历，或输入 20261018 / 2026/10/18");if(compact){input.setTextSize(14);input.setHint("输入日期 / 日历");return;}LinearLayout actions=ui.row();parent.addView(actions);ui.action(actions,"选择日期",()->pick(activity));ui.action(actions,"清除日期",()->input.setText(""));}
 /**
  * Opens on the field's date when it parses as ISO, otherwise on today in Asia/Shanghai.
  * DatePickerDialog months start at 0, hence the -1 and +1, and the pick is written back in
  * yyyy-MM-dd form.
  */
 void pick(MainActivity activity){LocalDate today=LocalDate.now(ZoneId.of("Asia/Shanghai"));try{String value=value();if(!value.isEmpty())today=LocalDate.parse(value);}catch(Exception ignored){}new DatePickerDialog(activity,(picker,year,month,day)->input.setText(LocalDate.of(year,month+1,day).toString()),today.getYear(),today.getMonthValue()-1,today.getDayOfMonth()).show();}
 String value(){return DateRange.normalize(input.getText().toString());}
}
