/*
 * Puts values into StringValuesMap, MetadataValuesMap and Variant and checks that each comes back
 * with the same value and type.
 */
package com.valvavan.fw.collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.valvavan.fw.Variant;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import valvavan.hapi.ContentHash;
import valvavan.hapi.queries.MetadataKey;
import valvavan.views.ViewId;

/** Values crossing to the engine stand-in's native maps and variants come back as they went in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ValuesMapTest {

  @Test
  public void stringValuesMapRoundTrip() {
    StringValuesMap details = new StringValuesMap();
    assertTrue(details.isEmpty());
    details.putString("name", "harbour.jpg");
    details.putLong("size", 123456789012L);
    details.putDouble("ratio", 1.5);
    // 1500 ms after the epoch; read back as a long it is 1500 × 1,000,000 = 1500000000.
    details.putDate("taken", new Date(1500));
    details.putBytes("raw", new byte[] {1, 2, 3});

    assertEquals(5, details.size());
    assertEquals("harbour.jpg", details.get("name").asString());
    assertEquals(123456789012L, details.get("size").asLong());
    assertEquals(1.5, details.get("ratio").asDouble(), 0.0);
    // Dates are stored as nanoseconds.
    assertEquals(1500000000L, details.get("taken").asLong());
    assertTrue(details.containsKey("raw"));
    assertNull(details.get("missing"));
    // A key of the wrong type (an Integer) gives null rather than an exception.
    assertNull(details.get(42));
  }

  @Test
  public void metadataValuesMapReturnsTheReplacedValue() {
    MetadataValuesMap metadata = new MetadataValuesMap();
    // put returns the value it replaced: null the first time, then the "a.png" variant.
    assertNull(metadata.putString(MetadataKey.FILENAME, "a.png"));
    assertEquals("a.png", metadata.putString(MetadataKey.FILENAME, "b.png").asString());
    assertEquals("b.png", metadata.get(MetadataKey.FILENAME).asString());
    assertEquals(1, metadata.size());
    // Keys are MetadataKey values, so the plain string "FILENAME" finds nothing.
    assertNull(metadata.get("FILENAME"));
  }

  @Test
  public void variantsKeepTheirValueAndType() {
    // A 32-byte id with only its last byte set.
    byte[] idBytes = new byte[32];
    idBytes[31] = 7;
    ViewId viewId = ViewId.fromBytes(idBytes, true);
    ContentHash hash = ContentHash.fromHexString("00ff");

    assertEquals(viewId, Variant.fromObject(viewId).getValue());
    // getBytes(false) returns the same 32 bytes that went in.
    assertArrayEquals(idBytes, Variant.fromObject(viewId).asViewId().getBytes(false));
    assertEquals(hash, Variant.fromObject(hash).getValue());
    assertEquals(Boolean.TRUE, Variant.fromObject(true).getValue());
    assertEquals(7, Variant.fromObject(7).asInt());
    assertEquals(Variant.fromString("x"), Variant.fromObject("x"));
    // An int 1 and a long 1 are not equal, so the type is part of a variant's equality.
    assertTrue(!Variant.fromInt(1).equals(Variant.fromLong(1)));
  }
}
