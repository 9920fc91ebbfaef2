/*
 * Wraps ApiClient to send and receive Realm model objects as JSON. A single Gson handles both
 * request bodies and 200 response bodies. It reads only fields marked @Expose and skips fields
 * declared on RealmObject itself. Three adapters turn RealmList<RealmInteger> and
 * RealmList<RealmString> into plain JSON arrays and RealmMap into a plain JSON object. Each helper
 * either parses the body into a given class, returns it as text, or drains it, and in every case
 * consumes the entity so the pooled connection is released. Failed statuses arrive as exceptions
 * from ApiClient, so these helpers see successful responses.
 */
package com.pelrinex.print.api;

import android.util.Log;

import com.pelrinex.print.models.RealmEntry;
import com.pelrinex.print.models.RealmInteger;
import com.pelrinex.print.models.RealmMap;
import com.pelrinex.print.models.RealmString;
import com.pelrinex.print.util.FileUtils;
import com.pelrinex.print.util.LogUtils;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;

public class RealmApiClient {
    private ApiClient client;
    private Gson gson;
    /**
     * Gson picks a registered adapter by exact type, so these tokens must match the declared field
     * types for the adapters below to apply.
     */
    private Type integerListType = new TypeToken<RealmList<com.pelrinex.print.models.RealmInteger>>() {
    }.getType();
    private Type stringListType = new TypeToken<RealmList<RealmString>>() {
    }.getType();
    private Type mapType = new TypeToken<RealmMap>() {
    }.getType();

    public RealmApiClient(ApiClient client) {
        this.client = client;
        gson = createGson();
    }

    private Gson createGson() {
        GsonBuilder builder = new GsonBuilder()
                .setExclusionStrategies(new ExclusionStrategy() {
                    @Override
                    public boolean shouldSkipField(FieldAttributes f) {
                        // Drops only fields declared on RealmObject itself, so Realm's own
                        // base-class state is never serialized while fields of model subclasses
                        // are kept.
                        return f.getDeclaringClass().equals(RealmObject.class);
                    }

                    @Override
                    public boolean shouldSkipClass(Class<?> clazz) {
                        return false;
                    }
                });
        builder.registerTypeAdapter(integerListType, new RealmIntegerListAdapter());
        builder.registerTypeAdapter(stringListType, new RealmStringListAdapter());
        builder.registerTypeAdapter(mapType, new RealmMapAdapter());
        // With this, a field is serialized only if it is marked @Expose and is not one of the
        // RealmObject fields skipped above.
        builder.excludeFieldsWithoutExposeAnnotation();
        return builder.create();
    }

    /**
     * Maps a JSON object to a RealmMap whose entries follow the object's key order, and writes it
     * back the same way.
     */
    private class RealmMapAdapter extends TypeAdapter {
        public void writeMap(JsonWriter writer, RealmMap map) throws IOException {
            // A null map writes a JSON null.
            if (map == null) {
                writer.nullValue();
                return;
            }
            writer.beginObject();
            for (RealmEntry entry : map.getEntries()) {
                writer.name(entry.getKey());
                writer.value(entry.getValue());
            }
            writer.endObject();
        }

        public RealmMap readMap(JsonReader reader) throws IOException {
            RealmMap map = new RealmMap();
            RealmList<RealmEntry> list = new RealmList<>();
            reader.beginObject();
            // Every value is read with nextString, so {"a":"x","b":2} gives entries (a,"x") and
            // (b,"2"); a boolean, null or nested value makes nextString throw.
            while (!reader.peek().equals(JsonToken.END_OBJECT)) {
                list.add(new RealmEntry(reader.nextName(), reader.nextString()));
            }
            map.setEntries(list);
            reader.endObject();
            return map;
        }


        @Override
        public void write(JsonWriter out, Object value) throws IOException {
            writeMap(out, (RealmMap) value);
        }

        @Override
        public Object read(JsonReader in) throws IOException {
            return readMap(in);
        }
    }

    /**
     * Maps a JSON array of integers to a RealmList of RealmInteger wrappers and back.
     */
    private class RealmIntegerListAdapter extends TypeAdapter {
        @Override
        public void write(JsonWriter writer, Object value)
                throws IOException {
            writeIntegers(writer, (RealmList) value);
        }

        @Override
        public Object read(JsonReader reader) throws IOException {
            return readIntegers(reader);
        }

        public void writeIntegers(JsonWriter writer, RealmList<RealmInteger> integers) throws IOException {
            if (integers == null) {
                writer.nullValue();
                return;
            }

            writer.beginArray();
            for (RealmInteger integer : integers) {
                writer.value(integer.getValue());
            }
            writer.endArray();
        }

