package valvavan.hapi;

import com.valvavan.core.playback.PlaybackConnection;
import com.valvavan.hapi.ServiceRegistry;
import com.valvavan.util.ArgChecks;
import com.valvavan.util.AppLog;
import com.valvavan.util.EnvironmentHelper;
import com.valvavan.util.ListenerManager;
import com.valvavan.util.ListenerNotifier;
import com.valvavan.util.UpRuntimeObjectNativePeer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import valvavan.AccountToken;
import valvavan.ValvavanSession;
import valvavan.chunkstores.Chunk;
import valvavan.core.UpException;
import valvavan.hapi.document.DeletionService;
import valvavan.hapi.document.DocumentMarkReadService;
import valvavan.hapi.downloader.DownloadManager;
import valvavan.hapi.queries.MetadataKey;
import valvavan.hapi.queries.QueryManager;
import valvavan.hapi.uploader.UpUploadFileTask;
import valvavan.hapi.uploader.UploadManager;
import valvavan.hapi.views.ViewService;

/**
 * A top-level object referencing an Valvavan account.
 * <p>
 * An Valvavan object is created through a call to
 * {@link #signIn(String, String, String, UpDeviceId, int, File)} or
 * {@link #openOffline(File)}.
 */
public final class Valvavan {
  /**
   * Used by refreshAuthToken() when no timeout is given. The value is in milliseconds and becomes
   * 15.0 seconds before it reaches native code.
   */
  private static final long DEFAULT_TIMEOUT = 15000L;
  private static final String UP_INSTALLATION_ID_KEY = "UP_INSTALLATION_ID";
  /**
   * This value is exported into the process environment under UP_INSTALLATION_ID_KEY before every
   * asynchronous sign-in.
   */
  private static final long DEFAULT_UP_INSTALLATION_ID = 5714544648815948519l;
  /**
   * Name of the offline session file inside the offline directory. hasOffline and openOffline both
   * resolve it through getOfflineFile.
   */
  private static final String OFFLINE_FILENAME = "valvavan_session_offline.chunk"; 
  /**
   * Filled on the first getUserId() call and then reused. It is never reset.
   */
  private UpUserId userId = null;
  /**
   * Filled on the first getInstanceId() call and then reused. It is never reset.
   */
  private Integer instanceId = null;
  private final UpRuntimeObjectNativePeer peer;
  /**
   * Holds at most one service per requested class. Access is guarded by synchronizing on the map
   * itself.
   */
  private Map<Class<? extends UpService>, UpService> servicesMap = 
      new HashMap<Class<? extends UpService>, UpService>();


  /**
   * A zero native handle gets NULL_PEER instead of a peer that wraps zero.
   */
  private Valvavan(long sys) {
    if (sys != 0) {
      peer = new UpRuntimeObjectNativePeer(sys, this);
    } else {
      peer = UpRuntimeObjectNativePeer.NULL_PEER;
    }
  }

  /**
   * Creates an valvavan object from a Core ValvavanSession.
   */
  public static Valvavan createFromValvavanSession(ValvavanSession valvavanSession) {
    ArgChecks.checkNotNull(valvavanSession, "valvavanSession");

    AccountToken accountToken = valvavanSession.getAccountToken();
    AppLog.debug(Valvavan.class, "creating hapi from C++ session");
    // Both the session and its account token are passed to native code by reference.
    long sys = createFromValvavanSession(valvavanSession.getNativeReference(), accountToken.getNativeReference());
    return new Valvavan(sys);
  }

  /**
   * Creates an instance of an Valvavan Account.
   * 
   * <p> Creates an instance or an valvavan account asynchronously.
   * 
   * @param signInObserver Instance of {@link SignInObserver} that receives callback on success/failure of signin.
   * @param username Username of account.
   * @param password Password for signin
   * @param deviceId DeviceId to uniquely identify the device
   * @param env Environment
   * @param offlineDirectory Dir to be used by this object, may be null.
   *
   * @see SignInObserver
   */
  public static void signInAsync(String username, String password, UpDeviceId deviceId, int env, File offlineDirectory, SignInObserver signInObserver) {
    // Same as the full overload, with a null projectId.
    signInAsync(username, password, null, deviceId, env, offlineDirectory, signInObserver);
  }

