/*
 * Reads the bundled asset files "emoji" and "dadatu" as UTF-8 text, one list entry per line, for
 * EmojiManager.load to parse. Each method returns null on an IOException and an empty list for an
 * empty file.
 */
package com.telnorix.perdateenhance.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class EmojiLoader {

	public static List<String> loadEmojiList(Context context) {
		List<String> emojis = null;
		try {			
			emojis = new ArrayList<String>();
			AssetManager asset = context.getResources().getAssets();
			// A missing asset throws here, so the caller gets null rather than an empty list, and
			// EmojiManager then loads nothing.
			InputStream is = asset.open("emoji");
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line = "";
			while((line = reader.readLine())!=null) {
				emojis.add(line);
			}
			reader.close();
		} catch (IOException e) {
			emojis = null;
			e.printStackTrace();
		}
		return emojis;
	}
	
	public static List<String> loadDadatuList(Context context) {
		List<String> emojis = null;
		try {			
			emojis = new ArrayList<String>();
			AssetManager asset = context.getResources().getAssets();
			InputStream is = asset.open("dadatu");
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line = "";
			while((line = reader.readLine())!=null) {
				emojis.add(line);
			}
			reader.close();
		} catch (IOException e) {
			emojis = null;
			e.printStackTrace();
		}
		return emojis;
	}

}
