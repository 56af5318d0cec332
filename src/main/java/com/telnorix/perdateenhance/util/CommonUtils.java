/*
 * Static helpers for string resources, for reordering model lists by a numeric string field, and
 * for splitting and testing strings. The sort helpers key a HashMap by the field parsed as a long,
 * so a non-numeric value throws NumberFormatException and two records with the same value cannot
 * both survive.
 */
package com.telnorix.perdateenhance.util;

import android.app.Activity;
import android.util.Log;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.model.Moment;
import com.telnorix.perdateenhance.model.NoteRecord;
import com.telnorix.perdateenhance.model.UserInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class CommonUtils {
	
	/**
	 * The first call, while Contants.appContext is null, stores this activity's application
	 * context there; every later call resolves through that stored context, so the passed activity
	 * is then unused.
	 */
	public static String getAppString(Activity context, int resourceId){
		String stringValue = null;
		if(Contants.appContext != null){
			stringValue = Contants.appContext.getResources().getString(resourceId);
		}else{
			Contants.appContext = context.getApplicationContext();
			stringValue = context.getResources().getString(resourceId);
		}
		return stringValue;
	}

	/**
	 * Returns records ascending by getLikes parsed as a long; a null input gives an empty list,
	 * and among records with equal values only the last is kept, so the result can be shorter than
	 * the input.
	 */
	public static List<Moment> sortRecordsById(List<Moment> records) {
		List<Moment> list = new ArrayList<Moment>();
		
		Map<Long,Moment> recordMap = new HashMap<Long, Moment>();
		
		if(records == null){
			Log.i("CommonUtils","list 为空退出");
			return list;
		}
		
		for (int i = 0; i < records.size(); i++) {
			recordMap.put(Long.parseLong(records.get(i).getLikes()), records.get(i));
		}
		
		Set<Long> keys = recordMap.keySet();
		long[] recordIds = new long[recordMap.size()];
		Iterator<Long> iter = keys.iterator();
		int size = 0;
		while (iter.hasNext()) {
			long id = iter.next();
			recordIds[size++] = id;
		}
		// 将记录ID进行升序排序
		Arrays.sort(recordIds);
		for (int i = 0; i < recordIds.length; i++) {
			list.add(recordMap.get(recordIds[i]));
		}
		return list;
	}
	
	
	
	/**
	 * Sorts the ids ascending and reads them back from the end for descending order. A duplicate
	 * id maps to the last note holding it, and that note is added once per occurrence.
	 */
	public static List<NoteRecord> sortNotesByIdDesc(List<NoteRecord> notes){
		List<NoteRecord> list = null;
		if(notes != null && notes.size() > 0){
			Map<Long,NoteRecord> orderMap = new HashMap<Long, NoteRecord>();
			Long[] ids = new Long[notes.size()];
			for (int i = 0; i < ids.length; i++) {
				long noteid = Long.parseLong(notes.get(i).getNoteId());
				orderMap.put(noteid, notes.get(i));
				ids[i] = noteid;
			}
			Arrays.sort(ids);
			list = new ArrayList<NoteRecord>();
			for (int i = ids.length-1; i >=0; i--) {
				list.add(orderMap.get(ids[i]));
			}
		}else{
			list = new ArrayList<NoteRecord>();
		}
		return list;
	}
	
	
	/**
	 * Same descending scheme as sortNotesByIdDesc, keyed on getLevel parsed as a long; null or
	 * empty input yields an empty list.
	 */
	public static List<UserInfo> sortEntriesByIdDesc(List<UserInfo> entries){
		List<UserInfo> list = null;
		if(entries != null && entries.size() > 0){
			Map<Long,UserInfo> orderMap = new HashMap<Long, UserInfo>();
			Long[] ids = new Long[entries.size()];
			for (int i = 0; i < ids.length; i++) {
				long recordId = Long.parseLong(entries.get(i).getLevel());
				orderMap.put(recordId, entries.get(i));
				ids[i] = recordId;
			}
			Arrays.sort(ids);
			list = new ArrayList<UserInfo>();
			for (int i = ids.length-1; i >=0; i--) {
				list.add(orderMap.get(ids[i]));
			}
		}else{
			list = new ArrayList<UserInfo>();
		}
		return list;
	}
	
	/**
	 * Blank, null or literal "null" input gives an empty list; StringTokenizer drops empty tokens,
	 * so "a,,b" yields just a and b.
	 */
	public static List<String> splitCommaList(String commaList){
		List<String> list = new ArrayList<String>();
		if(!isBlankOrNull(commaList)){
			StringTokenizer st = new StringTokenizer(commaList,",");
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				list.add(token);
			}
		}
		return list;
	}
	
	/**
	 * 字符是否为空或 null
	 * @param str
	 * @return
	 */
	public static boolean isBlankOrNull(String str){
		// The word null in any letter case, with or without surrounding whitespace, also counts as
		// blank, so " Null " returns true.
		return (str == null || "".equals(str.trim()) || "NULL".equals(str.trim().toUpperCase()))? true : false;
	}
	
	/**
	 * <b>是否为数字<br></b>
	 * @param str
	 * @return
	 */
	public static boolean isDigits(String str){
		 // The * quantifier lets an empty string match, so "" returns true, while a sign or
		 // decimal point makes the result false.
		 Pattern pattern = Pattern.compile("[0-9]*"); 
		 return pattern.matcher(str).matches();   
	}
}
