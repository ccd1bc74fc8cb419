/*
 * Logs at debug level under tag ElsevierCP, formatting only when arguments are given.
 */
package com.valronor.elseviercp.util.log;

import android.util.Log;

/**
 * Debug log with String.format arguments.
 */
public class Logger {

    public static void log(String format, Object... args) {
        Log.d("ElsevierCP", args.length == 0 ? format : String.format(format, args));
    }
}
