package com.valvavan.skydroid.ui;

import android.os.AsyncTask;

import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.util.UpLog;

import valvavan.core.UpException;

/**
 * This is a simple subclass of {@link android.os.AsyncTask} which obtains a
 * SkydroidValvavan instance in {@link #doInBackground} and passes it into
 * {@link #doInBackgroundWithValvavan}.
 *
 * It provides a {@link #cancelWithCallback()} method to call {@link #skydroidCancel()} and
 * {@link #cancel(boolean)} from one method call. To do additional things on cancel events,
 * subclasses can provide their own implementations of {@link #skydroidCancel()}.
 * <p>
 * If {@link #doInBackgroundWithValvavan} throws an exception, it is logged and this AsyncTask
 * calls {@link #onError(Exception)}. The default implementation of
 * {@link #onError(Exception)} does nothing. Subclasses of
 * SkydroidAsyncTask should override {@link #onError(Exception)} to display an
 * error screen, etc.
 * <p>
 * The class does not take care to update the UI thread itself, so subclasses
 * should use AsyncTask parameters to update Views in
 * {@link #onProgressUpdate(Object...)} or resulting UI controller in
 * {@link #onPostExecute(Object)}.
 *
 * @param <I> The input type that is also passed to {@link #doInBackground}
 * @param <P> The progress type to update in {@link #onProgressUpdate}
 * @param <R> The result type that is passed to {@link #onPostExecute}
 */
public abstract class SkydroidAsyncTask<I, P, R> extends AsyncTask<I, P, R> {

    private Exception exception;

    /**
     * The default returns null. A subclass that does not override this gets onSuccess(null).
     */
    protected R doInBackgroundWithValvavan(SkydroidValvavan session, I... inputs)
            throws UpException {
        return null;
    }

    public void skydroidCancel() {

    }

    /**
     * Subclass cleanup in skydroidCancel runs before cancel(true), which may interrupt the worker
     * thread.
     */
    public void cancelWithCallback() {
        skydroidCancel();
        cancel(true);
    }

    @Override
    protected R doInBackground(final I... params) {
        return SkydroidValvavan.doWithSession((session, inputs) -> {
            try {
                // Any exception is stored rather than rethrown, and null is returned.
                // onPostExecute then routes the failure to onError.
                return doInBackgroundWithValvavan(session, inputs);
            } catch (Exception e) {
                UpLog.logInfo(SkydroidAsyncTask.this, "Exception in doInBackground: ", e);
                exception = e;
            }
            return null;
        }, params);
    }

    @Override
    protected void onPostExecute(R result) {
        // The stored exception decides the outcome, not the result. A null result with no
        // exception still reaches onSuccess.
        if (exception == null) {
            onSuccess(result);
        } else {
            onError(getException());
        }
    }

    protected void onSuccess(R object) {

    }

    protected void onError(Exception e) {

    }

    protected final Exception getException() {
        return exception;
    }
}
