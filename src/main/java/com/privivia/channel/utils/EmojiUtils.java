/*
 * Turns emoticon keys written as [name] into image spans and keeps editing from splitting them.
 * Each name is looked up as a drawable of the app package, and decoded bitmaps are cached in
 * BitmapCache: full size under the name, scaled under name + "_middle". The picker builds its key
 * lists from fixed per-set counts. adjustSelection and deleteEmojiBeforeCursor use the same
 * pattern to treat a key as one unit.
 */
package com.privivia.channel.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;

import com.privivia.channel.R;
import com.privivia.channel.view.EmojiSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Emoticons are written in text as [name], where name is the drawable that shows them.
 */
public class EmojiUtils {

	/**
	 * Group 1 is the text between the brackets; empty brackets never match, and "[[a]]" matches
	 * only the inner "[a]" with name a.
	 */
	private static final Pattern EMOJI_PATTERN = Pattern.compile("\\[([^\\[\\]]+)\\]");

	/**
	 * Emoticons on one page of the picker; the page adds blank cells and a delete cell.
	 */
	private static final int PAGE_SIZE = 20;

	/**
	 * Drawable name prefix and count of each emoticon set: 0 default, 1 man, 2 woman.
	 */
	private static final String[] CATEGORY_PREFIXES = {"emoji_default_", "emoji_man_", "emoji_woman_"};
	/**
	 * Indexed in step with CATEGORY_PREFIXES; the default set runs from emoji_default_1 to
	 * emoji_default_30.
	 */
	private static final int[] CATEGORY_SIZES = {30, 15, 15};

	/**
	 * Null when the package has no drawable of that name.
	 */
	public static BitmapDrawable getEmojiDrawable(Resources res, String packageName, String name) {
		// getIdentifier returns 0 when the package has no resource of that name and type.
		int id = res.getIdentifier(name, "drawable", packageName);
		if (id == 0) {
			return null;
		}
		// Precondition: emoticon drawables are plain bitmaps, or this cast throws
		// ClassCastException.
		return (BitmapDrawable) res.getDrawable(id);
	}

