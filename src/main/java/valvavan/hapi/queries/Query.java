/*
 * Wraps a native query that is refined by derivation and then observed through a subscriber.
 * requiringAttributes, where-based filters and orderBy pass this query's handle to a native call
 * and hand the returned handle to the subclass's createQueryFromNativeReference, giving a new
 * query object. subscribe stores the subscriber along with a second native peer for the
 * subscription, and the growth, comparison and close methods act on that peer. The native side
 * reports results, completion and errors through the package-private callbacks, which wrap result
 * handles as typed lists.
 */
package valvavan.hapi.queries;

import com.valvavan.core.UpArray;
import com.valvavan.util.UpRuntimeObjectNativePeer;
import com.valvavan.util.ArgChecks;

import java.util.Collections;
import java.util.List;

import valvavan.hapi.Valvavan;

/**
 * The query base class backed by a native query
 * @param <R> the type of the query results
 */
public abstract class Query<R extends QueryResult>
{
    /**
     * Native peer of the query itself, kept separate from the subscription peer below.
     */
    private final UpRuntimeObjectNativePeer peer;

    /**
     * Target of every result callback; it stays null until subscribe, and a later subscribe
     * replaces it.
     */
    private QuerySubscriber<R> querySubscriber;

    /**
     * Peer for the handle returned by the native subscribe; it is null until then, so every
     * subscription method except close needs subscribe to have run first.
     */
    private UpRuntimeObjectNativePeer subscriberNativePeer;

    //////////
    //
    //  Creation
    //
    //////////

    protected Query(final long nativePeerReference)
    {
        peer = new UpRuntimeObjectNativePeer(nativePeerReference, this);
    }

    //////////
    //
    //  Attributes
    //
    //////////

    @SuppressWarnings({"unchecked", "ConstantConditions"})
    private UpArray<Integer> requiredAttributesToUpArray(final List<MetadataKey> attributes)
    {
        // A null list yields an empty array; otherwise each key adds its int token in list order,
        // and a null element would fail on getValue.
        final UpArray<Integer> ra = (UpArray<Integer>) UpArray.newObjectArray(Integer.class);
        if (attributes != null) {
            for (final MetadataKey attribute : attributes) {
                ra.add(attribute.getValue());
            }
        }
        return ra;
    }

    /**
     * Returns a new query, and this one keeps its own handle.
     */
    public final Query<R> requiringAttributes(final List<MetadataKey> requiredAttributes)
    {
        //  Convert the required attributes to the native peer component

        final UpArray<Integer> attributes = requiredAttributesToUpArray(requiredAttributes);

        //  Add the requirement using the native peer component

        return createQueryFromNativeReference(
            requiringAttributes(
                getNativePeerReference(),
                attributes.getNativeReference()));
    }

    private native static long requiringAttributes(
        final long queryHandle,
        final long attributes);

    //////////
    //
    //  Filtering
    //
    //////////

    public final Where<R> where(final MetadataKey attributeToQuery)
    {
        return new Where<R>(attributeToQuery, this);
    }

    final Query<R> addingFilter(final UpPredicate predicate)
    {
        return createQueryFromNativeReference(
            addingFilter(
                getNativePeerReference(),
                predicate.getNativePeerReference()));
    }

    private static native long addingFilter(final long handle, final long predicate);

    //////////
    //
    //  Ordering
    //
    //////////

    public final Query<R> orderBy(
        final MetadataKey sortKey,
        final UpSortDirection sortDirection)
    {
        // The direction crosses as its ordinal, so the declaration order of UpSortDirection
        // constants must match what the native side expects.
        return createQueryFromNativeReference(
            addingOrdering(
                getNativePeerReference(),
                sortKey.getValue(),
                sortDirection.ordinal()));
    }

    private static native long addingOrdering(
        final long handle,
        final int sortKey,
        final int sortDirection);

    //////////
    //
    //  Subscription
    //
    //////////

    public final void subscribe(
        final QuerySubscriber<R> subscriber,
        final Valvavan valvavan)
    {
        // Set before the native call so the subscriber is already in place for any callback on the
        // new subscription.
        querySubscriber = subscriber;
        final long subscriptionHandle = subscribe(
            getNativePeerReference(),
            valvavan.getNativeReference());

        subscriberNativePeer =
            new UpRuntimeObjectNativePeer(subscriptionHandle, this);
    }

