/*
 * Hashes one three-byte file before and after enableSlowMode and expects the same SHA-256 digest
 * of "abc" both times, so both read paths must give equal ContentHash values.
 */
package com.valvavan.fw.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import valvavan.hapi.ContentHash;

public class ContentHasherTest {

  @Test
  public void slowModeHashesTheSameAsTheMappedRead() throws Exception {
    File file = File.createTempFile("content", ".txt");
    Files.write(file.toPath(), "abc".getBytes(StandardCharsets.US_ASCII));
    ContentHash sha256 = ContentHash.fromHexString(
        "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad");

    assertEquals(sha256, ContentHasher.hashFile(file));
    ContentHasher.enableSlowMode();
    assertEquals(sha256, ContentHasher.hashFile(file));
  }
}
