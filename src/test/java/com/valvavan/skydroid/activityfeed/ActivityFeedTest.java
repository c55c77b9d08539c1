/*
 * Runs the feed screen against a signed-in account: it uploads test photos through ContentFixture,
 * starts MainActivity, waits for the feed's section adapters to show the expected cards, then taps
 * views and checks the result. A sign-in runs before each test and the session is closed after it.
 * The helpers find upload cards by walking the feed's sections for adapters whose data array is an
 * ActivityCluster of type UPLOAD. The last two tests only exercise the first-element mapper and
 * sticky header offsets, without using the account.
 */
package com.valvavan.skydroid.activityfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvavan.skydroid.MainActivity;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.ReferralActivity;
import com.valvavan.skydroid.activityfeed.fragment.ActivityFeedFragment;
import com.valvavan.skydroid.activityfeed.model.ActivityCluster;
import com.valvavan.skydroid.activityfeed.util.UtilFunctions;
import com.valvavan.skydroid.activityfeed.view.ReferralPromptView;
import com.valvavan.skydroid.data.ContentFixture;
import com.valvavan.skydroid.host.AppLauncher;
import com.valvavan.skydroid.mosaic.view.CondensedProgressClusterView;
import com.valvavan.skydroid.mosaic.view.MosaicRowItemView;
import com.valvavan.skydroid.recycler.SectionAdapter;
import com.valvavan.skydroid.recycler.StickyRecyclerHeadersDecorationCustom;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.sharing.fragment.ReferralPromptDisplayHelper;
import com.valvavan.skydroid.ui.adapters.AbstractDataArrayAdapter;
import com.valvavan.skydroid.ui.adapters.ExpandableCardAdapter;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import io.reactivex.Flowable;
import io.reactivex.subscribers.TestSubscriber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import valvavan.activityfeed.ActivityType;

