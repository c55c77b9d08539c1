package ly.img.android.ui.widgets;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

import ly.img.android.sdk.decoder.ImageSource;

/*
 * Stand-in for the photo-editor SDK's ImageSourceView (the SDK core is not served): an ImageView
 * showing an ImageSource.
 */
public class ImageSourceView extends ImageView {

    public ImageSourceView(Context context) {
        this(context, null);
    }

    public ImageSourceView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageSource(@Nullable ImageSource source) {
        if (source == null) {
            setImageDrawable(null);
        } else if (source.getResourceId() != 0) {
            setImageResource(source.getResourceId());
        } else {
            setImageBitmap(source.getBitmap());
        }
    }
}