  /**
   * <p> Creates an instance or an valvavan account asynchronously.
   * 
   * @param signInObserver Instance of {@link SignInObserver} that receives callback on success/failure of signin.
   * @param username Username of account.
   * @param password Password for signin
   * @param projectId project id, may be null
   * @param deviceId DeviceId to uniquely identify the device
   * @param env Environment
   * @param offlineDirectory Dir to be used by this object, may be null.
   *
   * @see SignInObserver Instance of {@link SignInObserver} that receives callback on success/failure of signin.
   */
  public static void signInAsync(String username, String password, String projectId, UpDeviceId deviceId, int env, File offlineDirectory, SignInObserver signInObserver) {
    // These checks run before anything reaches native code, so a bad argument throws here and the
    // observer is never called. projectId and offlineDirectory may be null.
    if(username == null) {
      throw new IllegalArgumentException("username cannot be null");
    }

    if(password == null) {
      throw new IllegalArgumentException("password cannot be null");
    }

    if(signInObserver == null) {
      throw new IllegalArgumentException("observer cannot be null");
    }

    if(deviceId == null) {
      throw new IllegalArgumentException("deviceId cannot be null");
    }

    // A null directory reaches native code as a null path.
    String offlinePath = offlineDirectory != null ? offlineDirectory.getAbsolutePath() : null;

    // Set up UP_INSTALLATION_ID.
    EnvironmentHelper.setEnv(UP_INSTALLATION_ID_KEY, String.valueOf(DEFAULT_UP_INSTALLATION_ID), 1);

    // This call returns nothing itself; the outcome arrives later through signInObserver.
    signInNative(deviceId.getNativeReference(), username, password, projectId, env, offlinePath, signInObserver);
  }

  /**
   * Creates an instance of an Valvavan Account.
   * 
   * <p> Creates an instance or an valvavan account. Method is synchronous.
   * 
   * @param username Username of account.
   * @param password Password for signin
   * @param deviceId DeviceId to uniquely identify the device
   * @param env Environment
   * @param offlineDirectory Dir to be used by this object, may be null.
   *
   * @return Instance of valvavan 
   */
  public static Valvavan signIn(String username, String password, UpDeviceId deviceId, int env, File offlineDirectory) throws UpException {
    return signIn(username, password, null, deviceId, env, offlineDirectory);
  }

  /**
   * Creates an instance of an Valvavan Account.
   * 
   * <p> Creates an instance or an valvavan account. Method is synchronous.
   * 
   * @param username Username of account.
   * @param password Password for signin
   * @param projectId project id, may be null
   * @param deviceId DeviceId to uniquely identify the device
   * @param env Environment
   * @param offlineDirectory Dir to be used by this object, may be null.
   *
   * @return Instance of valvavan 
   */

  public static Valvavan signIn(String username, String password, String projectId, UpDeviceId deviceId, int env, File offlineDirectory) throws UpException {
    // The blocking observer records the first result, turning the asynchronous sign-in into a
    // synchronous call.
    SignInValvavanObserver observer = new SignInValvavanObserver();
    signInAsync(username,
        password,
        projectId,
        deviceId,
        env,
        offlineDirectory,
        observer);

    try {
      observer.waitOnResult();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }

    // The result is read under the observer's lock, the same lock its callbacks write under. If
    // both fields were set, success is returned.
    synchronized(observer) {
      if (observer.valvavan != null) {
        return observer.valvavan;
      } else if(observer.signInError != null) {
        throw observer.signInError;
      } else {
        throw new UpException("unkonwn error");
      }
    }
  }

  /**
   * Native reference
   */
  public long getNativeReference() {
    return peer.getNativeReference();
  }

  /**
   * Gets the query manager which is used to open UpQueries.
   * @return UpQueryManager
   */

  public QueryManager query() {
    return getService(QueryManager.class);
  }

  /**
   * Used to upload a file to a view on the server.
   * 
   * @param fileToUpload the file to upload
   * @param metadata custom metaData
   * @param destinationViewId view that will be the file's parent
   * @param cacheViewId view passed to the upload manager
   * @param cacheContext task context for the upload
   * 
   * @return the upload task.
   */

