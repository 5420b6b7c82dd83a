/*
 * Base RecyclerView adapter over a list of items. Subclasses give a layout resource per view type
 * and fill each ItemViewHolder in bindItem, while this class handles inflation, the item count and
 * row clicks. RecyclerView calls onCreateViewHolder to inflate a row and wire the click listener,
 * then onBindViewHolder to look up the item and pass it to bindItem.
 */
package com.ralsatec.global.adapter3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 适配器
 */
public abstract class BaseListAdapter<T> extends RecyclerView.Adapter<ItemViewHolder> {
    public List<T> items;
    public final Context context;
    protected final LayoutInflater inflater;
    protected OnItemClickListener listener;

    public BaseListAdapter(Context context, List<T> items) {
        // A null list becomes an empty ArrayList, so getItemCount and onBindViewHolder never see a
        // null list.
        this.items = (items != null) ? items : new ArrayList<T>();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        final T item = items.get(position);
        bindItem(holder, position, item);
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // so the row's layout params resolve against it.
        final ItemViewHolder holder = new ItemViewHolder(inflater.inflate(
                getLayoutId(viewType),
                parent,
                false
        ));
        // The listener is read once, when each holder is created, so holders built before
        // setOnItemClickListener is called never get a click handler.
        if (listener != null) {
            holder.itemView.setOnClickListener(v -> listener.onItemClick(
                    holder.itemView,
                    holder.getLayoutPosition())
            );
        }
        return holder;
    }

    public abstract int getLayoutId(int viewType);

    public abstract void bindItem(ItemViewHolder holder, int position, T item);

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
