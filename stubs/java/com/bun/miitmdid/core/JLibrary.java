package com.bun.miitmdid.core;

import android.content.Context;

/**
 * Stand-in for the MSA OAID SDK's com.bun.miitmdid.core.JLibrary, which is not served here. It has no native
 * library to load, so InitEntry does nothing.
 */
public class JLibrary {

    public static void InitEntry(Context context) {
    }
}
