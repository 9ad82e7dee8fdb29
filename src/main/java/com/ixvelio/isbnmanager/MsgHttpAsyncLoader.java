/*
 * Fetches a JSON array from a URL on the loader's background thread and turns each object into an
 * insertion-ordered map of its keys and values, giving the list to the loader's caller. Any
 * failure, whether network or parsing, is logged and yields null instead of a list, so callers
 * must read null as no messages.
 */
package com.ixvelio.isbnmanager;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Scanner;

public class MsgHttpAsyncLoader extends AsyncTaskLoader<ArrayList<LinkedHashMap<String, Object>>> {
    private static final String TAG = "MsgHttpAsyncLoader";
    private final String mUrl;

    public MsgHttpAsyncLoader(Context context, String url) {
        super(context);
        mUrl = url;
    }

    @Override
    public ArrayList<LinkedHashMap<String, Object>> loadInBackground() {
        try (InputStream in = new URL(mUrl).openStream()) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token; an empty body makes next() throw, which also ends in null.
            JSONArray messages = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            ArrayList<LinkedHashMap<String, Object>> list = new ArrayList<>();
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                LinkedHashMap<String, Object> map = new LinkedHashMap<>();
                for (Iterator<String> keys = message.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, message.get(key));
                }
                list.add(map);
            }
            return list;
        } catch (Exception e) {
            // Catching Exception covers a bad URL, I/O errors and malformed JSON alike, and the
            // caller cannot tell them apart.
            Log.d(TAG, e.toString());
            return null;
        }
    }
}
