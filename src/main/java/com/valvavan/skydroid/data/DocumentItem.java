package com.valvavan.skydroid.data;

import android.text.TextUtils;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.upload.LocalPhotoDatabase;
import com.valvavan.skydroid.upload.LocalVideoDatabase;
import com.valvavan.skydroid.upload.MetadataRecord;
import com.valvavan.skydroid.util.DeviceInfoHelper;
import com.valvavan.skydroid.util.UtiLookup;
import com.valvavan.util.Preconditions;
import com.valvavan.util.ThreadChecker;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import valvavan.UserId;
import valvavan.document.BranchId;
import valvavan.document.DocumentId;
import valvavan.document.DocumentResult;
import valvavan.document.RevisionId;
import valvavan.document.UpDocument;
import valvavan.fodos.TypeCategory;
import valvavan.hapi.queries.MetadataKey;
import valvavan.hapi.queries.PreviewKind;
import valvavan.hapi.queries.UiCategory;
import valvavan.query.QueryUtils;
import valvavan.services.UpGeoService;
import valvavan.views.ViewId;

/**
 * Represents a stored item as a plain Java object (PONJO).  Use the accessors,
 * conversion functions or the underlying {@link DocumentResult} object to get more
 * information about the wrapped DocumentResult.
 */
public class DocumentItem extends DataItem
{
  private static final String TAG = DocumentItem.class.getSimpleName();

  private static final double UNKNOWN_GPS_VALUE = Double.MAX_VALUE;

  private static final Date DEFAULT_EPOCH_DATE = new Date(0);

  private ViewId viewId;
  private double iconAspectRatio = 0.0;
  private DocumentResult documentResult;
  private UpDocument upDocument;

  private String simpleName;
  private String extension;

  private String mimeType;
  private String fileTypeString;
  private String filenameNoExtension;
  private String contentTitle;
  private UiCategory uiCategory;
  private TypeCategory typeCategory;
  private int orientation;
  private int imageWidth;
  private int imageHeight;

  private Date takenDate;
  private Date createdDate;
  private Date sortDate;
  private Date lastModifiedDate;
  private Date displayTimeMetadata;
  private String cameraMake;
  private UpGeoService.Address location;
  private UserId revisionOwnerId;
  private UserId documentOwnerId;
  private RevisionId parentRevisionId;
  private UpGeoService.GPS gps;
  private long payloadSize;
  private long previewKindsAvailable;
  private int numberOfPages;
  private boolean hasExtractedMetadata;
  private double duration;

  /** Cache of the result returned from getDateStringForDisplay */
  private String niceDisplayDateString;

  /**
   * Creates a new DocumentItem returning a PONJO for the given DocumentResult.
   *
   * @param queryResult The DocumentResult to use to extract the PONJO.
   * @param viewId The view id that this DocumentItem is holding
   *
   * @return The newly constructed PONJO.
   */
  static DocumentItem create(DocumentResult queryResult, ViewId viewId)
  {
    // Both arguments must be non-null; a null viewId fails here instead of leaving the item
    // without a view.
    Preconditions.checkNotNull(queryResult, "queryResult");
    Preconditions.checkNotNull(viewId, "viewId");

    DocumentItem item = new DocumentItem();
    item.updateFrom(queryResult, viewId);
    return item;
  }

  public static DocumentItem update(DocumentItem item, DocumentResult result)
  {
    Preconditions.checkNotNull(item);
    Preconditions.checkNotNull(result);
    // The item keeps its current view id; only the metadata is refreshed from the new result.
    item.updateFrom(result, item.getViewId());
    return item;
  }

  protected DocumentItem()
  {
  }

