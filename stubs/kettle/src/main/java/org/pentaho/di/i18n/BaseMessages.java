// Stand-in for Pentaho Kettle (no registry serves it): only what this project calls.
package org.pentaho.di.i18n;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class BaseMessages {

	/**
	 * The text of the key in the bundle &lt;package of the class&gt;.messages.messages; "!key!" when
	 * the bundle or the key is missing.
	 */
	public static String getString(Class<?> packageClass, String key) {
		try {
			return ResourceBundle.getBundle(packageClass.getPackage().getName() + ".messages.messages",
					Locale.getDefault(), packageClass.getClassLoader()).getString(key);
		} catch (MissingResourceException e) {
			return "!" + key + "!";
		}
	}
}
