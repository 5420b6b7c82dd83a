/*
 * Row holder that caches child views by id so repeated binds skip findViewById; the typed getters
 * cast the cached view.
 */
package com.ralsatec.global.adapter3;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class ItemViewHolder extends RecyclerView.ViewHolder {
    private final SparseArray<View> views = new SparseArray<View>();

    public ItemViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    private <T extends View> T findViewCached(int id) {
        View view = views.get(id);
        // SparseArray returns null both for a missing key and for a stored null, so an id that is
        // not in the layout is searched again on every call.
        if (view == null) {
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        return (T) view;
    }

    public ImageView getImageView(int id) {
        return (ImageView) getView(id);
    }

    public TextView getTextView(int id) {
        return (TextView) getView(id);
    }

    public View getView(int id) {
        return findViewCached(id);
    }
}
