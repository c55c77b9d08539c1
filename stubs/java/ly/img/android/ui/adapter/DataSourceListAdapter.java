package ly.img.android.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ly.img.android.sdk.models.config.interfaces.DataSourceInterface;

/*
 * Stand-in for the photo-editor SDK's DataSourceListAdapter (the SDK core is not served).
 * A RecyclerView adapter over config entries (DataSourceInterface): each entry names its item
 * layout and makes its view holder; one entry can be selected; clicks go to the listener.
 */
public class DataSourceListAdapter extends RecyclerView.Adapter<DataSourceListAdapter.DataSourceViewHolder> {

    /** Hears a click on an entry. */
    public interface OnItemClickListener<T> {
        void onItemClick(T entity);
    }

    /** A view holder bound to one entry's bind data. */
    public abstract static class DataSourceViewHolder<T> extends RecyclerView.ViewHolder {
        private DataSourceListAdapter adapter;
        private Object entity;

        public DataSourceViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        protected abstract void bind(T bindData);

        public abstract void setSelected(boolean selected);

        /** Tells the adapter's listener that this holder's entry was clicked. */
        protected void dispatchOnItemClick() {
            if (adapter != null) {
                adapter.dispatchClick(entity);
            }
        }

        /** Makes this holder's entry the selected one. */
        protected void dispatchSelection() {
            if (adapter != null) {
                adapter.setSelection(entity);
            }
        }

        void attach(DataSourceListAdapter adapter, Object entity) {
            this.adapter = adapter;
            this.entity = entity;
        }
    }

    private final Context context;
    private List<? extends DataSourceInterface> data = new ArrayList<>();
    @Nullable
    private OnItemClickListener listener;
    @Nullable
    private Object selection;
    private boolean useVerticalLayout = false;

    public DataSourceListAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<? extends DataSourceInterface> data) {
        this.data = data != null ? data : new ArrayList<DataSourceInterface>();
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setUseVerticalLayout(boolean useVerticalLayout) {
        this.useVerticalLayout = useVerticalLayout;
    }

    @SuppressWarnings("unchecked")
    void dispatchClick(Object entity) {
        if (listener != null) {
            listener.onItemClick(entity);
        }
    }

    /** Selects the entry (null for none) and redraws the old and the new one. */
    public void setSelection(@Nullable Object entity) {
        Object old = selection;
        selection = entity;
        invalidateItem(old);
        invalidateItem(entity);
    }

    public Object getSelection() {
        return selection;
    }

    public void selectItemAt(int index) {
        setSelection(getEntityAt(index));
    }

    public int getIndexOf(Object entity) {
        return data.indexOf(entity);
    }

    /** Tells the listener the entry was clicked. */
    public void dispatchOnItemClick(Object entity) {
        dispatchClick(entity);
    }

    @Nullable
    public DataSourceInterface getEntityAt(int index) {
        return index >= 0 && index < data.size() ? data.get(index) : null;
    }

    public void invalidateItem(@Nullable Object entity) {
        int index = entity != null ? data.indexOf(entity) : -1;
        if (index >= 0) {
            notifyItemChanged(index);
        }
    }

    public void invalidateItemAt(int index) {
        if (index >= 0 && index < data.size()) {
            notifyItemChanged(index);
        }
    }

    @Override
    public int getItemViewType(int position) {
        DataSourceInterface entity = data.get(position);
        return useVerticalLayout ? entity.getVerticalLayout() : entity.getLayout();
    }

    @NonNull
    @Override
    public DataSourceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int layout) {
        View view = LayoutInflater.from(context).inflate(layout, parent, false);
        for (DataSourceInterface entity : data) {
            if ((useVerticalLayout ? entity.getVerticalLayout() : entity.getLayout()) == layout) {
                return entity.createViewHolder(view, !useVerticalLayout);
            }
        }
        throw new IllegalStateException("No entry with layout " + layout);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(@NonNull DataSourceViewHolder holder, int position) {
        DataSourceInterface entity = data.get(position);
        holder.attach(this, entity);
        holder.bind(entity.generateBindData());
        holder.setSelected(entity.equals(selection));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
