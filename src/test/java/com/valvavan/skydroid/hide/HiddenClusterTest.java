/*
 * Uploads one JPEG carrying the hidden metadata flag and one without it, starts the main activity,
 * and checks that the hidden cluster for photos and videos lists only the flagged file's name.
 */
package com.valvavan.skydroid.hide;

import static org.junit.Assert.assertEquals;

import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.ContentFixture;
import com.valvavan.skydroid.data.HiddenCluster;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import valvavan.hapi.queries.MetadataKey;

/** Hidden items: the hidden cluster queries the photos that carry the hidden flag, and only those. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class HiddenClusterTest {

  @Before
  public void signIn() throws Exception {
    ContentFixture.signedInAccount();
  }

  @After
  public void signOut() {
    ContentFixture.closeSession();
  }

  @Test
  public void onlyThePhotoFlaggedHiddenIsInTheHiddenCluster() throws Exception {
    Map<MetadataKey, Object> hidden = new HashMap<>();
    // The flag value is a Long 1; the second photo gets no metadata at all.
    hidden.put(MetadataKey.IPHOTO_HIDDEN, 1L);
    ContentFixture.upload(ContentFixture.jpeg("secret.jpg", 32, 32), hidden);
    ContentFixture.upload(ContentFixture.jpeg("open.jpg", 32, 32), null);
    // The returned activity is unused; only starting it matters before the cluster query.
    ContentFixture.startMain();

    // singletonList makes the check exact: one name, without its extension, and nothing else.
    assertEquals(Collections.singletonList("secret"),
        ContentFixture.documentNames(HiddenCluster.all(CategoryGroup.PHOTOS_AND_VIDEOS)));
  }
}
