/*
 * Binds one ClientId, checked non-null at construction, and forwards each create call to the
 * matching package-private ActivityContext factory with that id prepended. Callers in other
 * packages get contexts only through this class.
 */
package valvavan.activityfeed;

import com.valvavan.util.Preconditions;

import valvavan.ClientId;
import valvavan.upload.ImportSourceType;
import valvavan.upload.UploadGroupId;
import valvavan.upload.UploadType;

/** This is the public API for creating ActivityContext instances. */

public class ActivityContextFactory
{
    /**
     * The id is stored once, so every context this factory makes carries the same client.
     */
    public ActivityContextFactory(ClientId clientId)
    {
        Preconditions.checkNotNull(clientId, "clientId");
        this.clientId = clientId;
    }
    
    /**
     * A null category yields a FILE context, because ActivityContext substitutes FILE for it.
     */
    public ActivityContext createContext(ActivityContext.FileCategory category)
    {
        return ActivityContext.createContext(clientId, category);
    }

    public ActivityContext.Upload createUpload(
            ActivityContext.FileCategory category, UploadGroupId uploadGroupId, UploadType uploadType,
            ImportSourceType importSourceType, long sessionId, long transactionId, boolean isLocalCoherent, boolean isPresentation)
    {
        return ActivityContext.createUpload(clientId, category, uploadGroupId, uploadType, 
                importSourceType, sessionId, transactionId, isLocalCoherent, isPresentation);
    }

    /**
     * The three-argument form shares with includeOnlySelf set to false.
     */
    public ActivityContext.Share createShare(ActivityContext.FileCategory category, long sessionId, long transactionId) {
        return createShare(category, sessionId, transactionId, false);
    }

    public ActivityContext.Share createShare(ActivityContext.FileCategory category, long sessionId, long transactionId, boolean includeOnlySelf) {
        return ActivityContext.createShare(clientId, category, sessionId, transactionId, includeOnlySelf);
    }

    public ActivityContext.Read createRead(ActivityContext.FileCategory category,
            ActivityContext.DateFilter date,
            ActivityContext.GeoFilter geo,
            ActivityContext.FileTypeFilter filetype,
            ActivityContext.SourceFilter source,
            String search)
    {
        return ActivityContext.createRead(clientId, category, date, geo, filetype, source, search);
    }

    private final ClientId clientId;
}
