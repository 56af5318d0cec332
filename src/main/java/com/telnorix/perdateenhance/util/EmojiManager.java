/*
 * Lazily created singleton holding three collections: a map from bracketed text codes to drawable
 * names, the emoji items whose drawables exist, and those items split into pages. load picks the
 * asset list and page size by type and rebuilds all three. toSpannable then uses the map to draw
 * matching codes in a message as scaled bitmaps.
 */
package com.telnorix.perdateenhance.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.telnorix.perdateenhance.Contants;
import com.telnorix.perdateenhance.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiManager {
	
	public List<ItemInfo> emojis;
	/**
	 * Keys are the second comma field of each asset line and values the first field without its
	 * extension. Entries are kept even when no drawable of that name exists.
	 */
	private HashMap<String, String> codeToDrawableName;
	public List<List<ItemInfo>> pages;
	private static EmojiManager instance;
	/**
	 * Type 1 uses pages of 20 plus a delete item; any other type uses pages of 10 with no delete
	 * item.
	 */
	private int largePageSize = 20;
	private int smallPageSize = 10;
	/**
	 * Set by parseEmojis before getPage runs, because getPage uses it to find the last page.
	 */
	int pageCount;
	
	private EmojiManager() {
		codeToDrawableName = new HashMap<String, String>();
		emojis = new ArrayList<ItemInfo>();
		pages = new ArrayList<List<ItemInfo>>();
	}
	
	public static EmojiManager getInstance() {
		if (instance == null) {
			instance = new EmojiManager();
		}
		return instance;
	}
	
	public SpannableString toSpannable(Context context,String message) {
		SpannableString spannableString = new SpannableString(message);
		// Matches "[" then one or more characters other than "]" then "]", so "[a]" matches and
		// "[]" does not.
		Pattern pattern = Pattern.compile("\\[[^\\]]+\\]",Pattern.CASE_INSENSITIVE);
		// Exceptions, such as a bitmap that fails to decode, are ignored, and spans already set
		// stay in place.
		try {
			replaceEmojis(context, spannableString, pattern, 0);	
		} catch (Exception e) {
		}
		return spannableString;
	}
	
	public int getDrawableId(Context context,String key) {
		String drawableName = codeToDrawableName.get(key);
		int drawableId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
		return drawableId;
	}
	
	/**
	 * Returns null for empty text. Otherwise the bitmap is scaled to a square of
	 * Contants.requestCodeGallery pixels and spans the whole text.
	 */
	public SpannableString createImageSpan(Context context,int drawableId,String text) {
		SpannableString result = null;
		if (!TextUtils.isEmpty(text)) {
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);
			bitmap = Bitmap.createScaledBitmap(bitmap, Contants.requestCodeGallery, Contants.requestCodeGallery, true);
			ImageSpan imageSpan = new ImageSpan(context,bitmap);
			result = new SpannableString(text);
			result.setSpan(imageSpan, 0, text.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return result;
	}
	
	/**
	 * Each call scans from the start, spans the first known code at or after startFindIndex,
	 * recurses from that code's end and stops. For "hi [a] [b]" it spans 3 to 6, recurses from 6,
	 * skips "[a]", spans 7 to 10 and stops because 10 is the length. Codes not in the map or
	 * without a drawable are skipped.
	 */
	private void replaceEmojis(Context context,Spannable spannable,Pattern pattern,int startFindIndex) throws Exception {
		Matcher matcher = pattern.matcher(spannable);
		Bitmap bitmap = null;
		int begin;
		int end;
		while (matcher.find()) {
			String faceName = matcher.group();
			begin = matcher.start();
			if (begin<startFindIndex) {
				continue;
			}
			String faceKey = codeToDrawableName.get(faceName);
			if (TextUtils.isEmpty(faceKey)) {
				continue;
			}
			int resourceId = context.getResources().getIdentifier(faceKey, "drawable", context.getPackageName());
			if (resourceId == 0) {
				continue;
			}
			bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
			// Scaled to a square of Contants.requestCodeAlbum pixels, a different size from
			// createImageSpan's.
			bitmap = Bitmap.createScaledBitmap(bitmap, Contants.requestCodeAlbum, Contants.requestCodeAlbum, true);
			ImageSpan span = new ImageSpan(bitmap);
			end = begin + faceName.length();
			spannable.setSpan(span, begin,end,Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			if (end < spannable.length()) {
				replaceEmojis(context, spannable, pattern, end);
			}
			break;
		}
	}
	
	/**
	 * Clearing first means loading one type never mixes in items or pages from the other.
	 */
	public void load(Context context,int type) {
		pages.clear();
		codeToDrawableName.clear();
		emojis.clear();
		if (type == 1) {
			List<String> list = EmojiLoader.loadEmojiList(context);
			parseEmojis(list,context,largePageSize);
		} else {
			List<String> list = EmojiLoader.loadDadatuList(context);
			parseEmojis(list,context,smallPageSize);
		}
	}
	
	/**
	 * Each line must look like "name.ext,code". A line without a comma or a dot throws, and the
	 * outer catch ends the whole parse with no pages built.
	 */
	private void parseEmojis(List<String> list,Context context,int pageSize) {
		if (list==null) {
			return;
		}
		try {
			for(String item : list) {
				String[] temp = item.split(",");
				String imageName = temp[0].substring(0,temp[0].lastIndexOf("."));
				String faceName = temp[1];
				codeToDrawableName.put(faceName, imageName);
				int drawableId = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
				// Items without a drawable stay out of the pages, but their code mapping was
				// already added above.
				if (drawableId == 0) {
					continue;
				}
				ItemInfo item1 = new ItemInfo();
				item1.setPosition(drawableId);
				item1.setName(faceName);
				item1.setPath(imageName);
				emojis.add(item1);
			}
			// The division is rounded up. 45 items at 20 per page give 3 pages, and 40 items
			// give 2.
			pageCount = (int) Math.ceil(emojis.size()/(double)pageSize);
			List<ItemInfo> temp = null;
			for(int i=0;i<pageCount;i++) {
				temp = getPage(i,pageSize);
				pages.add(temp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds page page from a copy of the matching slice of emojis. Large pages are padded with
	 * blank items to 20 and then get the delete item. For 45 items the last page holds 5 items, 15
	 * blanks and the delete item. A short final small page is not padded.
	 */
	private List<ItemInfo> getPage(int page,int pageSize) {
		List<ItemInfo> page2 = null;
		int startIndex = page * pageSize;
		int endIndex = startIndex + pageSize;
		if (endIndex>=emojis.size()) {
			endIndex = emojis.size();
		}
		int count = pageSize;
		// For the last small page count is the remainder. With 25 items it is 5, which equals the
		// slice size, so nothing is added; with 30 items it is 0.
		if (page == pageCount-1 && pageSize==smallPageSize) {
			count = emojis.size()%pageSize;
		}
		page2 = new ArrayList<ItemInfo>();
		page2.addAll(emojis.subList(startIndex, endIndex));
		if (page2.size() < count) {
			for(int i=page2.size();i<count;i++) {
				ItemInfo info = new ItemInfo();
				page2.add(info);
			}
		}
		if (count==largePageSize && page2.size() == count) {
			ItemInfo info = new ItemInfo();
			info.setPosition(R.drawable.face_del_icon);
			page2.add(info);
		}
		return page2;
	}
	
}
