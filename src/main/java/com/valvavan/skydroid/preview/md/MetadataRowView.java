/*
 * Builds a white row with horizontal padding from a layout that holds a header label, a value
 * label and an edit button. Callers fill the labels through setHeaderAndValue or through the label
 * views it exposes. setEditMetadataButton makes the edit button visible and gives it a click
 * listener.
 */
package com.valvavan.skydroid.preview.md;

import android.content.Context;
import android.support.annotation.StringRes;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.ui.UpTextView;

public class MetadataRowView extends ConstraintLayout {

    private final UpTextView headerTextView;
    private final UpTextView valueTextView;
    private final ImageView editMetadataButton;

    public MetadataRowView(Context context) {
        this(context, null);
    }
    
    public MetadataRowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public MetadataRowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout has to be inflated into this view before the findViewById lookups below,
        // because those lookups search this view's children.
        inflate(context, R.layout.view_metadata_row_view, this);
        headerTextView = (UpTextView) findViewById(R.id.headerText);
        valueTextView = (UpTextView) findViewById(R.id.valueText);
        editMetadataButton = (ImageView) findViewById(R.id.editMetadataButton);
        
        setBackgroundColor(getResources().getColor(R.color.white));
        int padding = getResources().getDimensionPixelSize(R.dimen.up_padding_normal);
        // Only the left and right padding are set; the top and bottom padding are zeroed.
        setPadding(padding, 0, padding, 0);
    }
    
    /**
     * The header is a string resource id, while the value is passed as a plain string.
     */
    public void setHeaderAndValue(@StringRes int header, String value) {
    	headerTextView.setText(header);
    	valueTextView.setText(value);
    }
    
    public UpTextView getHeaderTextField() {
    	return headerTextView;
    }
    
    public UpTextView getValueTextField() {
    	return valueTextView;
    }
    
    public void setEditMetadataButton(View.OnClickListener listener) {
        // Nothing in this class hides the button again, so once a listener is set the button stays
        // visible.
        editMetadataButton.setVisibility(VISIBLE);
        editMetadataButton.setOnClickListener(listener);
    }

    public ImageView getEditMetadataButton() {
        return editMetadataButton;
    }

}
