/*
 * Stands in for the maker's cloud deployment: starts one Cloud model with its HTTP server on
 * 127.0.0.1 and tells the host (tests, the launcher) the gateway endpoint to configure the app
 * with. The app itself only ever learns the endpoint through its own gateway setting
 * (SkydroidSettings / UpGateway), never from this class.
 */
package standin.engine;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class LocalCloud {
  private static LocalCloud shared;

  public final Cloud cloud;
  public final CloudServer server;

  private LocalCloud(Cloud cloud, CloudServer server) {
    this.cloud = cloud;
    this.server = server;
  }

  /** A new, empty cloud on a free port. */
  public static LocalCloud start() {
    try {
      File storage = Files.createTempDirectory("cloud-storage").toFile();
      storage.deleteOnExit();
      Cloud cloud = new Cloud(storage);
      return new LocalCloud(cloud, CloudServer.start(cloud));
    } catch (IOException e) {
      throw new IllegalStateException("cannot start the local cloud", e);
    }
  }

  /** The one cloud of this process (started on first use). */
  public static synchronized LocalCloud shared() {
    if (shared == null) {
      shared = start();
    }
    return shared;
  }

  /** The gateway endpoint, e.g. "http://127.0.0.1:40123". */
  public String endpoint() {
    return server.endpoint();
  }

  /** The service version the cloud serves (UpGateway's second part). */
  public String serviceVersion() {
    return Cloud.API_VERSION;
  }

  public void stop() {
    server.stop();
  }
}
