package com.valrivik.drives;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Gives the localised texts of the drives extension from the resource bundle
 * <code>com/valrivik/drives/messages.properties</code>.
 */
public class Messages {

	private static final String BUNDLE_NAME = "com.valrivik.drives.messages";

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * @param key message key
	 * @return the text, or the key marked with '!' when the bundle has none
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	/**
	 * @param key message key
	 * @param args the values put in place of <code>{0}</code>, <code>{1}</code>...
	 * @return the formatted text
	 */
	public static String getString(String key, Object[] args) {
		return MessageFormat.format(getString(key), args);
	}
}