	/**
	 * Replaces every [name] that has a drawable with its image; other text is kept as it is.
	 */
	public static CharSequence applyEmojiSpansFromText(Context context, String text) {
		SpannableString spannable = new SpannableString(text);
		Matcher matcher = EMOJI_PATTERN.matcher(text);
		BitmapCache cache = BitmapCache.getInstance();
		while (matcher.find()) {
			String name = matcher.group(1);
			// The cache is checked first, so an emoticon is decoded from resources once until the
			// LRU drops it.
			Bitmap bitmap = cache.get(name);
			if (bitmap == null) {
				BitmapDrawable drawable = getEmojiDrawable(context.getResources(),
						context.getPackageName(), name);
				if (drawable == null) {
					continue;
				}
				bitmap = drawable.getBitmap();
				cache.put(name, bitmap);
			}
			// The span covers the whole key, brackets included, so the text keeps the key but
			// draws the picture; EXCLUSIVE_EXCLUSIVE keeps text typed at either edge out of the
			// span.
			spannable.setSpan(new ImageSpan(context, bitmap), matcher.start(),
					matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}

	/**
	 * The same as applyEmojiSpansFromText, for chat text.
	 */
	public static CharSequence applyEmojiSpans(Context context, CharSequence text) {
		// toString drops any spans already on the text, such as mentions, so only the new emoticon
		// spans come back.
		return applyEmojiSpansFromText(context, text.toString());
	}

	/**
	 * Replaces every [name] that has a drawable with its image at the medium emoticon size, centred on
	 * the line; spans already on the text (mentions) are kept.
	 */
	public static CharSequence applyMediumEmojiSpans(Context context, CharSequence text) {
		// Built from the CharSequence itself, so the spans already on it are copied with the text.
		SpannableString spannable = new SpannableString(text);
		Matcher matcher = EMOJI_PATTERN.matcher(text);
		while (matcher.find()) {
			// A key that already has an ImageSpan inside its range is skipped, so no second image
			// is laid over it.
			if (spannable.getSpans(matcher.start(), matcher.end(), ImageSpan.class).length > 0) {
				continue;
			}
			BitmapDrawable drawable = loadMediumEmojiDrawable(context.getResources(),
					context.getPackageName(), matcher.group(1));
			if (drawable == null) {
				continue;
			}
			spannable.setSpan(new EmojiSpan(context, drawable.getBitmap()), matcher.start(),
					matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}

	/**
	 * The emoticon scaled to the emoji_middle size; null when the package has no drawable of that name.
	 */
	public static BitmapDrawable loadMediumEmojiDrawable(Resources res, String packageName, String name) {
		BitmapCache cache = BitmapCache.getInstance();
		// A separate key lets the scaled copy and the full-size bitmap from
		// applyEmojiSpansFromText sit in the cache together, e.g. emoji_man_3 and
		// emoji_man_3_middle.
		String key = name + "_middle";
		Bitmap bitmap = cache.get(key);
		if (bitmap == null) {
			BitmapDrawable drawable = getEmojiDrawable(res, packageName, name);
			if (drawable == null) {
				return null;
			}
			int size = res.getDimensionPixelSize(R.dimen.emoji_middle);
			// Squared to emoji_middle pixels on both sides with filtering, whatever the source's
			// aspect ratio.
			bitmap = Bitmap.createScaledBitmap(drawable.getBitmap(), size, size, true);
			cache.put(key, bitmap);
		}
		// Every call wraps the shared cached bitmap in a new drawable.
		return new BitmapDrawable(res, bitmap);
	}

	/**
	 * Pages of emoticon keys ([name]) of one set (0 default, 1 man, 2 woman), PAGE_SIZE to a page.
	 */
	public static List<List<String>> getEmojiPages(int category) {
		// A set number out of range falls back to the default set instead of failing.
		if (category < 0 || category >= CATEGORY_PREFIXES.length) {
			category = 0;
		}
		List<List<String>> pages = new ArrayList<List<String>>();
		List<String> page = null;
		for (int i = 1; i <= CATEGORY_SIZES[category]; i++) {
			// A page opens before the first key and whenever the current one holds PAGE_SIZE keys:
			// 30 default keys give pages of 20 and 10, and 15 man keys give one page of 15.
			if (page == null || page.size() == PAGE_SIZE) {
				page = new ArrayList<String>();
				pages.add(page);
			}
			page.add("[" + CATEGORY_PREFIXES[category] + i + "]");
		}
		return pages;
	}

	/**
	 * A cursor position that does not fall inside an emoticon key: a position inside [name] moves to
	 * its end.
	 */
	public static int adjustSelection(String text, int position) {
		// Null text or a negative position yields 0.
		if (text == null || position < 0) {
			return 0;
		}
		Matcher matcher = EMOJI_PATTERN.matcher(text);
		// Keys are scanned from the left until one starts at or after the position. Example: in
		// "ab[x]c" the key spans 2 to 5, so position 3 moves to 5, while position 2, at the key's
		// start, is kept.
		while (matcher.find()) {
			if (matcher.start() >= position) {
				break;
			}
			if (position < matcher.end()) {
				return matcher.end();
			}
		}
		// Positions past the end are clamped to the text length.
		return Math.min(position, text.length());
	}

	/**
	 * Deletes what stands before the cursor: a whole emoticon (its image span, or a [name] key), else
	 * one character.
	 */
	public static void deleteEmojiBeforeCursor(EditText editText) {
		Editable editable = editText.getText();
		// The selection start serves as the cursor; -1 (no cursor) or 0 (at the very start) leaves
		// nothing to delete.
		int end = editText.getSelectionStart();
		if (end <= 0) {
			return;
		}
		int start = end - 1;
		ImageSpan[] spans = editable.getSpans(start, end, ImageSpan.class);
		// Of the image spans touching the last character, only those ending exactly at the cursor
		// widen the range back to their start.
		for (ImageSpan span : spans) {
			if (editable.getSpanEnd(span) == end) {
				start = Math.min(start, editable.getSpanStart(span));
			}
		}
		// With no image span there, a closing bracket may end a typed key, and the key ending at
		// the cursor widens the range. Example: "hi[ok]" with the cursor at 6 deletes "[ok]",
		// while "hi]" deletes only "]".
		if (spans.length == 0 && editable.charAt(start) == ']') {
			Matcher matcher = EMOJI_PATTERN.matcher(editable.subSequence(0, end));
			while (matcher.find()) {
				if (matcher.end() == end) {
					start = matcher.start();
				}
			}
		}
		editable.delete(start, end);
	}
}
