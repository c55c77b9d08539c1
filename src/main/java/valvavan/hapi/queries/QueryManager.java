package valvavan.hapi.queries;

import valvavan.scope.QueryScope;
import valvavan.hapi.UpService;
import valvavan.hapi.UpServiceFactory;
import valvavan.hapi.UpViewId;
import valvavan.hapi.Valvavan;
import valvavan.query.DocumentQuery;

/**
 * Service that builds {@link Query Queries} to fetch {@link valvavan.hapi.UpView UpViews} and {@link
 * valvavan.hapi.UpDocument UpDocuments}.
 */
public final class QueryManager extends UpService {

    static {
        // Runs when the class loads. Registers the factory that builds a QueryManager for a given
        // client; the constructor is protected, so instances come through it.
        registerServiceFactory(QueryManager.class,
                new UpServiceFactory<QueryManager>() {
                    @Override
                    protected QueryManager createService(Valvavan client) {
                        return new QueryManager(client);
                    }
                });
    }

    protected QueryManager(Valvavan client) {
        super(client);
    }

    /**
     * Creates a Query for all {@link valvavan.hapi.UpView UpViews} of the user.
     *
     * @return an unfiltered {@link QueryForUserViews}
     */
    public QueryForUserViews forUserViews() {
        return QueryForUserViews.forUserViews(getClient());
    }

    /**
     * Begin a {@link DocumentQuery} with the given {@link QueryScope}.
     *
     * @param queryScope the scope of the given query.
     * @return {@link DocumentQuery.Builder} for constructing a {@link DocumentQuery}.
     */
    public DocumentQuery.Builder forViewContents(QueryScope queryScope) {
        // Does not use the client. The builder is bound only to the given scope.
        return DocumentQuery.builder(queryScope);
    }

    /**
     * Builds a {@link QueryForViewContents} sequence to fetch {@link valvavan.hapi.UpDocument
     * UpDocuments} for the given {@link valvavan.hapi.UpViewId}.
     *
     * @param viewId the {@link valvavan.hapi.UpViewId UpViewId} of the view to query
     * @return an unfiltered {@link QueryForViewContents}
     * @deprecated Use instead {@link #forViewContents(QueryScope)}.
     */
    @Deprecated
    public QueryForViewContents hapiForViewContents(UpViewId viewId) {
        // A null viewId throws IllegalArgumentException before any native call.
        return QueryForViewContents.forViewContents(getClient(), viewId);
    }

    /**
     * Begin a {@link QueryForActivityFeed}.
     *
     * @param maxResults maximum number of results that can be returned by the query.
     * @return new QueryForActivityFeed
     */
    public QueryForActivityFeed forActivityFeed(long maxResults) {
        // maxResults is passed on without any range check here.
        return QueryForActivityFeed.forActivityFeed(getClient(), maxResults);
    }

}