  public UpUploadFileTask uploadToView(File fileToUpload,
      Map<MetadataKey, Object> metadata,
      UpViewId destinationViewId,
      UpViewId cacheViewId,
      UpTaskContext cacheContext) {
    // The upload manager is created on first use by getService and cached after that.
    return getService(UploadManager.class).uploadToView(fileToUpload, 
        metadata,
        destinationViewId,  
        cacheViewId,
        cacheContext);
  }


  public Chunk preview(UpDocument document,
      UpViewId srcViewId, 
      int width, 
      int height, 
      String format,
      int quality)
          throws UpException {

    return getService(DownloadManager.class).downloadPreview(document, 
        srcViewId, 
        width, 
        height, 
        format,
        quality);
  }

  /**
   * Convenience overload that passes 1 as the quality.
   */
  public Chunk preview(UpDocument document,
      UpViewId srcViewId, 
      int width, 
      int height, 
      String format)
          throws UpException {
    return preview(document, 
        srcViewId, 
        width, 
        height, 
        format,
        1);
  }

  /**
   * Download a file payload associated with an UpDocument.
   * 
   * @param document
   * @param srcViewId source view of the document
   * @return Chunk of the file
   * @throws UpException 
   */
  public Chunk download(UpDocument document, UpViewId srcViewId) throws UpException {
    return getService(DownloadManager.class).downloadPayload(document, srcViewId);
  }

  public ViewService mutateViews() {
    return getService(ViewService.class);
  }


  /**
   * Gets the Delete Manager.
   * 
   * @return DeletionService
   */
  public DeletionService deleteDocs() {
    return getService(DeletionService.class);
  }

  /**
   * Gets the Document Read Manager.
   * 
   * @return DocumentMarkReadService
   */
  public DocumentMarkReadService documentReader() {
    return getService(DocumentMarkReadService.class);
  }

  /**
   * Returns the cached service for the class and creates it through ServiceRegistry on the first
   * request. If the registry returns null, nothing is cached and null is returned, so the next
   * call tries again. The unchecked cast holds because each service is stored under the class it
   * was created for.
   */
  @SuppressWarnings("unchecked")
  public <T extends UpService> T getService(Class<T> serviceInterface) {
    if(serviceInterface == null) {
      throw new IllegalArgumentException("serviceClass cannot be null");
    }

    // The lock covers both lookup and creation, so concurrent callers cannot each create a service
    // for the same class.
    synchronized (servicesMap) {
      UpService upService = servicesMap.get(serviceInterface);       
      if (upService == null) {
        upService = ServiceRegistry.getInstance().createService(serviceInterface, this);
        if(upService != null) {
          servicesMap.put(serviceInterface, upService);
        }
      }
      return (T) upService;
    }
  }

  /**
   * Returns the user id associated with this valvavan object.
   */
  public UpUserId getUserId() {
    if (userId == null) {
      // The native user id is wrapped once and the same UpUserId is returned afterwards.
      userId = UpUserId.createFromLong(getUserId(getNativeReference()));
    }
    return userId;
  }


  /**
   * Get the unique identifier of this instance of valvavan.
   */
  public int getInstanceId() {
    if (instanceId == null) {
      // The native value is boxed once and cached, so later calls do not reach native code.
      instanceId = new Integer(getInstanceId(getNativeReference()));
    }
    return instanceId;
  }

  /**
   * A nonzero handle means success and is wrapped in a new Valvavan. A zero handle means failure,
   * and errorMessage becomes the exception text.
   */
  private static void onSign(SignInObserver signInObserver, long sys, String errorMessage) {
    AppLog.debug(Valvavan.class, "on signin: sys: " + sys + ", errorMessage: " + errorMessage);


    if (sys != 0) {
      Valvavan valvavan = new Valvavan(sys);
      signInObserver.onSucess(valvavan);
    } else {
      signInObserver.onFailure(new UpException(errorMessage));
    }
  }



  /**
   * Checks if offline file exist in the directory.
   * 
   * @param offlineDirectory Directory where the offline file is present.
   * @return true if offline file exists, otherwise false
   * @throws UpException
   */
  public static boolean hasOffline(File offlineDirectory) throws UpException {
    // getOfflineFile creates a missing directory, so even this check can create directories.
    File offlineFile = getOfflineFile(offlineDirectory);
    return offlineFile.exists();
  }

