/*
 * Loads the word list from assets once and turns each word into a case-insensitive literal
 * pattern. getFilterString then runs every pattern over the text in turn. If the asset can't be
 * read, the filter keeps the words read before the failure. With no words, text comes back
 * unchanged.
 */
package com.peldevik.gplay.texas;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Masks the words listed in the app's word list (assets, one word a line) with one '*' a character.
 */
public class TexasWordsFilter {
	private static final String WORDS_FILE = "filter_words.txt";
	private List<Pattern> patterns = new ArrayList<Pattern>();

	public TexasWordsFilter(Context context) {
		List<String> words = new ArrayList<String>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(WORDS_FILE), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				// Blank lines are skipped, since an empty pattern would match at every position.
				if (line.length() > 0) {
					words.add(line);
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Longer words first, so a word that holds a shorter one is masked whole.
		Collections.sort(words, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return b.length() - a.length();
			}
		});
		for (String word : words) {
			// Pattern.quote makes characters such as '.' or '*' in a word literal, and
			// UNICODE_CASE extends case folding beyond ASCII.
			patterns.add(Pattern.compile(Pattern.quote(word), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
		}
	}

	public String getFilterString(String info) {
		String result = info;
		// Patterns run in the sorted order, each over the output of the one before.
		for (Pattern pattern : patterns) {
			Matcher matcher = pattern.matcher(result);
			StringBuffer buffer = new StringBuffer();
			while (matcher.find()) {
				// Each match is replaced by as many stars as it has characters, so "IDIOT" becomes
				// "*****"; a string of stars holds no '$' or '\', so appendReplacement takes it
				// literally.
				matcher.appendReplacement(buffer, matcher.group().replaceAll(".", "*"));
			}
			matcher.appendTail(buffer);
			result = buffer.toString();
		}
		return result;
	}
}
