/*
 * Holds string keys for reader options meant for internal use only. Each constant's value is the
 * same text as its name, so a key can be passed wherever a String option name is expected.
 */
package com.talbemex.dms.internal;

/**
 * Reader Internal Use Only Keys
 */
public class ReaderOptionsInternal {

    /**
     * These are compile-time constants, so their values are inlined into every class that uses
     * them, and changing a value means recompiling those callers.
     */
    public static final String CameraKbJson = "CameraKbJson";
    public static final String OptionEntry1 = "OptionEntry1";
    public static final String OptionValue1 = "OptionValue1";
    public static final String OptionEntry2 = "OptionEntry2";
    public static final String OptionValue2 = "OptionValue2";
    public static final String OptionEntry3 = "OptionEntry3";
    public static final String OptionValue3 = "OptionValue3";
    public static final String OptionEntry4 = "OptionEntry4";
    public static final String OptionEntry6 = "OptionEntry6";
    public static final String OptionEntry7 = "OptionEntry7";
    public static final String OptionEntry8 = "OptionEntry8";
    public static final String OptionEntry9 = "OptionEntry9";
    public static final String OptionEntry11 = "OptionEntry11";
    public static final String OptionEntry12 = "OptionEntry12";
    public static final String OptionEntryKB = "OptionEntryKB";
    public static final String OptionEntryPS = "OptionEntryPS";
    public static final String OptionEntryUN = "OptionEntryUN";
    public static final String OptionEntry16 = "OptionEntry16";
    public static final String OptionEntry17 = "OptionEntry17";
    public static final String OptionEntry18 = "OptionEntry18";
    public static final String OptionEntry19 = "OptionEntry19";
    public static final String OptionEntry20 = "OptionEntry20";
    public static final String OptionEntry21 = "OptionEntry21";
    public static final String OptionEntry22 = "OptionEntry22";
    public static final String OptionEntry23 = "OptionEntry23";
    public static final String OptionEntry24 = "OptionEntry24";

}
