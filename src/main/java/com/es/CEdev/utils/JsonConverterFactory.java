/*
 * Retrofit converter factory that parses every response body into an org.json JSONObject, whatever
 * type the service method declares. One stateless JsonBodyConverter instance is shared by all
 * calls.
 */
package com.es.CEdev.utils;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class JsonConverterFactory extends Converter.Factory {
    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        return JsonBodyConverter.INSTANCE;
    }

    static final class JsonBodyConverter implements Converter<ResponseBody, JSONObject> {
        static final JsonBodyConverter INSTANCE = new JsonBodyConverter();

        @Override
        public JSONObject convert(ResponseBody value) throws IOException {
            return parseJson(value);
        }

        /**
         * Reads the whole body as a string. Malformed JSON or a top-level array is rethrown as an
         * IOException, so Retrofit reports it as a failed call.
         */
        public JSONObject parseJson(ResponseBody value) throws IOException {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(value.string());
            } catch (JSONException exc) {
                throw new IOException("Failed to parse JSON", exc);
            }
            return jsonObject;
        }

        JsonBodyConverter() {}
    }
}
