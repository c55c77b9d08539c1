/*
 * Reads a whole file into a byte array under a caller-supplied size cap, and writes a byte array
 * to a file. On both paths the stream is closed in finally.
 */
package com.valvavan.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileIO {

  private FileIO() {
  }

  /**
   * The length check runs before allocation, so an oversized file is rejected without being
   * opened. A nonexistent file reports length 0, passes the check, and then fails when
   * FileInputStream is opened.
   */
  public static byte[] readFile(File file, int maxLength) throws IOException {
    long fileLength = file.length();

    if (fileLength > maxLength) {
      throw new IOException("file is larged than expected max size: " + fileLength + ", expected: " + maxLength);
    }

    byte[] result = new byte[(int) fileLength];

    InputStream is = null;

    try {
      is = new FileInputStream(file);

      int offset = 0;
      // A read may return fewer bytes than requested, so the loop keeps filling the remaining
      // slice. If the file shrinks after length() was taken, the early EOF becomes an IOException.
      while (offset < result.length) {
        int count = is.read(result, offset, result.length - offset);
        if (count == -1) {
          throw new IOException("EOF reached while trying to read the whole file");
        }
        offset += count;
      }
    } finally {
      if (is != null) {
        is.close();
      }
    }

    return result;
  }

  public static void writeFile(File file, byte[] data) throws IOException {
    OutputStream os = null;

    try {
      // Opening with FileOutputStream truncates an existing file, so data replaces the old
      // content.
      os = new FileOutputStream(file);
      os.write(data);
    } finally {
      if (os != null) {
        os.close();
      }
    }
  }

}
