/*
 * Gson adapter that writes a user id as a JSON number taken from its long form. It reads the id
 * back with UpUserId.createFromLong, so both directions use the same long value.
 */
package com.valvavan.skydroid.data.cache;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import valvavan.hapi.UpUserId;

class UpUserdIdSerializer implements JsonSerializer<UpUserId>, JsonDeserializer<UpUserId> {
  @Override
  public JsonElement serialize(UpUserId src, Type typeOfSrc, JsonSerializationContext context) {
    long userId = src.getAsLong();
    return new JsonPrimitive(userId);
  }

  @Override
  public UpUserId deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
    // Under Gson's getAsLong, a JSON string holding digits is accepted here as well as a number.
    return UpUserId.createFromLong(json.getAsLong());
  }
}
