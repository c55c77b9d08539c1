// Stand-in for pl.brightinventions.slf4android.FileLogHandlerConfiguration (slf4android, not
// served): a java.util.logging handler writing to rotating files. Its java.util.logging
// FileHandler is opened on the first record, with the pattern and size limit set by then.
package pl.brightinventions.slf4android;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public class FileLogHandlerConfiguration extends Handler {

  private String fullFilePathPattern;
  private int logFileSizeLimitInBytes = 512 * 1024;
  private int rotateFilesCountLimit = 2;
  private FileHandler fileHandler;

  FileLogHandlerConfiguration(String defaultPattern) {
    this.fullFilePathPattern = defaultPattern;
  }

  public FileLogHandlerConfiguration setFullFilePathPattern(String fullFilePathPattern) {
    this.fullFilePathPattern = fullFilePathPattern;
    return this;
  }

  public FileLogHandlerConfiguration setLogFileSizeLimitInBytes(int logFileSizeLimitInBytes) {
    this.logFileSizeLimitInBytes = logFileSizeLimitInBytes;
    return this;
  }

  public FileLogHandlerConfiguration setRotateFilesCountLimit(int rotateFilesCountLimit) {
    this.rotateFilesCountLimit = rotateFilesCountLimit;
    return this;
  }

  @Override
  public synchronized void publish(LogRecord record) {
    try {
      if (fileHandler == null) {
        fileHandler = new FileHandler(fullFilePathPattern, logFileSizeLimitInBytes, rotateFilesCountLimit, true);
        fileHandler.setFormatter(new SimpleFormatter());
      }
      fileHandler.publish(record);
    } catch (IOException e) {
      reportError("cannot open log file", e, 0);
    }
  }

  @Override
  public synchronized void flush() {
    if (fileHandler != null) {
      fileHandler.flush();
    }
  }

  @Override
  public synchronized void close() {
    if (fileHandler != null) {
      fileHandler.close();
      fileHandler = null;
    }
  }
}
