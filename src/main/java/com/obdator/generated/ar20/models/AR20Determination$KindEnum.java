/*
 * Maps each resource kind to a lowercase JSON string, with the Gson adapter attached through the
 * annotation so serialization uses those strings. Reading passes the parsed string to fromValue,
 * which returns null when nothing matches.
 */
package com.obdator.generated.ar20.models;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * type of resource being classified
 */
@JsonAdapter(AR20Determination$KindEnum.Adapter.class)
public enum AR20Determination$KindEnum {

    APK("apk"),

    DEX("dex"),

    RES("res"),

    LIB("lib"),

    IMG("img");

    private String value;

    AR20Determination$KindEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    /**
     * Matching is exact and case-sensitive: "dex" gives DEX, but "DEX" or an unrecognised kind
     * gives null, which callers must expect.
     */
    public static AR20Determination$KindEnum fromValue(String value) {
        for (AR20Determination$KindEnum b : AR20Determination$KindEnum.values()) {
            if (String.valueOf(b.value).equals(value)) {
                return b;
            }
        }
        return null;
    }

    public static class Adapter extends TypeAdapter<AR20Determination$KindEnum> {
        @Override
        public void write(final JsonWriter jsonWriter, final AR20Determination$KindEnum enumeration) throws IOException {
            jsonWriter.value(enumeration.getValue());
        }

        @Override
        public AR20Determination$KindEnum read(final JsonReader jsonReader) throws IOException {
            // nextString is used, so a JSON number token is also accepted in its string form
            // before the lookup.
            String value = jsonReader.nextString();
            return AR20Determination$KindEnum.fromValue(String.valueOf(value));
        }
    }
}
