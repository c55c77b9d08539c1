package com.valvavan.skydroid.activityfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.valvavan.skydroid.MainActivity;
import com.valvavan.skydroid.activityfeed.fragment.ActivityFeedFragment;
import com.valvavan.skydroid.activityfeed.model.ActivityCluster;
import com.valvavan.skydroid.data.ContentFixture;
import com.valvavan.skydroid.recycler.SectionAdapter;
import com.valvavan.skydroid.ui.adapters.AbstractDataArrayAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import valvavan.activityfeed.ActivityType;

/** Job 8: the feed, the first tab, shows a card for an upload with the uploaded photos. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ActivityFeedTest {

  @Before
  public void signIn() throws Exception {
    ContentFixture.signedInAccount();
  }

  @After
  public void signOut() {
    ContentFixture.closeSession();
  }

  @Test
  public void theFeedShowsAnUploadCardHoldingBothPhotos() throws Exception {
    ContentFixture.upload(ContentFixture.jpeg("dune.jpg", 64, 48), null);
    ContentFixture.upload(ContentFixture.jpeg("tide.jpg", 48, 64), null);

    MainActivity main = ContentFixture.startMain();
    Fragment feed = ContentFixture.shownFragment(main);
    assertTrue(feed instanceof ActivityFeedFragment);

    ContentFixture.await("the upload card", () -> uploadCard(feed) != null
        && uploadCard(feed).getEstimatedDocCount() == 2);
    ActivityCluster card = uploadCard(feed);
    assertTrue(card.isCurrentUserInitiator());
    ContentFixture.await("the card's photos", () -> uploadCard(feed).childrenCount() == 2);
    assertEquals(ActivityType.UPLOAD, uploadCard(feed).getActivityType());
  }

  private static ActivityCluster uploadCard(Fragment feed) {
    for (SectionAdapter section : ContentFixture.sections(feed)) {
      if (section instanceof AbstractDataArrayAdapter
          && ((AbstractDataArrayAdapter) section).getDataArray() instanceof ActivityCluster) {
        ActivityCluster cluster = (ActivityCluster) ((AbstractDataArrayAdapter) section).getDataArray();
        if (cluster.getActivityType() == ActivityType.UPLOAD) {
          return cluster;
        }
      }
    }
    return null;
  }
}
