/*
 * Gson type adapter that stores a Uri as its string form and reads it back with Uri.parse. write
 * and read hand off to the public writeUri and readUri, so other code can call the same conversion
 * directly.
 */
package com.valvavan.skydroid.edit;

import android.net.Uri;

import com.google.gson.TypeAdapter;

import java.io.IOException;

public final class UriAdapter extends TypeAdapter<Uri> {

  @Override
  public void write(final com.google.gson.stream.JsonWriter writer, final Uri uri)
      throws IOException {
    writeUri(writer, uri);
  }

  public void writeUri(final com.google.gson.stream.JsonWriter writer, final Uri uri)
      throws IOException {
    writer.value(uri.toString());
  }

  @Override
  public Uri read(final com.google.gson.stream.JsonReader reader) throws IOException {
    return readUri(reader);
  }

  public Uri readUri(final com.google.gson.stream.JsonReader reader) throws IOException {
    // Expects a JSON string token at the reader's position.
    return Uri.parse(reader.nextString());
  }
}
