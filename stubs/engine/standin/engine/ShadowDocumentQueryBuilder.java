/*
 * Stands in for the natives of valvavan.query.DocumentQuery.Builder: a document query under
 * construction (view, predicates, set membership, ordering, required attributes, revision history).
 */
package standin.engine;

import java.util.ArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import standin.engine.Queries.DocSpec;

@Implements(className = "valvavan.query.DocumentQuery$Builder")
public class ShadowDocumentQueryBuilder {
  private static DocSpec spec(long ptr) {
    return Handles.get(ptr, DocSpec.class);
  }

  @Implementation
  protected static long nCreateFromViewId(byte[] viewId) {
    return Handles.put(new DocSpec(viewId));
  }

  @Implementation
  protected static long nCreateFromBuilder(long ptr) {
    return Handles.put(spec(ptr).copy());
  }

  @Implementation
  protected static long nCreateFromQuery(long query) {
    return Handles.put(spec(query).copy());
  }

  @Implementation
  protected static long buildForRevisionHistory(byte[] viewId, byte[] docId, byte[] branchId) {
    DocSpec spec = new DocSpec(viewId);
    spec.historyDoc = docId.clone();
    spec.historyBranch = branchId == null ? null : branchId.clone();
    spec.addOrdering(Keys.DATE_UPLOADED, 1);
    return Handles.put(spec);
  }

  @Implementation
  protected static void nAddSimplePredicate(long ptr, int key, int comparator, long variant) {
    spec(ptr).addSimple(key, comparator, Handles.get(variant, Val.class));
  }

  @Implementation
  protected static void nAddAttributeExistencePredicate(long ptr, int key, boolean exists) {
    spec(ptr).addExists(key, exists);
  }

  @Implementation
  protected static void nAddSetMembershipPredicate(long ptr, int key, long variantList) {
    spec(ptr).addMember(key, new ArrayList<>(Handles.get(variantList, NativeCollections.ValList.class)));
  }

  @Implementation
  protected static void nAddOrdering(long ptr, int key, int direction) {
    spec(ptr).addOrdering(key, direction);
  }

  @Implementation
  protected static void nRequireAttributes(long ptr, int[] keys) {
    spec(ptr).require(keys.clone());
  }

  @Implementation
  protected static long build(long ptr) {
    return Handles.put(spec(ptr).copy());
  }
}
