/*
 * Picks the item class for a query result by reading its type category from the result's metadata
 * and handing the result and view id to that class's create method. A single shared instance is
 * built eagerly in the static initializer and returned by getInstance, so callers never construct
 * the factory.
 */
package com.valvavan.skydroid.data;

import com.valvavan.util.Preconditions;

import valvavan.document.DocumentResult;
import valvavan.fodos.TypeCategory;
import valvavan.hapi.queries.MetadataKey;
import valvavan.views.ViewId;

/**
 * Creates the DocumentItem subclass that matches the type category of a DocumentResult.
 */
public final class DocumentItemFactory
{
  private static DocumentItemFactory instance;

  static
  {
    instance = new DocumentItemFactory();
  }

  private DocumentItemFactory()
  {
  }

  public static DocumentItemFactory getInstance()
  {
    return instance;
  }

  public DocumentItem createFromDocumentResult(DocumentResult result, ViewId viewId)
  {
    Preconditions.checkNotNull(result);
    // A missing type category key yields null here rather than a default string.
    String typeCategoryString = result.getString(MetadataKey.TYPE_CATEGORY, (String)null);
    TypeCategory typeCategory = TypeCategory.fromUtiString(typeCategoryString);

    DocumentItem item;
    switch (typeCategory)
    {
      // Movie, audio and the four paged categories each get their own subclass.
      case MOVIE:
        item = VideoDocumentItem.create(result, viewId);
        break;
      case AUDIO:
        item = AudioDocumentItem.create(result, viewId);
        break;
      case DOCUMENT:
      case PDF:
      case PRESENTATION:
      case SPREADSHEET:
        item = PagedDocumentItem.create(result, viewId);
        break;
      // Image, text, unknown and any category not listed above all fall back to a plain
      // DocumentItem.
      case IMAGE:
      case TEXT:
      case UNKNOWN:
      default:
        item = DocumentItem.create(result, viewId);
        break;
    }
    return item;
  }
}
