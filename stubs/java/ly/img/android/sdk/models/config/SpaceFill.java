package ly.img.android.sdk.models.config;

import android.os.Parcel;
import android.support.annotation.NonNull;
import android.view.View;

import ly.img.android.R;
import ly.img.android.ui.adapter.DataSourceListAdapter;
import ly.img.android.ui.viewholder.DividerViewHolder;

/*
 * Stand-in for the photo-editor SDK's SpaceFill (the SDK core is not served).
 * A list entry that only takes up space (weight) between option entries.
 */
public class SpaceFill extends AbstractConfig {
    private final int weight;

    public SpaceFill(int weight) {
        super(0);
        this.weight = weight;
    }

    public int getWeight() {
        return weight;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.imgly_list_item_space;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @NonNull
    @Override
    public DataSourceListAdapter.DataSourceViewHolder<BindData> createViewHolder(@NonNull View view, boolean isPrimary) {
        return new DividerViewHolder(view);
    }

    public static final Creator<SpaceFill> CREATOR = new Creator<SpaceFill>() {
        @Override
        public SpaceFill createFromParcel(Parcel in) {
            in.readString();
            in.readString();
            in.readInt();
            in.readInt();
            in.readParcelable(SpaceFill.class.getClassLoader());
            return new SpaceFill(in.readInt());
        }

        @Override
        public SpaceFill[] newArray(int size) {
            return new SpaceFill[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(weight);
    }
}
