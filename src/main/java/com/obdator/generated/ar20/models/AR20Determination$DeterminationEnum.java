/*
 * Maps each determination constant to its exact string form and attaches the Gson adapter to the
 * enum, so JSON carries that string rather than the constant name. The adapter's read goes through
 * fromValue, so an unknown string yields null instead of an error.
 */
package com.obdator.generated.ar20.models;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * the decision of this analysis
 */
@JsonAdapter(AR20Determination$DeterminationEnum.Adapter.class)
public enum AR20Determination$DeterminationEnum {

    G("G"),

    B("B"),

    P("P"),

    U("U");

    private String value;

    AR20Determination$DeterminationEnum(String value) {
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
     * Linear scan that compares each stored string by exact, case-sensitive equality. For example,
     * "B" gives B, while "b", an unknown string or null gives null.
     */
    public static AR20Determination$DeterminationEnum fromValue(String value) {
        for (AR20Determination$DeterminationEnum b : AR20Determination$DeterminationEnum.values()) {
            if (String.valueOf(b.value).equals(value)) {
                return b;
            }
        }
        return null;
    }

    public static class Adapter extends TypeAdapter<AR20Determination$DeterminationEnum> {
        @Override
        public void write(final JsonWriter jsonWriter, final AR20Determination$DeterminationEnum enumeration) throws IOException {
            jsonWriter.value(enumeration.getValue());
        }

        @Override
        public AR20Determination$DeterminationEnum read(final JsonReader jsonReader) throws IOException {
            String value = jsonReader.nextString();
            return AR20Determination$DeterminationEnum.fromValue(String.valueOf(value));
        }
    }
}