        public RealmList<RealmInteger> readIntegers(JsonReader reader) throws IOException {
            RealmList<RealmInteger> integers = new RealmList<>();
            // Anything but an array, such as null or an object, is skipped and yields an empty
            // list, so a model field read here is never null.
            if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                reader.skipValue();
                return integers;
            }
            reader.beginArray();
            while (reader.hasNext()) {
                integers.add(new RealmInteger(reader.nextInt()));
            }
            reader.endArray();
            return integers;
        }
    }

    /**
     * Maps a JSON array of strings to a RealmList of RealmString wrappers and back, with the same
     * fallback to an empty list for non-arrays.
     */
    private class RealmStringListAdapter extends TypeAdapter {
        @Override
        public void write(JsonWriter writer, Object value)
                throws IOException {
            writeStrings(writer, (RealmList) value);
        }

        @Override
        public Object read(JsonReader reader) throws IOException {
            return readStrings(reader);
        }

        public void writeStrings(JsonWriter writer, RealmList<RealmString> strings) throws IOException {
            if (strings == null) {
                writer.nullValue();
                return;
            }

            writer.beginArray();
            for (RealmString Realmstring : strings) {
                writer.value(Realmstring.getValue());
            }
            writer.endArray();
        }

        public RealmList<RealmString> readStrings(JsonReader reader) throws IOException {
            RealmList<RealmString> strings = new RealmList<>();
            if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                reader.skipValue();
                return strings;
            }
            reader.beginArray();
            while (reader.hasNext()) {
                strings.add(new RealmString(reader.nextString()));
            }
            reader.endArray();
            return strings;
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String url, Class klass, boolean signed) throws Exception {
        HttpResponse response = client.get(url, signed);
        return parseResponse(response, klass);
    }

    public void fetch(String url, boolean signed) throws Exception {
        // The body is drained without being read; the call only matters for its side effect and
        // for ApiClient throwing on a failed status.
        HttpResponse response = client.get(url, signed);
        response.getEntity().consumeContent();
    }

    public String getText(String url, boolean signed) throws Exception {
        HttpResponse response = client.get(url, signed);
        return readBody(response);
    }

    @SuppressWarnings("unchecked")
    public <T, U> T postJson(String url, U json, Class klass, boolean signed) throws Exception {
        // The outgoing body uses the same Gson, so only @Expose fields and the Realm list and map
        // formats are sent.
        String body = gson.toJson(json);
        HttpResponse response = client.post(url, body, signed);
        return parseResponse(response, klass);
    }

    public <T> void postJsonAndDiscard(String url, T json, boolean signed) throws Exception {
        String body = gson.toJson(json);
        HttpResponse response = client.post(url, body, signed);
        // The body is read, logged and dropped, which also releases the connection.
        readBody(response);
    }

    public <T> String postJsonForText(String url, T json, boolean signed) throws Exception {
        String body = gson.toJson(json);
        HttpResponse response = client.post(url, body, signed);
        return readBody(response);
    }

    public void delete(String url, boolean signed) throws Exception {
        HttpResponse response = client.delete(url, signed);
        response.getEntity().consumeContent();
    }

    @SuppressWarnings("unchecked")
    public <T> T parseResponse(HttpResponse response, Class klass) throws IllegalStateException, IOException {
        String json;
        try {
            json = FileUtils.readStreamAsString(response.getEntity().getContent());
            logChunked("Response : " + json);
            // Any status other than 200 yields null instead of parsing the body.
            return (T) ((response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) ? gson.fromJson(json, klass) : null);
        } finally {
            // Runs even when reading or parsing throws, so the connection is still returned to the
            // pool.
            response.getEntity().consumeContent();
        }
    }

    public String readBody(HttpResponse response) throws IllegalStateException, IOException {
        String body;
        try {
            body = FileUtils.readStreamAsString(response.getEntity().getContent());
            logChunked("Response : " + body);
        } finally {
            response.getEntity().consumeContent();
        }
        return body;
    }

    // Logs the text in pieces of 1000 characters
    private void logChunked(String json) {
        int chunk = 1000;
        // Runs length/1000 + 1 times: 2500 characters log as 0–1000, 1000–2000 and 2000–2500,
        // while exactly 2000 ends with an empty piece from 2000 to 2000.
        for (int i = 0; i <= json.length() / chunk; i++) {
            int start = i * chunk;
            int end = (i + 1) * chunk;
            end = end > json.length() ? json.length() : end;
            LogUtils.log(Log.DEBUG, getClass().getSimpleName(), json.substring(start, end));
        }
    }
}
