/*
 * Loads a raw resource with the given id and parses it with Gson as a JSON array into a list of
 * AboutInfoElement. The stream is closed by try-with-resources. An IOException is rethrown as
 * UncheckedIOException, so callers need no checked handling.
 */
package de.quavatra.eticketinfo;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class LocalJsonHelper {
    public static ArrayList<AboutInfoElement> getAboutData(Context context, int id) {
        Gson gson = new GsonBuilder().create();
        // The anonymous TypeToken subclass keeps the generic element type, which Gson needs to
        // build AboutInfoElement objects instead of raw maps.
        Type listType = new TypeToken<List<AboutInfoElement>>() {}.getType();
        try (InputStream is = context.getResources().openRawResource(id)) {
            // InputStreamReader without a charset uses the platform default, which is UTF-8 on
            // Android.
            return  gson.fromJson(new BufferedReader(new InputStreamReader(is)), listType);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

}
