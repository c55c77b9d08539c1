/*
 * Builds a vertical panel that inflates a layout, shows a horizontal preview of selected document
 * items, and offers a name field with a clear button and an action button. Every constructor leads
 * into initViews, which looks up the child views and sizes the preview list once. The later calls
 * setPreviewFodoItems, applyTheme and setInputFieldFont all depend on those lookups. Callers get
 * the buttons and the field through getters and attach their own listeners. The token-field
 * methods always throw.
 */
package com.valvavan.skydroid.collections.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.SimpleDataArray;
import com.valvavan.skydroid.sharing.view.ShareCollectionTokenizedTextView;
import com.valvavan.skydroid.ui.UpEditText;
import com.valvavan.skydroid.ui.adapters.MixedFilesHorizontalListAdapter;
import com.valvavan.skydroid.util.SelectionHelper;

import java.util.List;

/**
 * View for creating a collection: a horizontal preview list of the selected items and a name input field.
 */
public class CollectionCreationView extends LinearLayout {
    private LinearLayout previewPane;
    private RecyclerView previewList;
    private EditText inputField;
    private ImageView clearSelectionButton;
    private View newCollectionInputButton;
    private View separator;
    /**
     * Pixel height of one preview row, read in initViews and passed to each new adapter so item
     * height matches the list height.
     */
    private int selectionHeight;

    public CollectionCreationView(Context context) {
        this(context, null);
    }

    public CollectionCreationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors delegate here, so initViews runs exactly once per instance, after
     * the LinearLayout superclass is set up.
     */
    public CollectionCreationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        // Children are attached directly to this view. getLayoutResId is called during
        // construction, so an override must not rely on subclass fields, which are not yet
        // initialized at that point.
        inflate(getContext(), getLayoutResId(), this);
        previewPane = (LinearLayout) findViewById(R.id.newCollectionPreviewPane);
        previewList = (RecyclerView) findViewById(R.id.newCollectionPreviewList);

            inputField = (EditText) findViewById(R.id.addToSearchField);
            clearSelectionButton = (ImageView) findViewById(R.id.addToClearSelection);
            newCollectionInputButton = findViewById(R.id.addToSearchActionButton);

        separator = findViewById(R.id.separator);

        previewList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        selectionHeight = getResources().getDimensionPixelSize(R.dimen.collection_selection_height);
        ViewGroup.LayoutParams listLayoutParams = previewList.getLayoutParams();

        // The list height adds the vertical padding so a row of selectionHeight pixels fits
        // without clipping. For example, 120 px rows with 8 px top and bottom padding give a 136
        // px list.
        listLayoutParams.height = selectionHeight + previewList.getPaddingTop() + previewList.getPaddingBottom();
        previewList.setLayoutParams(listLayoutParams);

        // The list stays hidden until setPreviewFodoItems receives a non-empty list.
        previewList.setVisibility(GONE);
        setOrientation(VERTICAL);
    }

    /**
     * Each non-empty call builds a fresh adapter. Null or empty input only hides the list and
     * leaves the previous adapter attached.
     */
    public void setPreviewFodoItems(List<DocumentItem> previewItems) {
        if (previewItems == null || previewItems.isEmpty()) {
            previewList.setVisibility(GONE);
            return;
        }
        previewList.setVisibility(VISIBLE);
        getResources().getDimensionPixelSize(R.dimen.large_padding);
        SimpleDataArray listData = new SimpleDataArray<>(previewItems);
        MixedFilesHorizontalListAdapter adapter = new MixedFilesHorizontalListAdapter<>(getContext(), listData,
                0, null, selectionHeight);
        // Music entries in the preview use the album style.
        adapter.setMusicStyle(MixedFilesHorizontalListAdapter.MusicStyle.ALBUM);

        previewList.setAdapter(adapter);
    }

    /**
     * This view sets no listeners itself, so callers attach click handling through this getter.
     */
    public ImageView getClearSelectionButton() {
        return clearSelectionButton;
    }

    public View getNewCollectionInputButton() {
        return newCollectionInputButton;
    }

    /**
     * Uses GONE so the hidden pane, preview list included, takes no layout space.
     */
    public void setPreviewPaneVisible(boolean visible) {
        previewPane.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Both branches style the same set of views: this view, the pane, the field container, the
     * text and hint colors, the action button and the separator. Switching themes back and forth
     * therefore leaves no styling from the other theme behind.
     */
    public void applyTheme(boolean isDarkTheme) {
        if (isDarkTheme) {
            setBackgroundColor(getResources().getColor(R.color.darkest_gray));
            previewPane.setBackgroundColor(getResources().getColor(R.color.darkest_gray));
            findViewById(R.id.edit_text_background).setBackgroundColor(getResources().getColor(R.color.darkest_gray));
            inputField.setTextColor(getResources().getColor(R.color.normal_text_color_dark_bg));
            inputField.setHintTextColor(getResources().getColor(R.color.helper_text_color_dark_bg));
            newCollectionInputButton.setBackground(getResources().getDrawable(R.drawable.main_selector_dark));
            separator.setVisibility(GONE);
        } else {
            setBackground(getResources().getDrawable(R.drawable.edit_text_background));
            findViewById(R.id.edit_text_background).setBackground(getResources().getDrawable(R.drawable.edit_text_background));
            previewPane.setBackground(getResources().getDrawable(R.drawable.edit_text_background));
            inputField.setTextColor(getResources().getColor(R.color.normal_text_color_light_bg));
            inputField.setHintTextColor(getResources().getColor(R.color.helper_text_color_light_bg));
            newCollectionInputButton.setBackground(getResources().getDrawable(R.drawable.main_selector));
            separator.setVisibility(VISIBLE);
        }
    }

    public ShareCollectionTokenizedTextView getInviteInputField() {
        // Always throws, because this view only ever holds a plain EditText.
        throw new UnsupportedOperationException("Cannot retrieve token field when useTokenizedInputFiled == false");
    }

    public void initialize(
            SelectionHelper.OnClusteredItemSelectedListener onClusteredItemSelectedListener,
            ShareCollectionTokenizedTextView.TokenChangedListener onTokenChangedListener,
        AbsListView absListView,
        boolean inverted) {
        // Always throws, whatever arguments are passed.
        throw new UnsupportedOperationException("Cannot initialize token field when useTokenizedInputFiled == false");
    }

    public EditText getNewCollectionInputField()
    {
        return inputField;
    }

    /**
     * Only UpEditText or ShareCollectionTokenizedTextView inputs accept a font. For any other
     * EditText the call does nothing.
     */
    public void setInputFieldFont(String font) {
        // Apply the font to the edit text view
        if (inputField instanceof UpEditText) {
            ((UpEditText) inputField).setFont(font);
        } else if (inputField instanceof ShareCollectionTokenizedTextView) {
            ((ShareCollectionTokenizedTextView) inputField).setFont(font);
        }
    }

    /**
     * Subclasses may return another layout, but it must contain every id that initViews and
     * applyTheme look up.
     */
    protected int getLayoutResId() {
        return R.layout.view_collection_create_collection;
    }
}
