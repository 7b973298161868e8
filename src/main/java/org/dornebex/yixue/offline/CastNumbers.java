/*
 * Numbers records 1, 2, 3… in chronological order and tests whether a typed query names a given
 * number.
 */
package org.dornebex.yixue.offline;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** 按创建时刻为记录分配固定编号；匹配时只接受纯数字编号。 */
final class CastNumbers {
 static Map<String,Integer> index(List<JSONObject>casts){
  List<JSONObject>sorted=new ArrayList<>(casts);
  // A missing createdAt falls back to occurredAt, and equal times are ordered by id so the
  // numbering stays stable.
  sorted.sort(Comparator.comparing((JSONObject cast)->cast.optString("createdAt",cast.optString("occurredAt"))).thenComparing(cast->cast.optString("id")));
  Map<String,Integer>numbers=new HashMap<>();
  for(int i=0;i<sorted.size();i++)numbers.put(sorted.get(i).optString("id"),i+1);
  return numbers;
 }

 static boolean matches(String query,int number){
  String text=query.trim().replace('＃','#').replaceAll("[第条号\\s]","");
  // "第 12 条" normalizes to "12" and matches 12. "#012" becomes "012", which does not equal "12".
  return text.matches("#?[0-9]+")&&text.replace("#","").equals(String.valueOf(number));
 }
}
