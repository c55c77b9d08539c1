/*
 * Gson adapter that stores a view id as a JSON string from getAsString. It rebuilds the id with
 * UpViewId.createFromString, so the cached value uses the same string form both ways.
 */
package com.valvavan.skydroid.data.cache;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import valvavan.hapi.UpViewId;

class UpViewIdSerializer implements JsonSerializer<UpViewId>, JsonDeserializer<UpViewId> {

  @Override
  public JsonElement serialize(UpViewId src, Type typeOfSrc, JsonSerializationContext context) {
    String viewIdStr = src.getAsString();
    return new JsonPrimitive(viewIdStr);
  }

  @Override
  public UpViewId deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
    // A non-primitive element makes getAsString throw, so malformed cache entries fail here.
    return UpViewId.createFromString(json.getAsString());
  }
}
