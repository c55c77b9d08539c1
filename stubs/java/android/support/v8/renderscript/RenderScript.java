package android.support.v8.renderscript;

import android.content.Context;

/*
 * Stand-in for the support library's RenderScript (android.support.v8.renderscript, shipped with the
 * build tools, not served on Maven Central). The photo-editor sources only keep a context of it.
 */
public class RenderScript {
    private final Context context;

    private RenderScript(Context context) {
        this.context = context;
    }

    public static RenderScript create(Context context) {
        return new RenderScript(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public final Context getApplicationContext() {
        return context;
    }

    public void destroy() {
    }
}
