/*
 * A thin wrapper that renders emoticon keys through EmojiUtils with the application context, so it
 * works where no activity is at hand.
 */
package com.privivia.channel.utils;

import com.privivia.channel.base.SApplication;

/**
 * Formats message text for display outside a chat screen, e.g. in notifications.
 */
public class TextFormatUtils {

	/**
	 * Emoticon codes such as [name] are shown as their images.
	 */
	public static CharSequence format(String text) {
		// Text that AppUtils counts as empty comes back unchanged, skipping the span work.
		if (AppUtils.isEmptyString(text)) {
			return text;
		}
		return EmojiUtils.applyEmojiSpansFromText(SApplication.getInstance(), text);
	}
}