    @SuppressWarnings("SimplifiableIfStatement")
    public final boolean hasSubscriber()
    {
        if (querySubscriber == null || subscriberNativePeer == null) {
            return false;
        } else {
            return true;
        }
    }

    private native long subscribe(
        final long handle,
        final long upLegacyHandle);

    public final void growForward()
    {
        // Throws NullPointerException if called before subscribe, because subscriberNativePeer is
        // still null; the methods below that use it behave the same way.
        growForward(subscriberNativePeer.getNativeReference());
    }

    private native void growForward(
        final long handle);

    public final void growBackwards()
    {
        growBackwards(subscriberNativePeer.getNativeReference());
    }

    private native void growBackwards(
        final long handle);

    public final void fix(
        final R result1,
        final R result2)
    {
        fix(
            subscriberNativePeer.getNativeReference(),
            result1.getNativePeerReference(),
            result2.getNativePeerReference());
    }

    private native void fix(
        final long handle,
        final long result1,
        final long result2);

    public final void close()
    {
        // Does nothing before subscribe.
        if (subscriberNativePeer != null) {
            close(subscriberNativePeer.getNativeReference());
        }
    }

    private native void close(
        final long handle);

    public final boolean compareResults(
        final R result1,
        final R result2)
    {
        //  Validate parameters

        ArgChecks.checkNotNull(result1, "result1");
        // Only the two results are checked; the subscription must already exist.
        ArgChecks.checkNotNull(result2, "result2");

        //  Call native implementation
        //

        return compareResults(
            subscriberNativePeer.getNativeReference(),
            result1.getNativePeerReference(),
            result2.getNativePeerReference());
    }

    private native boolean compareResults(
        final long handle,
        final long result1,
        final long result2);

    //////////
    //
    //  Results
    //
    //////////

    @Deprecated public final List<R> getAllResults(final Valvavan valvavan)
    {
        // Uses 20000 ms, i.e. 20 seconds, as the default wait.
        return getAllResults(valvavan, 20000);
    }

    @Deprecated public final List<R> getAllResults(
        final Valvavan valvavan,
        final int timeoutMilliSeconds)
    {
        // The helper subscribes its own collector, which replaces any subscriber already set on
        // this query.
        return AllResultsSubscriber.getAllResults(valvavan, this, timeoutMilliSeconds);
    }

    @Deprecated public final List<R> getFirstResults(final Valvavan valvavan)
    {
        // Waits at most 5000 ms, i.e. 5 seconds, for the first added batch.
        return FirstResultsSubscriber.getFirstResults(valvavan, this, 5000);
    }

    protected abstract Class<R> getResultsClass();

    protected abstract Query<R> createQueryFromNativeReference(final long queryHandle);

    private List<R> resultsFromNativeReference(final long resultsHandle)
    {
        // A 0 handle means no results and yields an immutable empty list; any other handle is
        // wrapped as an array typed by getResultsClass.
        return (resultsHandle != 0) ?
            new UpArray<R>(
                new UpRuntimeObjectNativePeer(resultsHandle),
                getResultsClass()) :
            Collections.<R>emptyList();
    }

    //////////
    //
    //  Native peer
    //
    //////////

    final long getNativePeerReference()
    {
        return peer.getNativeReference();
    }

    //////////
    //
    //  Callbacks
    //
    //////////

    final void onResultsAdded(final long resultsHandle)
    {
        // Each callback assumes subscribe has set querySubscriber and converts the handle before
        // dispatching.
        querySubscriber.onResultsAdded(
            resultsFromNativeReference(resultsHandle));
    }

    final void onResultsRemoved(final long resultsHandle)
    {
        querySubscriber.onResultsRemoved(
            resultsFromNativeReference(resultsHandle));
    }

    final void onResultsUpdated(final long resultsHandle)
    {
        querySubscriber.onResultsUpdated(
            resultsFromNativeReference(resultsHandle));
    }

    final void onQueryCompleted(final long queryHandle)
    {
        // The handle is not forwarded, so the subscriber only learns that the origin query
        // finished.
        querySubscriber.onOriginQueryCompleted();
    }

    final void onError(
        final String msgString,
        final int httpErrorCode,
        final int queryErrorCode)
    {
        // Native error details become a QueryException that carries both codes.
        querySubscriber.onError(new QueryException(msgString, httpErrorCode, queryErrorCode));
    }
}
