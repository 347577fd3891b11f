// Stand-in for the outside utility library's SimpleDateFormatCache, which no registry serves: only the members CSL calls.
package com.telrinia.utils.misc;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps SimpleDateFormat instances for reuse: get hands one out, put takes it back.
 */
public class SimpleDateFormatCache {
    private static final SimpleDateFormatCache instance = new SimpleDateFormatCache();
    private final Map<String, List<SimpleDateFormat>> free = new HashMap<String, List<SimpleDateFormat>>();

    public static SimpleDateFormatCache getInstance() {
        return instance;
    }

    /**
     * A format of the pattern handed back earlier by put, or else a new one.
     */
    public synchronized SimpleDateFormat get(String pattern) {
        List<SimpleDateFormat> formats = free.get(pattern);
        if (formats == null || formats.isEmpty()) {
            return new SimpleDateFormat(pattern);
        }
        return formats.remove(formats.size() - 1);
    }

    public synchronized void put(SimpleDateFormat format) {
        if (format == null) {
            return;
        }
        List<SimpleDateFormat> formats = free.get(format.toPattern());
        if (formats == null) {
            formats = new ArrayList<SimpleDateFormat>();
            free.put(format.toPattern(), formats);
        }
        formats.add(format);
    }
}
