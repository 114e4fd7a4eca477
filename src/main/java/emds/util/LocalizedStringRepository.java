/*
 * Looks messages up in a bundle loaded once, for the default locale, when the class initialises,
 * and falls back to the key itself.
 */
package emds.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Texts of the bundle emds/util/messages.properties. {0}.. are filled by MessageFormat; an unknown
 * key comes back as itself.
 */
public class LocalizedStringRepository {
//****************************************************************************
  private static ResourceBundle bundle = ResourceBundle.getBundle("emds.util.messages");
//****************************************************************************
  public static String get(String key) {
    return bundle.containsKey(key) ? bundle.getString(key) : key;
  }
//****************************************************************************
  public static String get(String key, Object... args) {
    // A missing key comes back bare, without args; in found texts MessageFormat treats single
    // quotes as quoting, so a literal apostrophe is written twice.
    return bundle.containsKey(key) ? MessageFormat.format(bundle.getString(key), args) : key;
  }
//****************************************************************************
}
