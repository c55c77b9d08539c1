// Stand-in for pl.brightinventions.slf4android.LoggerConfiguration (slf4android, not served):
// sets up the java.util.logging root logger that slf4j's java.util.logging binding writes to.
package pl.brightinventions.slf4android;

import android.content.Context;

import java.io.File;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class LoggerConfiguration {

  private static final LoggerConfiguration INSTANCE = new LoggerConfiguration();

  public static LoggerConfiguration configuration() {
    return INSTANCE;
  }

  /** A file handler writing below the app's cache dir unless given another pattern. */
  public static FileLogHandlerConfiguration fileLogHandler(Context context) {
    return new FileLogHandlerConfiguration(new File(context.getCacheDir(), "%g.log").getAbsolutePath());
  }

  /** Drops the console handlers of the root logger. */
  public LoggerConfiguration removeRootLogcatHandler() {
    Logger root = rootLogger();
    for (Handler handler : root.getHandlers()) {
      if (handler instanceof ConsoleHandler) {
        root.removeHandler(handler);
      }
    }
    return this;
  }

  public LoggerConfiguration addHandlerToRootLogger(Handler handler) {
    rootLogger().addHandler(handler);
    return this;
  }

  private static Logger rootLogger() {
    return LogManager.getLogManager().getLogger("");
  }
}