  /**
   * Builds the item from a local photo or video record rather than a query result, and always
   * assigns the home view.
   */
  protected void updateFrom(MetadataRecord record)
  {
    setName(record.getDisplayName());
    contentTitle = getSimpleName();
    filenameNoExtension = getSimpleName();
    if(getExtension() != null)
    {
      // obtainFileType asserts it is off the main thread, so this overload must also run off the
      // main thread whenever the name has an extension.
      mimeType = UtiLookup.getInstance().getUti(null, getExtension());
      obtainFileType();
    }

    long takenDateInMillis = record.getDateTaken();

    /*
     * Get the current default timezone so we can apply the proper time zone offset to the date
     * obtained via this record.
     */
    TimeZone currentTimezone = TimeZone.getDefault();
    // Adds the zone offset for that instant, e.g. 3,600,000 ms in a UTC+1 zone, so the stored
    // instant carries local wall-clock time. sortDate below uses the unshifted value.
    takenDate = new Date(takenDateInMillis + currentTimezone.getOffset(takenDateInMillis));
    // lastModifiedDate, createdDate and takenDate all share one Date instance.
    lastModifiedDate = takenDate;
    createdDate = takenDate;
    if(record instanceof LocalPhotoDatabase.PhotoMetadataRecord)
    {
      LocalPhotoDatabase.PhotoMetadataRecord photoRecord = (LocalPhotoDatabase.PhotoMetadataRecord) record;
      uiCategory = UiCategory.PHOTOS_AND_VIDEOS;
      typeCategory = TypeCategory.IMAGE;

      orientation = photoRecord.getOrientation();
      imageWidth = photoRecord.getWidth();
      imageHeight = photoRecord.getHeight();
      // Orientations 1 to 4 keep the stored width and height.
      if(orientation >= 5 && orientation <= 8)
      { //swap height and width since image is rotated 90 degrees [5-8]
        int tempDimension = imageWidth;
        imageWidth = imageHeight;
        imageHeight = tempDimension;
      }
    }
    else if(record instanceof LocalVideoDatabase.VideoMetadataRecord)
    {
      LocalVideoDatabase.VideoMetadataRecord videoRecord = (LocalVideoDatabase.VideoMetadataRecord) record;
      uiCategory = UiCategory.PHOTOS_AND_VIDEOS;
      typeCategory = TypeCategory.MOVIE;

      //why on earth don't the video databases return proper width and heights?
      imageWidth = videoRecord.getHeight();
      // Width takes the record's height and height takes its width, for every video.
      imageHeight = videoRecord.getWidth();
    }
    iconAspectRatio = computeIconAspectRatioFromWidthAndHeight(imageWidth, imageHeight);
    previewKindsAvailable = PreviewKind.THUMBNAIL.getValue();
    payloadSize = record.getFileSize();
    // -1 marks the page count as unknown, the same default used for query results.
    numberOfPages = -1;
    cameraMake = DeviceInfoHelper.getModel() + " (" +
            DeviceInfoHelper.getManufacturer() + ")";
    displayTimeMetadata = createdDate;
    sortDate = new Date(takenDateInMillis);

    viewId = SkydroidSettings.getInstance().getHomeViewId();
  }