  /**
   * Opens an offline logged in session from the same directory, that was used during "signIn".
   * 
   * 
   * @param offlineDirectory directory used during signIn
   * @return Instance of valvavan, otherwise throws exception.
   * @throws UpException in case of any error in opening the offline file.
   */
  public static Valvavan openOffline(File offlineDirectory) throws UpException {
    File offlineFile = getOfflineFile(offlineDirectory);
    // The file must already exist. A directory without it fails here before native code is
    // reached.
    if (!offlineFile.exists()) {
      throw new UpException("cannot open offline file: " + offlineFile.getAbsolutePath());
    } 
    Chunk chunk = new Chunk(offlineFile);
    long sys = systemFromChunk(PlaybackConnection.getInstance().getNativeReference(chunk));
    // A zero handle means the chunk could not be turned into a session.
    if (sys == 0) {
      throw new UpException("Cannot open offline file: " + offlineFile.getAbsolutePath());
    } 
    return new Valvavan(sys);
  }

  /**
   * A null directory throws IllegalArgumentException. A missing directory is created together with
   * its parents, and UpException is thrown if that fails. An existing path that is not a directory
   * throws IllegalArgumentException.
   */
  private static File getOfflineFile(File offlineDirectory) throws UpException {
    if (offlineDirectory == null) {
      throw new IllegalArgumentException("offlineDirectory cannot be null");
    } 
    if(!offlineDirectory.exists()) {
      if (!offlineDirectory.mkdirs()) {
        throw new UpException("cannot create directory for offline: " + offlineDirectory);
      }
    }
    if (!offlineDirectory.isDirectory()) { 
      throw new IllegalArgumentException("given file for offline directory is not a directory: " + offlineDirectory);
    } 
    return new File(offlineDirectory, OFFLINE_FILENAME);
  }

  /**
   * Refreshes the auth token of the account and return the new token.
   * 
   * @param msTimeout timeout in milliseconds.
   * @return the refreshed auth token
   */
  public String refreshAuthToken(long msTimeout) {
    // Native code takes seconds as a double. For example, 15000 ms becomes 15.0 and 1500 ms
    // becomes 1.5.
    double sTimeout = (double)msTimeout / 1000; 
    return refreshAuthToken(getNativeReference(), sTimeout);
  }

  /**
   * Refreshes the auth token of the account and return the new token.
   * <p>
   * A default timeout is used.
   * 
   * @return the refreshed auth token
   */
  public String refreshAuthToken() {
    return refreshAuthToken(DEFAULT_TIMEOUT);
  }

  /**
   * Adds observer that listens to token refereshed event.
   * <p>
   * The observer receives {@link TokenRefreshObserver#onTokenRefreshed(Valvavan, String)} when a new
   * token is obtained and {@link TokenRefreshObserver#onTokenRefreshFailed(Valvavan, UpException)}
   * when the refresh fails.
   * 
   * @param tokenRefereshObserver TokenRefreshObserver that receives callback on new token or failure.
   * @see TokenRefreshObserver     
   */
  public synchronized void addTokenRefreshObserver(TokenRefreshObserver tokenRefereshObserver) {
    ArgChecks.checkNotNull(tokenRefereshObserver, "observer");
    // the core observer is registered natively on first use
    if (tokenRefreshObserverListenerManager == null) {
      tokenRefreshObserverListenerManager = new ListenerManager<TokenRefreshObserver>();
      // This runs only once per instance. Later observers only join the listener manager, and the
      // handle returned by native code is kept in a peer.
      long ptr = setRefreshObserver(getNativeReference(), coreTokenRefreshObserver);
      coreTokenRefreshObserverPeer = new UpRuntimeObjectNativePeer(ptr);
    }
    tokenRefreshObserverListenerManager.addListener(tokenRefereshObserver);
  }

  /**
   * Stays null until the first addTokenRefreshObserver call.
   */
  private UpRuntimeObjectNativePeer coreTokenRefreshObserverPeer;
  /**
   * Guarded by this instance's lock, both when adding observers and when firing them.
   */
  ListenerManager<TokenRefreshObserver> tokenRefreshObserverListenerManager;

