/*
 * Parses timestamps of the form year-month-day, a literal T, then hour:minute:second into Date
 * values. Null input gives null, and a string that does not parse becomes an UpRuntimeException
 * carrying the ParseException.
 */
package com.valvavan.unhapi.upfs.impl;

import com.valvavan.util.UpLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import valvavan.core.UpRuntimeException;

public class JsonUtils {
  /**
   * SimpleDateFormat keeps mutable parse state, so this shared instance is only used inside a
   * block synchronized on itself.
   */
  private static final SimpleDateFormat DATE_FORMAT =
      new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

  private JsonUtils() {
  }

  public static Date parseDate(String str) {
    if (str != null) {
      UpLog.logWarn("got date string: " + str);
      try {
        synchronized (DATE_FORMAT) {
          return DATE_FORMAT.parse(str);
        }
      } catch (ParseException e) {
        throw new UpRuntimeException("Cannot parse date from string: " + str, e);
      }
    }
    return null;
  }

}
