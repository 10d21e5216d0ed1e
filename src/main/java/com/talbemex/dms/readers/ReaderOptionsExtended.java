package com.talbemex.dms.readers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ReaderOptionsExtended extends ReaderOptions {
  private final HashMap<String, byte[]> valueBytes = new HashMap<>();

  @Override
  public Set<String> getKeys() {
    Set<String> keys = new HashSet<>(super.getKeys());
    keys.addAll(valueBytes.keySet());
    return keys;
  }
  public byte[] getValueBytes(String name) {
    return valueBytes.get(name);
  }

  public void setValue(String name, byte[] value) {
    valueBytes.put(name, value);
  }

  /**
   * Looks up a byte array option on the given {@link ReaderOptionsExtended}.
   *
   * @param readerOptions ReaderOptions to inspect.
   * @param optionName Option to check.
   * @return If setValue(String,byte[]) was used on readerOptions for the optionName key, then the previously
   *         set value is returned.  Otherwise null is returned.
   */
  public static byte[] isOptionSet(ReaderOptionsExtended readerOptions, String optionName) {
    if (readerOptions != null) {
      return readerOptions.getValueBytes(optionName);
    }

    return null;
  }
}