  /**
   * Must run off the main thread because obtainFileType asserts it.
   */
  protected void updateFrom(DocumentResult queryResult, ViewId viewId)
  {
    documentResult = queryResult;

    // setName must run first: the two lookups below fall back to the simple name it derives.
    setName(queryResult.getString(MetadataKey.FILENAME, (String) null));
    filenameNoExtension = queryResult.getString(MetadataKey.FILENAME_NO_EXTENSION, getSimpleName());
    contentTitle = queryResult.getString(MetadataKey.CONTENT_TITLE, getSimpleName());
    mimeType = queryResult.getString(MetadataKey.CONTENT_TYPE, (String) null);

    uiCategory =
            UiCategory.fromString(
                    queryResult.getString(MetadataKey.UI_CATEGORY, UiCategory.DOCUMENTS.getValue()));

    typeCategory = TypeCategory.fromUtiString(queryResult.getString(MetadataKey.TYPE_CATEGORY, TypeCategory.UNKNOWN.getUtiString()));

    orientation = queryResult.getInt(MetadataKey.ORIENTATION_TIFF, 0);

    imageWidth = queryResult.getInt(MetadataKey.DISPLAY_WIDTH, 0);
    imageHeight = queryResult.getInt(MetadataKey.DISPLAY_HEIGHT, 0);

    // To maximize our chance of rendering the ui icons correctly, we try to infer the icon aspect
    // ratio in several ways depending on what info we have.
    iconAspectRatio = queryResult.getDouble(MetadataKey.THUMBNAIL_ASPECT_RATIO, -1);

    if(iconAspectRatio < 0)
    {
      if(imageWidth == 0 || imageHeight == 0)
      {

        // The following values approximate portrait and landscape 8.5x11 page dimensions,
        // respectively
        switch(typeCategory)
        {
          case PDF:
          case TEXT:
          case DOCUMENT:
            // 17/22 is about 0.773, taller than wide; 22/17 below is about 1.294.
            iconAspectRatio = 17f / 22f;
            break;
          case PRESENTATION:
            iconAspectRatio = 22f / 17;
            break;
          case MOVIE:
          case AUDIO:
          default:
            // Width or height is zero here, so this yields 0.
            iconAspectRatio = computeIconAspectRatioFromWidthAndHeight(imageWidth, imageHeight);
        }
      }
      else
      {
        iconAspectRatio = computeIconAspectRatioFromWidthAndHeight(imageWidth, imageHeight);
      }
    }

    createdDate = queryResult.getDate(MetadataKey.DATE_CREATED, DEFAULT_EPOCH_DATE);

    sortDate = queryResult.getDate(MetadataKey.SORT_DATE, DEFAULT_EPOCH_DATE);
    displayTimeMetadata = queryResult.getDate(MetadataKey.NATURAL_DATE, DEFAULT_EPOCH_DATE);
    niceDisplayDateString = null;
    payloadSize = queryResult.getLong(MetadataKey.DOCUMENT_SIZE, 0);

    cameraMake = queryResult.getString(MetadataKey.ACQUISITION_V1, (String) null);

    previewKindsAvailable = queryResult.getLong(MetadataKey.PREVIEW_KINDS_AVAILABLE, PreviewKind.NONE.getValue());
    numberOfPages = queryResult.getInt(MetadataKey.TYPE_PAGE_COUNT, -1);

    upDocument = createUpDocument(queryResult);

    this.viewId = viewId;

    parentRevisionId = queryResult.getTyped(MetadataKey.PARENT_REVISION_ID, RevisionId.class, null);

    // A zero id is treated as absent and leaves the owner field as it was.
    long userId = queryResult.getLong(MetadataKey.USER_ID, 0);
    if(userId != 0)
    {
      revisionOwnerId = UserId.fromLong(userId);
    }

    long docOwnerId = queryResult.getLong(MetadataKey.DOCUMENT_OWNER_ID, 0);
    if(docOwnerId != 0)
    {
      documentOwnerId = UserId.fromLong(docOwnerId);
    }

    // Metadata counts as extracted once a type category is present.
    String typeCategoryFromMetaData = queryResult.getString(MetadataKey.TYPE_CATEGORY, (String) null);
    hasExtractedMetadata = (typeCategoryFromMetaData != null);

    duration = queryResult.getDouble(MetadataKey.DURATION, 0);

    // Location and GPS are only filled while still null, so later updates keep the first values.
    // obtainFileType runs last because it needs mimeType and the extension set above.
    obtainLocation(queryResult);
    obtainGPS(queryResult);
    obtainFileType();
  }

  private void obtainFileType()
  {
    ThreadChecker.assertNotOnMainThread();

    if(!TextUtils.isEmpty(mimeType))
    {
      // Drops MIME parameters, e.g. "text/plain; charset=utf-8" gives "text/plain".
      String[] mimeTypeParts = mimeType.split(";");
      fileTypeString = QueryUtils.getTypeForMimeType(mimeTypeParts[0]);
    }

    if(TextUtils.isEmpty(fileTypeString))
    {
      if(!TextUtils.isEmpty(getExtension()))
      {
        // The extension always starts with '.', so substring(1) turns ".pdf" into "PDF".
        fileTypeString = SkydroidApplication.getInstance().getString(R.string.doc_filetype_string,
                getExtension().substring(1).toUpperCase());
      }
      else
      {
        fileTypeString = SkydroidApplication.getInstance().getString(R.string.doc_filetype_string_unknown);
      }
    }
  }

