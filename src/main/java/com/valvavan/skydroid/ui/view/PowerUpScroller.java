/*
 * Builds a column of section labels from an adapter that implements PowerUpScrollProvider, and
 * moves a RecyclerView to a section's first item when that column is touched. setRecyclerView must
 * be called before setAdapter, or setAdapter does nothing. setAdapter records each section name's
 * first position, sorts the names and adds one label per section, tagged with that position.
 * onTouchEvent hit-tests the labels in screen coordinates and scrolls through the
 * LinearLayoutManager. updateSelection highlights the section holding the last visible item, where
 * highlighting is only a change of text color.
 */
package com.valvavan.skydroid.ui.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.collect.Maps;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.ui.UpTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * A section index scroller for a RecyclerView. Touching a section scrolls the list to the
 * first item of that section.
 */
public class PowerUpScroller extends LinearLayout {
  private static final String TAG = "PowerUpScroller";

  public static final String DASH_SECTION = "-";
  public static final String HASH_SECTION = "#";
  public static final String TILDE_SECTION = "~";

  public static enum SectionType {
    ALPHA, NUMERIC
  }

  public static interface PowerUpScrollProvider {
    public String getSectionName(int position);
    public SectionType getSectionType();
  }

  /**
   * Holds one TextView per section in sorted order; every loop casts its children to TextView, so
   * only views from createSectionView belong here.
   */
  private LinearLayout sectionContainer;
  /**
   * Hold a mapping from section name to its first position
   */
  private Map<String, Integer> sectionIndices;

  private RecyclerView recyclerView;

  /**
   * Reused by isPointInView on each call, so a hit test allocates no array.
   */
  private int[] screenLocation = new int[2];

  public PowerUpScroller(Context context) {
    this(context, null);
  }

  public PowerUpScroller(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public PowerUpScroller(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    initViews();
  }

  private void initViews() {
    inflate(getContext(), R.layout.view_powerup_scroller, this);

    sectionContainer = (LinearLayout) findViewById(R.id.sectionContainer);
    sectionIndices = Maps.newHashMap();
  }

  public void setRecyclerView(RecyclerView recyclerView) {
    this.recyclerView = recyclerView;
  }

  /**
   * Needs layout params on both this view and the container, since their heights are overwritten
   * to MATCH_PARENT before the labels are rebuilt.
   */
  public void setAdapter(RecyclerView.Adapter adapter) {
    if (recyclerView != null && adapter instanceof PowerUpScrollProvider) {
      sectionContainer.removeAllViews();
      sectionContainer.getLayoutParams().height = LayoutParams.MATCH_PARENT;
      getLayoutParams().height = LayoutParams.MATCH_PARENT;
      sectionIndices.clear();

      PowerUpScrollProvider scrollProvider = (PowerUpScrollProvider) adapter;

      int count = adapter.getItemCount();
      // Section names A, A, B, - at positions 0 to 3 give the map {A:0, B:2, -:3}.
      for (int i = 0; i < count; ++i) {
        String section = scrollProvider.getSectionName(i);

        if (!sectionIndices.containsKey(section)) {
          sectionIndices.put(section, i);
        }
      }

      List<String> sections = new ArrayList<>(sectionIndices.keySet());

      // ALPHA keeps natural string order with the dash last, so B, -, A becomes A, B, -; NUMERIC
      // sorts strings in reverse, so 10, 2, 9 becomes 9, 2, 10, compared as text, not as numbers.
      if (scrollProvider.getSectionType() == SectionType.ALPHA) {
        Collections.sort(sections, new Comparator<String>() {
          @Override
          public int compare(String s1, String s2) {
            return compareSections(s1, s2);
          }

          /**
           * Compare two sections. The "-" (dash) section is sorted after all others.
           */
          private int compareSections(String s1, String s2) {
            if  (DASH_SECTION.equals(s1)) {
              return 1;
            } else if (DASH_SECTION.equals(s2)) {
              return -1;
            } else {
              return s1.compareTo(s2);
            }
          }
        });
      } else {
        Collections.sort(sections, Collections.<String>reverseOrder());
      }

      for (String section : sections) {
        // The key is always present, since the list was built from the map's own keys.
        int key = sectionIndices.get(section);
        sectionContainer.addView(createSectionView(section, key));
      }
    }
  }

  /**
   * Height 0 with weight 1 splits the container height equally among all labels; the tag carries
   * the first item position read by onTouchEvent and updateSelection.
   */
  private TextView createSectionView(String section, int position) {
    UpTextView textView = new UpTextView(getContext());
    textView.setFont("CamphorPro-Bold.ttf");
    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
    params.weight = 1;
    textView.setLayoutParams(params);

    textView.setText(section);
    textView.setGravity(Gravity.CENTER);
    textView.setTextColor(getResources().getColor(R.color.secondary_text_color_light_bg));
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.textsize_small));
    textView.setTag(Integer.valueOf(position));

