package ly.img.android;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v8.renderscript.RenderScript;

import java.util.EnumSet;
import java.util.Set;

/*
 * Stand-in for the photo-editor SDK's PESDK entry point (the SDK core is not served).
 * init keeps the application context and the licence name. No licence can be verified here, so
 * the stand-in grants no feature: the editor's licence checks (hasFeature) stay in force. Tests
 * begin behind those checks through enableFeaturesForTest. saveEdit counts the saved edits.
 */
public class PESDK {
    private static Context appContext;
    private static String license;
    private static RenderScript renderScript;
    private static final Set<Feature> features = EnumSet.noneOf(Feature.class);
    private static int savedEdits = 0;

    /** Called once by the application with its context and the licence name. */
    public static void init(@NonNull Context context, String licenseName) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        license = licenseName;
        features.clear();
    }

    /** Tests only: they begin behind the licence checks with the features they name. */
    public static void enableFeaturesForTest(Set<Feature> granted) {
        features.clear();
        features.addAll(granted);
    }

    public static boolean isInitialized() {
        return appContext != null;
    }

    public static String getLicense() {
        return license;
    }

    public static Context getAppContext() {
        if (appContext == null) {
            throw new IllegalStateException("PESDK.init was not called");
        }
        return appContext;
    }

    public static Resources getAppResource() {
        return getAppContext().getResources();
    }

    public static Object getAppSystemService(String name) {
        return getAppContext().getSystemService(name);
    }

    public static synchronized RenderScript getAppRsContext() {
        if (renderScript == null) {
            renderScript = RenderScript.create(getAppContext());
        }
        return renderScript;
    }

    public static boolean hasFeature(Feature feature) {
        return features.contains(feature);
    }

    /** Counts an exported edit. */
    public static synchronized void saveEdit() {
        savedEdits++;
    }

    public static synchronized int getSavedEditCount() {
        return savedEdits;
    }
}
