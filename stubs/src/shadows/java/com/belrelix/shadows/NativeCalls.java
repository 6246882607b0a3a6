/*
 * Stand-in for the game's C++ side: the shadows beside this file take each call of a native
 * method and record it here, method and arguments, as "name(arg, ...)", where a run reads it.
 */
package com.belrelix.shadows;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NativeCalls {
    private static final List<String> CALLS = new ArrayList<>();

    private NativeCalls() {
    }

    static synchronized void record(String method, Object... args) {
        String list = Arrays.deepToString(args);
        String call = method + "(" + list.substring(1, list.length() - 1) + ")";
        CALLS.add(call);
        Log.i("NativeCalls", call);
    }

    public static synchronized List<String> calls() {
        return new ArrayList<>(CALLS);
    }

    public static synchronized void clear() {
        CALLS.clear();
    }
}