    return textView;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Returning false leaves the event unconsumed when there is no list to scroll.
    if (recyclerView == null || recyclerView.getAdapter() == null) {
      return false;
    }

    int itemCount = recyclerView.getAdapter().getItemCount();
    // The cast requires a LinearLayoutManager; any other manager throws ClassCastException.
    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
    if (layoutManager == null) {
      return false;
    }
    int firstPosition = layoutManager.findFirstVisibleItemPosition();
    // First visible 10 and last visible 14 give 5 visible items.
    int visibleItemCount = layoutManager.findLastVisibleItemPosition() - firstPosition + 1;

    // Go to the corresponding position
    for (int i = 0; i < sectionContainer.getChildCount(); ++i) {
      TextView section = (TextView) sectionContainer.getChildAt(i);
      // Raw coordinates are screen-based, matching getLocationOnScreen in isPointInView.
      if (isPointInView(event.getRawX(), event.getRawY(), section)) {
        Integer index = (Integer) section.getTag();
        // With 50 items, 5 visible and first visible 42, index 46 gives |46-42| = 4 <= 5 and 46 >=
        // 45, so the list is already showing that tail and no scroll happens.
        boolean isNearTheEnd = Math.abs(index - firstPosition) <= visibleItemCount && index >= itemCount - visibleItemCount;
        if (firstPosition != index && !isNearTheEnd) {
          layoutManager.scrollToPositionWithOffset(index, 0);
        }
        unhighlightAll();
        highlightSection(section);

        break;
      }
    }

    // Consumed even when no label is hit, so later move events of the same gesture still reach
    // this view and dragging across the labels keeps working.
    return true;
  }

  /**
   * @param firstPosition the first visible position in the RecyclerView
   * @param count the number of visible items in the RecyclerView
   */
  public void updateSelection(int firstPosition, int count) {
    unhighlightAll();

    // At the top of the list the first label is highlighted at once, whatever the visible count.
    if (firstPosition == 0 && sectionContainer.getChildAt(0) != null) {
      ((TextView) sectionContainer.getChildAt(0)).setTextColor(getResources().getColor(R.color.normal_text_color_light_bg));
      return;
    }

    // First 5 and count 4 give a last visible position of 8.
    int lastPosition = firstPosition + count - 1;
    int prevSectionPosition = -1;

    for (int i = 0; i < sectionContainer.getChildCount(); ++i) {
      TextView section = (TextView) sectionContainer.getChildAt(i);

      // With labels at positions 0, 10 and 20 and last position 8, the loop at i = 1 finds 0 <= 8
      // < 10 and highlights label 0.
      Integer sectionPosition = (Integer) section.getTag();
      // Highlight the section that contains the last visible position
      if (i > 0 && prevSectionPosition >= 0 && lastPosition >= prevSectionPosition && lastPosition < sectionPosition) {
        TextView prevSection = (TextView) sectionContainer.getChildAt(i - 1);
        highlightSection(prevSection);
        break;
      }
      // If no pair bracketed the last position, for example last position 25, the final label is
      // highlighted.
      if (i == sectionContainer.getChildCount() - 1) {
        highlightSection(section);
      }
      prevSectionPosition = sectionPosition;
    }
  }

  private void highlightSection(TextView section) {
    section.setTextColor(getResources().getColor(R.color.normal_text_color_light_bg));
  }

  private void unhighlightSection(TextView section) {
    section.setTextColor(getResources().getColor(R.color.secondary_text_color_light_bg));
  }

  private void unhighlightAll() {
    for (int i = 0; i < sectionContainer.getChildCount(); ++i) {
      unhighlightSection((TextView) sectionContainer.getChildAt(i));
    }
  }

  private boolean isPointInView(float x, float y, View view) {
    view.getLocationOnScreen(screenLocation);

    // The comparisons are strict, so a point lying exactly on a label's edge counts as outside it.
    return screenLocation[0] + view.getWidth() > x &&
        screenLocation[1] + view.getHeight() > y &&
        screenLocation[0] < x &&
        screenLocation[1] < y;
  }
}
