/*
 * Converts a UserId to and from a bare JSON value: serialize writes the id's value as a primitive,
 * and deserialize reads it back as a long through UserId.fromLong.
 */
package com.valvavan.skydroid.data.cache;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import valvavan.UserId;

/**
 * Serializes and deserializes {@link valvavan.UserId UserIds}
 *
 */
class UserIdSerializer implements JsonDeserializer<UserId>, JsonSerializer<UserId> {

    @Override
    public JsonElement serialize(UserId src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.getValue());
    }

    @Override
    public UserId deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // The element must be a number, or a numeric string, that fits in a long.
        return UserId.fromLong(json.getAsLong());
    }

}
