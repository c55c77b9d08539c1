/*
 * Carries a query failure together with an HTTP status and one of the ERROR_ constants, built
 * either from native error details or around another throwable.
 */
package valvavan.hapi.queries;

import valvavan.core.UpException;

public final class QueryException extends UpException
{
    private final int httpErrorCode;
    private final int queryErrorCode;

    public static final int ERROR_CODE_NONE = 0;
    public static final int ERROR_DOWNLOG_ENTRY_MISSING_METADATA = 1;
    public static final int ERROR_DOWNLOG_ENTRY_UNEXPECTED_VIEW_ID = 2;
    public static final int ERROR_DOWNLOG_ENTRY_UNEXPECTED_USER_ID = 3;
    public static final int ERROR_ACTIVITY_FEED_UNEXPECTED_CLUSTER = 4;
    public static final int ERROR_VIEWS_MISSING = 5;

    public QueryException(final Throwable cause)
    {
        super(cause);
        // A wrapped cause has no native status, so it is reported as 400 with ERROR_CODE_NONE.
        httpErrorCode = 400;
        queryErrorCode = ERROR_CODE_NONE;
    }

    public QueryException(
        final String msgString,
        final int httpErrorCode,
        final int queryErrorCode)
    {
        super(msgString);
        this.httpErrorCode = httpErrorCode;
        this.queryErrorCode = queryErrorCode;
    }

    public int getHttpErrorCode()
    {
        return httpErrorCode;
    }

    public int getQueryErrroCode()
    {
        return queryErrorCode;
    }
}