  /**
   * This single observer is handed to native code. It fans each event out to every added observer
   * while holding the Valvavan lock, so adding an observer cannot interleave with delivery.
   */
  private final TokenRefreshObserver coreTokenRefreshObserver = new TokenRefreshObserver() {

    @Override
    public void onTokenRefreshed(Valvavan valvavan, final String token) {
      synchronized(Valvavan.this) {
        // A null manager means no observer was ever added, so the event is dropped.
        if (tokenRefreshObserverListenerManager != null) {
          tokenRefreshObserverListenerManager.fireListeners(new ListenerNotifier<TokenRefreshObserver>() {
            @Override
            public void fireListener(TokenRefreshObserver listener) {
              listener.onTokenRefreshed(valvavan, token);
            }
          });  
        }
      }
    }

    @Override
    public void onTokenRefreshFailed(Valvavan valvavan, final UpException error) {
      synchronized(Valvavan.this) {
        if (tokenRefreshObserverListenerManager != null) {
          tokenRefreshObserverListenerManager.fireListeners(new ListenerNotifier<TokenRefreshObserver>() {
            @Override
            public void fireListener(TokenRefreshObserver listener) {
              listener.onTokenRefreshFailed(valvavan, error);
            }
          });  
        }
      }
    }
  };

  /**
   * A non-null token means success. Otherwise the error text becomes an UpException. A null
   * observer is ignored.
   */
  private void onTokenRefereshed(TokenRefreshObserver observer, String token, String error) {
    if(observer != null) {
      if(token != null) {
        observer.onTokenRefreshed(this, token);
      } else {
        observer.onTokenRefreshFailed(this, new UpException(error));
      }
    }
  }

  private native long setRefreshObserver(long valvavanObject, TokenRefreshObserver observer);

  private static native long systemFromChunk(long chunkPlusFeat);


  private native int getInstanceId(long sys);

  private static native String refreshAuthToken(long sys, double timeoutInSeconds);

  private static native long getUserId(long sys);

  private static native long systemToChunk(long sys);

  private static native long createFromValvavanSession(long valvavanSessionPtr, long userIdPtr);

  private static native void signInNative(long deviceIdPtr, String username, String password, String projectId, int env, String offlineDir, SignInObserver signInObserver);

  /**
   * Callback to an async sign in call
   * 
   * <p> Please see {@link Valvavan#signInAsync(String, String, String, UpDeviceId, int, File, SignInObserver)} 
   */
  public interface SignInObserver {
    /**
     * Callback on sucessfull sign-in operation.
     * 
     * @param valvavan Instance of valvavan.
     */
    public void onSucess(Valvavan valvavan);

    /**
     * Callback on failed sign-in operation.
     * 
     * @param error Object of {@link UpException} with error details.
     */
    public void onFailure(UpException error);
  }

  /**
   * Bridges the asynchronous callback to the synchronous signIn. Both fields are written and read
   * under this object's monitor.
   */
  static class SignInValvavanObserver implements SignInObserver {
    Valvavan valvavan;
    UpException signInError;

    public synchronized void onSucess(Valvavan valvavan) {
      this.valvavan = valvavan;
      // Wakes the thread blocked in waitOnResult.
      notify();
    }

    public synchronized void onFailure(UpException error) {
      this.signInError = error;
      notify();
    }

    public synchronized void waitOnResult() throws InterruptedException {
      // Returns at once if a result was already recorded, so a callback that ran before the wait
      // is not missed.
      while (valvavan == null && signInError == null) {
        wait();
      }
    }
  }

  /**
   * Callback to an observer of tokens refreshed by an Valvavan object.
   * 
   * <p>See {@link Valvavan#addTokenRefreshObserver(TokenRefreshObserver)}
   */
  public interface TokenRefreshObserver {
    /**
     * Callback on refreshed token.
     * 
     * @param valvavan Instance of valvavan for which token was refreshed.
     * @param refreshedToken Updated token to be used.
     */
    public void onTokenRefreshed(Valvavan valvavan, String refreshedToken);

    /**
     * Callback on failed an refereshed token operation.
     * 
     * @param valvavan Instance of valvavan for which token refresh was failed.
     * @param error Object of {@link UpException} with error details.
     */
    public void onTokenRefreshFailed(Valvavan valvavan, UpException error);
  }
}
