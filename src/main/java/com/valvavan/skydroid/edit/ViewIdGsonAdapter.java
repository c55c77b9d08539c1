/*
 * Gson type adapter that stores a ViewId as a one-field JSON object holding its hex string. A null
 * ViewId is written as an empty object, and reading an object without the key returns null. read
 * and write hand off to public helpers that other code can also call.
 */
package com.valvavan.skydroid.edit;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import valvavan.views.ViewId;

/** Gson adapter for ViewId ({@link ViewId}) instances. */
public final class ViewIdGsonAdapter extends TypeAdapter<ViewId> {

  private static final String VIEW_ID_KEY = "view_id";

  @Override
  public void write(JsonWriter out, ViewId value) throws IOException {
    writeViewId(out, value);
  }

  @Override
  public ViewId read(JsonReader in) throws IOException {
    return readViewId(in);
  }

  public void writeViewId(JsonWriter out, ViewId value) throws IOException {
    out.beginObject();
    // For a null value only the braces are written, giving {}, and readViewId turns that back into
    // null.
    if (value != null) {
      out.name(VIEW_ID_KEY).value(value.getHexString());
    }
    out.endObject();
  }

  public ViewId readViewId(JsonReader in) throws IOException {
    ViewId result = null;
    in.beginObject();
    while (in.hasNext()) {
      String name = in.nextName();
      switch (name) {
        case VIEW_ID_KEY:
          // The hex string is parsed with ViewId.fromString; if the key appears twice, the last
          // value wins.
          result = ViewId.fromString(in.nextString());
          break;

        default:
          break;
      }
    }
    in.endObject();
    return result;
  }
}
