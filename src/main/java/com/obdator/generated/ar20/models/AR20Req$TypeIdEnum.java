/*
 * Maps the requested analysis type to a JSON integer. The Gson adapter writes the Integer as a
 * number and reads it back through a string comparison in fromValue.
 */
package com.obdator.generated.ar20.models;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * analysis type being requested
 */
@JsonAdapter(AR20Req$TypeIdEnum.Adapter.class)
public enum AR20Req$TypeIdEnum {

    NUMBER_0(0),

    NUMBER_1(1),

    NUMBER_2(2);

    private Integer value;

    AR20Req$TypeIdEnum(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    /**
     * Compares the decimal text of each stored Integer, so "1" gives NUMBER_1 while "01" or "3"
     * gives null.
     */
    public static AR20Req$TypeIdEnum fromValue(String value) {
        for (AR20Req$TypeIdEnum b : AR20Req$TypeIdEnum.values()) {
            if (String.valueOf(b.value).equals(value)) {
                return b;
            }
        }
        return null;
    }

    public static class Adapter extends TypeAdapter<AR20Req$TypeIdEnum> {
        @Override
        public void write(final JsonWriter jsonWriter, final AR20Req$TypeIdEnum enumeration) throws IOException {
            jsonWriter.value(enumeration.getValue());
        }

        @Override
        public AR20Req$TypeIdEnum read(final JsonReader jsonReader) throws IOException {
            // A JSON 1 becomes "1" and then NUMBER_1; an integer outside 0 to 2 reads as null.
            int value = jsonReader.nextInt();
            return AR20Req$TypeIdEnum.fromValue(String.valueOf(value));
        }
    }
}
