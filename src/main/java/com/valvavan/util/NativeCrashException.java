/*
 * Builds a RuntimeException from a native crash report. Its stack trace lists native frames parsed
 * from the text after "Backtrace:", then a three-line separator, then the Java frames where the
 * exception was constructed. The message puts a hex hash of the parsed frames between ::: markers
 * ahead of the raw report, so reports with the same parsed backtrace share a prefix.
 * parseBacktrace splits the text into lines and parseStackLine turns each line into one frame.
 */
package com.valvavan.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class NativeCrashException extends RuntimeException {

  private static final String BACKTRACE_MARKER = "Backtrace:";
  private static final String UNKNOWN_NAME = "-UNKNOWN-";
  private static final int UNKNOWN_LINE = -1;

  public NativeCrashException(String nativeStack) {
    // super must come first, so buildMessage parses the backtrace on its own and this second parse
    // supplies the frames.
    super(buildMessage(nativeStack));

    List<StackTraceElement> nativeStackTrace = parseBacktrace(nativeStack);

    // create a real Java stacktrace for the crash, merge both stacktraces
    fillInStackTrace();

    // Separator rows mark where the native frames end and the Java frames begin.
    nativeStackTrace.add(new StackTraceElement("-----------------------", "", "", UNKNOWN_LINE));
    nativeStackTrace.add(new StackTraceElement("switching to java stack", "", "", UNKNOWN_LINE));
    nativeStackTrace.add(new StackTraceElement("-----------------------", "", "", UNKNOWN_LINE));

    StackTraceElement[] stackTrace = getStackTrace();

    for (StackTraceElement element : stackTrace) {
      nativeStackTrace.add(element);
    }

    setStackTrace(nativeStackTrace.toArray(
        new StackTraceElement[nativeStackTrace.size()]
    ));
  }

  private static String buildMessage(String nativeStack) {
    if (nativeStack != null) {
      // Produces, for example, ":::0x1f3a:::" followed by the report. A negative hash prints as
      // eight hex digits of its two's complement.
      return ":::0x" + Integer.toHexString(parseBacktrace(nativeStack).hashCode()) + ":::" + nativeStack;
    } else {
      return "";
    }
  }

  private static List<StackTraceElement> parseBacktrace(String nativeStack) {
    List<StackTraceElement> result = new ArrayList<StackTraceElement>();

    if (nativeStack != null) {

      // Text before the first marker is ignored. With no marker the list stays empty, and the
      // trace holds only the separator and the Java frames.
      int markerIndex = nativeStack.indexOf(BACKTRACE_MARKER);

      if (markerIndex >= 0) {
        String substring = nativeStack.substring(markerIndex + BACKTRACE_MARKER.length());
        // The delimiters do not include space, so each token is a whole line with its spaces
        // intact, and runs of line breaks yield no empty lines.
        StringTokenizer lineTokenizer = new StringTokenizer(substring, "\t\n\r\f");

        while (lineTokenizer.hasMoreElements()) {
          String line = lineTokenizer.nextToken();
          StackTraceElement element = parseStackLine(line);
          result.add(element);
        }
      }
    }

    return result;
  }

  private static StackTraceElement parseStackLine(String line) {
    StackTraceElement result;

    StringTokenizer tokenizer = new StringTokenizer(line);

    int tokenCount = tokenizer.countTokens();

    // a parsable line has six tokens; only the 2nd, 4th and 6th are used
    if (tokenCount == 6) {
      tokenizer.nextToken();

      String beforeToken = tokenizer.nextToken();

      tokenizer.nextToken();

      String libToken = tokenizer.nextToken();

      tokenizer.nextToken();
      String functionToken = tokenizer.nextToken();

      int lineNumber = UNKNOWN_LINE;

      // A hex value above Integer.MAX_VALUE, such as 0x80000000, throws NumberFormatException,
      // which is logged, and the line stays -1.
      if ((functionToken != null) && (functionToken.startsWith("0x"))) {
        try {
          lineNumber = Integer.parseInt(functionToken.substring(2), 16);
        } catch (NumberFormatException e) {
          UpLog.logWarn(NativeCrashException.class, "cannot parse hex number: " + functionToken);
        }
      }

      result = new StackTraceElement(beforeToken, libToken, libToken, lineNumber);
    } else {
      UpLog.logWarn(NativeCrashException.class, "cannot parse stack line: " + line);
      // A malformed line still yields a placeholder frame, so the frame count matches the count of
      // lines in the backtrace.
      result = new StackTraceElement(UNKNOWN_NAME, UNKNOWN_NAME, UNKNOWN_NAME, UNKNOWN_LINE);
    }

    return result;
  }
}