/**
 * The feed, the first tab, shows a card for an upload with the uploaded photos; its referral
 * prompt leads to the referral screen; updated terms show over it; the end of the list loads the
 * next page of cards, and a condensed card expands to its photos.
 */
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
    // Two photos of different sizes, uploaded without a group, so they should form one upload
    // card.
    ContentFixture.upload(ContentFixture.jpeg("dune.jpg", 64, 48), null);
    ContentFixture.upload(ContentFixture.jpeg("tide.jpg", 48, 64), null);

    MainActivity main = ContentFixture.startMain();
    Fragment feed = ContentFixture.shownFragment(main);
    assertTrue(feed instanceof ActivityFeedFragment);

    // The card can appear before its document estimate reaches two, so both conditions are polled
    // together.
    ContentFixture.await("the upload card", () -> uploadCard(feed) != null
        && uploadCard(feed).getEstimatedDocCount() == 2);
    ActivityCluster card = uploadCard(feed);
    assertTrue(card.isCurrentUserInitiator());
    // The card's photos load after the card itself, so this waits a second time.
    ContentFixture.await("the card's photos", () -> uploadCard(feed).childrenCount() == 2);
    assertEquals(ActivityType.UPLOAD, uploadCard(feed).getActivityType());
  }

  @Test
  public void theReferralPromptLeadsToTheReferralScreenWhichCopiesTheCode() throws Exception {
    MainActivity main = ContentFixture.startMain();
    Fragment feed = ContentFixture.shownFragment(main);
    ContentFixture.await("the referral prompt", () -> prompt(feed) != null);
    ContentFixture.tap(prompt(feed).findViewById(R.id.primaryButton));

    // The tap must have started ReferralActivity from the main activity.
    Intent started = Shadows.shadowOf(main).getNextStartedActivity();
    assertEquals(ReferralActivity.class.getName(), started.getComponent().getClassName());
    ContentFixture.await("the prompt gone", () -> prompt(feed) == null);
    // Tapping the prompt also turns it off for later.
    assertFalse(ReferralPromptDisplayHelper.getInstance().shouldShowPrompt());

    // The referral screen is built from the exact intent the tap started.
    ReferralActivity referral = Robolectric.buildActivity(ReferralActivity.class, started).setup().get();
    AppLauncher.Host.idle();
    TextView copy = referral.findViewById(R.id.copyLink);
    copy.performClick();
    ClipboardManager clipboard = (ClipboardManager) referral.getSystemService(Context.CLIPBOARD_SERVICE);
    // The copied code must not be empty and must appear in the copy view's text.
    String code = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    assertFalse(code.isEmpty());
    assertTrue(copy.getText().toString().contains(code));
  }

  @Test
  public void updatedTermsAreShownOverTheFeedUntilConfirmed() throws Exception {
    // Set before MainActivity starts, so the terms dialog shows on launch.
    SkydroidSettings.getInstance().setTosUpdated(true);
    MainActivity main = ContentFixture.startMain();
    ContentFixture.confirmDialog(main);
    // Confirming the dialog clears the flag.
    assertFalse(SkydroidSettings.getInstance().isTosUpdated());
  }

  @Test
  public void theEndOfTheFeedLoadsTheNextPageAndACondensedCardExpands() throws Exception {
    // Each upload group is its own activity: 11 are more than the feed's page of 10, so the 11th
    // card comes only through the fragment's load-more at the end of the list (here the first
    // page already ends on screen, so onItemsAdded asks for it before any scroll).
    for (int group = 1; group <= 11; group++) {
      // The third argument puts each photo in its own group, making eleven separate upload
      // activities.
      ContentFixture.upload(ContentFixture.jpeg("shore" + group + ".jpg", 16, 16), null, group);
    }
    MainActivity main = ContentFixture.startMain();
    Fragment feed = ContentFixture.shownFragment(main);
    RecyclerView list = ContentFixture.list(feed);
    ContentFixture.await("the next page at the end of the list", () -> {
      // Scrolling inside the polled block takes the list back to its end on every check, as new
      // rows are added.
      list.scrollBy(0, 100000);
      return uploadCards(feed).size() == 11;
    });

    // The rows of the last page settle before a user picks one wholly on screen.
    AppLauncher.Host.idle();
    // Takes the first condensed row that is wholly on screen, as a user would tap.
    CondensedProgressClusterView condensed = null;
    for (CondensedProgressClusterView row : ContentFixture.all(feed.getView(), CondensedProgressClusterView.class)) {
      if (condensed == null && ContentFixture.whollyOnScreen(row)) {
        condensed = row;
      }
    }
    // The card is read before the tap, so the check after the tap can find its section by
    // identity.
    ActivityCluster card = condensed.getCurrentCollection();
    ContentFixture.tap(condensed);
    AppLauncher.Host.idle();
    SectionAdapter expanded = section(feed, card);
    // describe(feed) is the failure message, so a failed run shows what the feed held.
    assertTrue(ContentFixture.describe(feed), expanded instanceof ExpandableCardAdapter);
    // The expanded card's photo tiles must show exactly the card's children, in order.
    assertEquals(card.getChildren(), tiles(feed));
  }

  @Test
  public void theFirstElementMapperKeepsAStreamGoingPastAnEmptyList() {
    // An empty list then a two-item list; the mapper must give absent for the first and of("dune")
    // for the second without ending the stream in an error.
    TestSubscriber<?> firsts = Flowable.just(Collections.<String>emptyList(), Arrays.asList("dune", "tide"))
        .map(UtilFunctions.<String>firstElement())
        .test();
    firsts.assertNoErrors();
    assertEquals("[Optional.absent(), Optional.of(dune)]", firsts.values().toString());
  }

  @Test
  public void whileARowIsRemovedEachRowKeepsItsOwnHeaderOffset() {
    // Rows a0 a1 | b0 b1 b2 in two sections; a0 is removed, so a1 and b0 start the sections.
    List<String> rows = new ArrayList<>(Arrays.asList("a0", "a1", "b0", "b1", "b2"));
    // The adapter reads the same list that is changed below; header ids split the rows into
    // section a and section b.
    HeaderedRows adapter = new HeaderedRows(rows);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    RecyclerView list = new RecyclerView(activity);
    StickyRecyclerHeadersDecorationCustom headers = new StickyRecyclerHeadersDecorationCustom(adapter);
    // The header offset each row gets in the layout before the removal's animation.
    Map<String, Integer> preLayoutTops = new HashMap<>();
    list.setLayoutManager(new LinearLayoutManager(activity) {
      @Override
      public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Only the pre-layout pass records offsets, which captures them before the removal is
        // animated.
        if (state.isPreLayout()) {
          for (int i = 0; i < getChildCount(); i++) {
            View row = getChildAt(i);
            Rect offsets = new Rect();
            // The decoration puts header height into the top offset of a row that starts a
            // section.
            headers.getItemOffsets(offsets, row, list, state);
            preLayoutTops.put(((TextView) row).getText().toString(), offsets.top);
          }
        }
        super.onLayoutChildren(recycler, state);
      }
    });
    list.setAdapter(adapter);
    list.addItemDecoration(headers);
    activity.setContentView(list);
    AppLauncher.Host.idle();

    // The list changes before the notify call, as RecyclerView expects.
    rows.remove(0);
    adapter.notifyItemRemoved(0);
    AppLauncher.Host.idle();
    // b1 is not the first row of its section, so it gets no header space, while a1, now first in
    // section a, and b0 both get some.
    assertEquals(Integer.valueOf(0), preLayoutTops.get("b1"));
    assertTrue(preLayoutTops.toString(), preLayoutTops.get("a1") > 0);
    assertTrue(preLayoutTops.toString(), preLayoutTops.get("b0") > 0);
  }

  /** Text rows whose header is the first letter of their text. */
  private static final class HeaderedRows extends RecyclerView.Adapter<RecyclerView.ViewHolder>
      implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {
    private final List<String> rows;

    HeaderedRows(List<String> rows) {
      this.rows = rows;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is made.
      return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      ((TextView) holder.itemView).setText(rows.get(position));
    }

    @Override
    public int getItemCount() {
      return rows.size();
    }

    @Override
    public long getHeaderId(int position) {
      // The first character's code, for example 97 for "a0" and 98 for "b0".
      return rows.get(position).charAt(0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
      TextView header = new TextView(parent.getContext());
      // A fixed height of 40, so a row with a header gets a top offset above zero.
      header.setHeight(40);
      return new RecyclerView.ViewHolder(header) { };
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
      ((TextView) holder.itemView).setText(rows.get(position).substring(0, 1));
    }
  }

  /** The documents the photo tiles of the feed show. */
  private static List<Object> tiles(Fragment feed) {
    List<Object> shown = new ArrayList<>();
    for (MosaicRowItemView tile : ContentFixture.all(feed.getView(), MosaicRowItemView.class)) {
      // Each tile keeps its document as a tag under R.id.listItemImage.
      shown.add(tile.getTag(R.id.listItemImage));
    }
    return shown;
  }

  private static List<ActivityCluster> uploadCards(Fragment feed) {
    List<ActivityCluster> cards = new ArrayList<>();
    for (SectionAdapter section : ContentFixture.sections(feed)) {
      // The instanceof checks come first, so the casts after them cannot fail.
      if (section instanceof AbstractDataArrayAdapter
          && ((AbstractDataArrayAdapter) section).getDataArray() instanceof ActivityCluster
          && ((ActivityCluster) ((AbstractDataArrayAdapter) section).getDataArray()).getActivityType() == ActivityType.UPLOAD) {
        cards.add((ActivityCluster) ((AbstractDataArrayAdapter) section).getDataArray());
      }
    }
    return cards;
  }

  private static SectionAdapter section(Fragment feed, ActivityCluster cluster) {
    for (SectionAdapter section : ContentFixture.sections(feed)) {
      if (section instanceof AbstractDataArrayAdapter
          && ((AbstractDataArrayAdapter) section).getDataArray() == cluster) {
        return section;
      }
    }
    // No section holds this cluster.
    return null;
  }

  private static ReferralPromptView prompt(Fragment feed) {
    List<ReferralPromptView> shown = ContentFixture.all(feed.getView(), ReferralPromptView.class);
    // The first prompt found in the feed's views, or null when none is shown.
    return shown.isEmpty() ? null : shown.get(0);
  }

  private static ActivityCluster uploadCard(Fragment feed) {
    List<ActivityCluster> cards = uploadCards(feed);
    // The first upload card, or null before any has loaded.
    return cards.isEmpty() ? null : cards.get(0);
  }

}
