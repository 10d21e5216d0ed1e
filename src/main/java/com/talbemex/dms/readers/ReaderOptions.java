/*
 * Keeps reader options by name in a map of objects and hands them back as text through toString.
 * The static helpers take a possibly null options object, returning false or the caller's default
 * when it is null or the name is missing.
 */
package com.talbemex.dms.readers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Named reader options. Values are kept as given and read back as text.
 */
public class ReaderOptions {
  private final Map<String, Object> values = new HashMap<>();

  public Set<String> getKeys() {
    // Returns a copy of the keys, so adding or removing through the returned set leaves the
    // options unchanged.
    return new HashSet<>(values.keySet());
  }

  public String getValue(String name) {
    Object value = values.get(name);
    return value == null ? null : value.toString();
  }

  public Object getObject(String name) {
    return values.get(name);
  }

  public void setValue(String name, Object value) {
    values.put(name, value);
  }

  public static boolean isOptionPresent(ReaderOptions options, String name) {
    return options != null && options.values.containsKey(name);
  }

  public static boolean isOptionSet(ReaderOptions options, String name, String value) {
    // Compares text forms: an option stored as the Integer 5 counts as set for "5".
    return options != null && value.equals(options.getValue(name));
  }

  public static String getStringValue(ReaderOptions options, String name, String defValue) {
    String value = options != null ? options.getValue(name) : null;
    return value != null ? value : defValue;
  }

  public static int getIntegerValue(ReaderOptions options, String name, int defValue) {
    try {
      // A missing option parses the default's own text back to it; a stored "12" gives 12, while
      // "abc" or "1.5" fall to defValue.
      return Integer.parseInt(getStringValue(options, name, String.valueOf(defValue)));
    } catch (NumberFormatException e) {
      return defValue;
    }
  }
}