  /**
   * Accessor to get the DocumentResult backing this DocumentItem.
   *
   * @return The DocumentResult this is backed by.
   */
  public DocumentResult getDocumentResult()
  {
    return documentResult;
  }

  public String getDocumentIdAsHexString()
  {
    // Throws if upDocument is null.
    return upDocument.getDocumentId().getHexString();
  }

  public String getRevisionIdAsHexString()
  {
    return upDocument.getRevisionId().getHexString();
  }

  public String getBranchIdAsHexString()
  {
    return upDocument.getBranchId().getHexString();
  }

  /**
   * Returns the UpDocument held by the given document result.
   */
  private UpDocument createUpDocument(DocumentResult documentResult)
  {
    return documentResult.getDocument();
  }

  @Override
  protected final void setName(String name)
  {
    // Splits at the last dot: "a.tar.gz" gives simple name "a.tar" and extension ".gz"; ".bashrc"
    // gives an empty simple name. With no dot, extension is set to null.
    super.setName(name);
    if(name != null)
    {
      int lastDotIndex = name.lastIndexOf(".");
      if(lastDotIndex >= 0)
      {
        simpleName = name.substring(0, lastDotIndex);
        extension = name.substring(lastDotIndex);
      }
      else
      {
        simpleName = name;
        extension = null;
      }
    }
    else
    {
      simpleName = "";
    }
  }

  /**
   * Getter for skipping the extension if there is one attached. If there's no extension, returns the entire name.
   * E.g. name="test123" will result in simpleName="test123", even though we don't know if test123 is actually
   * supposed to be part of the title of the document.
   *
   * @return The simple name for the main artifact represented by this document.
   */
  public final String getSimpleName()
  {
    return simpleName;
  }

  public String getFilenameNoExtension()
  {
    return filenameNoExtension;
  }

  public final String getContentTitle()
  {
    return contentTitle;
  }

  /**
   * Getter for just the extension for this document.
   *
   * @return The extension with the '.' such as '.pdf'.
   */
  public final String getExtension()
  {
    return extension;
  }

  /**
   * Getter for the global identifier for this DocumentItem.
   *
   * @return The UpDocument for this item.
   */
  public final UpDocument getUpDocument()
  {
    return upDocument;
  }


  public final UserId getOwnerId()
  {
    return documentOwnerId;
  }

  /**
   * Getter for the ViewId of this DocumentItem.
   *
   * @return The ViewId for the View where this DocumentItem came from.
   */
  public final ViewId getViewId()
  {
    return viewId;
  }

  public final RevisionId getParentRevisionId()
  {
    return parentRevisionId;
  }

  /**
   * Can be useful sometimes to change the view id for a given document item.
   */
  public final void setViewId(ViewId viewId)
  {
    Preconditions.checkNotNull(viewId, "viewId");
    this.viewId = viewId;
  }

  public final int getImageWidth()
  {
    return imageWidth;
  }

  public final int getImageHeight()
  {
    return imageHeight;
  }

  public Date getDateForSorting()
  {
    return sortDate;
  }

  /**
   * Returns the image capture time-stamp.
   *
   * @return Returns the capture time-stamp. The capture time-stamp may be
   * null for items that don't have this metadata.
   */
  public final Date getTakenDate()
  {
    return takenDate;
  }

  public float getIconAspectRatio()
  {
    return (float) iconAspectRatio;
  }

  private final void obtainLocation(DocumentResult result)
  {
    if(location == null)
    {
      location = new UpGeoService.Address(
              /* country; */ result.getString(MetadataKey.COUNTRY, (String) null),
              /* country_code; */ null,
              /* state; */ result.getString(MetadataKey.STATE, (String) null),
              /* city; */ result.getString(MetadataKey.CITY, (String) null));
    }
  }

