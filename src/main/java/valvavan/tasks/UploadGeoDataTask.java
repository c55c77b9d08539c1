/*
 * Packs geographic items into three parallel arrays, where index i holds one item's id, latitude
 * and longitude, and creates a native upload task from them.
 */
package valvavan.tasks;

import com.valvavan.util.Preconditions;

import java.util.Collection;

public class UploadGeoDataTask extends AbstractTask {

  /**
   * Immutable point whose fields create() reads directly.
   */
  public static class Item {
    private final long id;
    private final double latitude;
    private final double longitude;

    public Item(long id, double latitude, double longitude) {
      this.id = id;
      this.latitude = latitude;
      this.longitude = longitude;
    }
  }

  UploadGeoDataTask(long handle) {
    super(handle);
  }

  /**
   * An empty collection gives three zero-length arrays; a null element throws NullPointerException
   * when its id is read.
   */
  public static UploadGeoDataTask create(Collection<Item> items) {
    Preconditions.checkNotNull(items, "data");
    int size = items.size();
    long[] itemIds = new long[size];
    double[] latitudes = new double[size];
    double[] longitudes = new double[size];

    int i = 0;
    for (Item item : items) {
      itemIds[i] = item.id;
      latitudes[i] = item.latitude;
      longitudes[i] = item.longitude;
      i++;
    }

    long handle = nCreate(0, itemIds, latitudes, longitudes);
    return new UploadGeoDataTask(handle);
  }

  private static native long nCreate(long handle, long[] itemIds, double[] latitudes, double[] longitudes);
}