  private final void obtainGPS(DocumentResult result)
  {
    if(gps == null)
    {
      double gpsLatitude = result.getDouble(MetadataKey.GPS_LATITUDE, UNKNOWN_GPS_VALUE);
      double gpsLongitude = result.getDouble(MetadataKey.GPS_LONGITUDE, UNKNOWN_GPS_VALUE);
      // Created when either coordinate is known; the missing one stays Double.MAX_VALUE.
      if(gpsLatitude != UNKNOWN_GPS_VALUE || gpsLongitude != UNKNOWN_GPS_VALUE)
      {
        gps = new UpGeoService.GPS(gpsLatitude, gpsLongitude);
      }
    }
  }

  public UpGeoService.GPS getGps()
  {
    return gps;
  }

  /**
   * Joins the known parts as "city, state, country", e.g. city "Paris" and country "France" give
   * "Paris, France". Returns null when no part is known.
   */
  public final String getNiceLocation()
  {
    String result = null;
    if(location != null)
    {
      String country = location.getCountry();
      String countryCode = location.getCountryCode();
      String state = location.getState();
      String city  = location.getCity();
      int commaCount = 0;
      StringBuilder nicePlaceForDisplay = new StringBuilder();
      if(city != null)
      {
        nicePlaceForDisplay.append(city);
        commaCount++;
      }

      if(state != null)
      {
        // commaCount only records whether anything was appended before.
        if(commaCount > 0)
        {
          nicePlaceForDisplay.append(", ");
        }
        nicePlaceForDisplay.append(state);
        commaCount++;
      }

      if(countryCode != null)
      {
        // A country code, when present, replaces the stored country with its display name in the
        // default locale.
        Locale place = new Locale("", countryCode);
        country = place.getDisplayCountry();
      }
      if(country != null)
      {
        if(commaCount > 0)
        {
          nicePlaceForDisplay.append(", ");
        }
        nicePlaceForDisplay.append(country);
      }
      result = nicePlaceForDisplay.toString();
    }

    if(result == null || result.isEmpty())
    {
      result = null;
    }
    return result;
  }

  /**
   * Determine if the document item represents the same document id and branch id.
   *
   * @param item The item to compare with
   *
   * @return True if both items are the same instance, or both have an UpDocument with equal document ids and
   * equal branch ids.
   */
  public boolean isSameDocAndBranchId(DocumentItem item)
  {
    if(this == item)
    {
      return true;
    }
    else if(item != null)
    {
      UpDocument lhs = getUpDocument();
      UpDocument rhs = item.getUpDocument();
      if(lhs != null && rhs != null)
      {
        return lhs.getDocumentId().equals(rhs.getDocumentId()) && lhs.getBranchId().equals(rhs.getBranchId());
      }
    }

    return false;
  }

  /**
   * DocumentItems are equal if their UpDocuments are equal.
   *
   * @param o The Object to compare with this DocumentItem.
   *
   * @return True if and only if this DocumentItem and the DocumentItem stored as Object o have
   * equal UpDocuments (or both have null instances).
   */
  @Override
  public boolean equals(Object o)
  {
    if(this == o)
    {
      return true;
    }
    if(!(o instanceof DocumentItem))
    {
      return false;
    }

    DocumentItem that = (DocumentItem) o;

    // Two items with null UpDocuments are equal; hashCode returns 0 for both, keeping it
    // consistent with equals.
    if(upDocument != null ? !upDocument.equals(that.upDocument) : that.upDocument != null)
    {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode()
  {
    return upDocument != null ? upDocument.hashCode() : 0;
  }

  public UiCategory getUiCategory()
  {
    return uiCategory;
  }

  public final TypeCategory getTypeCategory()
  {
    return typeCategory;
  }

  public final String getMimeType()
  {
    return mimeType;
  }

  public String getFileTypeString()
  {
    return fileTypeString;
  }

  public int getOrientation()
  {
    return orientation;
  }

  public final boolean isDocument()
  {
    return !typeCategory.matchesAny(TypeCategory.AUDIO,  TypeCategory.IMAGE,  TypeCategory.MOVIE);
  }

  public final long getPayloadSize()
  {
    return payloadSize;
  }

  public final long getPreviewKindsAvailable()
  {
    return previewKindsAvailable;
  }

  public final int getNumberOfPages()
  {
    return numberOfPages;
  }

  public final void setNumberOfPages(int count)
  {
    numberOfPages = count;
  }

  public final String getDateStringForDisplay()
  {
    // Computed on first call and kept until an update from a query result resets the display date.
    if(niceDisplayDateString == null)
    {
      niceDisplayDateString = DocumentItemHelper.dateToNiceString(displayTimeMetadata, true, false);
    }
    return niceDisplayDateString;
  }

  public final Date getDateForDisplay()
  {
    return displayTimeMetadata;
  }

  public String getNiceResolution()
  {
    String result = SkydroidApplication.getInstance().getString(R.string.unknown);
    if(imageWidth > 0 && imageHeight > 0)
    {
      result = SkydroidApplication.getInstance().getString(R.string.formatted_resolution, imageWidth, imageHeight);
    }
    return result;
  }

  public boolean hasCameraMakeModel()
  {
    return (cameraMake != null);
  }

  public String getCameraMakeModel()
  {
    String result = SkydroidApplication.getInstance().getString(R.string.unknown);
    if(cameraMake != null)
    {
      result = cameraMake;
    }
    return result;
  }

  public long getDurationInSeconds()
  {
    // Duration is held in milliseconds as a double; both the cast and the conversion truncate,
    // e.g. 1999.7 ms gives 1 second.
    return TimeUnit.MILLISECONDS.toSeconds((long) duration);
  }

  public long getDurationInMillis()
  {
    return (long) duration;
  }

  public boolean hasExtractedMetadata()
  {
    return hasExtractedMetadata;
  }

  @Override
  public String toString()
  {
    return DocumentItem.class.getSimpleName() + "(" + getClass().getSimpleName() + ")" + "[ name: " + getName() + "]";
  }

  private float computeIconAspectRatioFromWidthAndHeight(int imageWidth, int imageHeight)
  {
    float result = 0;
    // Returns 0 when either dimension is zero, avoiding a division by zero.
    if(imageWidth != 0 && imageHeight != 0)
    {
      result = (float) imageWidth / (float) imageHeight;
    }
    return result;
  }

  /**
   * Serializes only the ids and type category. A read item has no name, dates or view id, and its
   * simple name stays null because setName is never called.
   */
  public static class DocumentItemGsonAdapter extends TypeAdapter<DocumentItem>
  {
    private static final String REV_ID = "rev_id";
    private static final String DOC_ID = "doc_id";
    private static final String BRANCH_ID = "branch_id";
    private static final String TYPE_CATEGORY = "type_category";

    @Override
    public void write(JsonWriter out, DocumentItem item) throws IOException
    {
      out.beginObject();
      // The item must hold an UpDocument, or these calls throw.
      out.name(DOC_ID).value(item.getDocumentIdAsHexString());
      out.name(REV_ID).value(item.getRevisionIdAsHexString());
      out.name(BRANCH_ID).value(item.getBranchIdAsHexString());
      out.name(TYPE_CATEGORY).value(item.getTypeCategory().getUtiString());
      out.endObject();
    }

    @Override
    public DocumentItem read(JsonReader reader) throws IOException
    {
      DocumentId documentId = null;
      RevisionId revisionId = null;
      BranchId branchId = null;
      TypeCategory typeCategory = null;

      reader.beginObject();
      while(reader.hasNext())
      {
        String name = reader.nextName();
        switch(name)
        {
          case DOC_ID:
            documentId = DocumentId.fromString(reader.nextString());
            break;
          case REV_ID:
            revisionId = RevisionId.fromString(reader.nextString());
            break;
          case BRANCH_ID:
            branchId = BranchId.fromString(reader.nextString());
            break;
          case TYPE_CATEGORY:
            typeCategory = TypeCategory.fromUtiString(reader.nextString());
            break;
        }
      }
      reader.endObject();

      DocumentItem item = new DocumentItem();
      // Any id absent from the JSON is passed on as null.
      item.upDocument = new UpDocument(documentId, revisionId, branchId);
      item.typeCategory = typeCategory;
      return item;
    }
  }

}
