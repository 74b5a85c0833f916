/*
 * Lists other apps in a RecyclerView. Each row shows a MoreAppData entry's name and an icon that
 * the shared ImageLoader fetches from the entry's icon URL. setItems copies the entries and
 * redraws, and onBindViewHolder fills the row and tags its container with the whole entry object.
 * Each holder's View listener passes a tap, as an adapter position, to the single
 * OnMoreAppClickListener set on the adapter, which must be set before any row is tapped.
 */
package com.vallenia.photomontage.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.modelsclass.MoreAppData;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import photomontage.pixeleffect.photoeditor.bleedingpixels.R;

public class MoreAppsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<MoreAppData> items = new ArrayList<>();
    private Activity activity;
    private ImageLoader imageLoader;

    public MoreAppsAdapter(Activity activity, ImageLoader imageLoader) {
        this.activity = activity;
        this.imageLoader = imageLoader;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View convertView = LayoutInflater.from(context)
                .inflate(R.layout.item_more_apps, parent, false);
        MoreAppsViewHolder viewHolder = new MoreAppsViewHolder(convertView);
        return viewHolder;
    }

    /**
     * There is no catch here, unlike the other adapters. A null argument throws after clear has
     * emptied the list, and notifyDataSetChanged is then skipped.
     */
    public void setItems(ArrayList<MoreAppData> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder v, int position) {
        // There is no exception handling here, so a null entry or a binding error propagates to
        // the RecyclerView.
        MoreAppsViewHolder holder = (MoreAppsViewHolder) v;
        holder.title.setText(items.get(position).app_name);
        holder.container.setTag(items.get(position));
        imageLoader.displayImage(items.get(position).app_icon_url, holder.image);
    }

    public interface OnMoreAppClickListener {
        void onItemClick(int position, View view);
    }

    private OnMoreAppClickListener clickListener;

    public void setOnItemClickListener(OnMoreAppClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public class MoreAppsViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout container;
        private ImageView image;
        private TextView title;

        public MoreAppsViewHolder(View itemView) {
            super(itemView);
            container = (LinearLayout) itemView.findViewById(R.id.lay_moreapps);
            image = (ImageView) itemView.findViewById(R.id.img_moreapps);
            title = (TextView) itemView.findViewById(R.id.txt_moreapps);
            // Field initializers run before this body, so the listener field declared below is
            // already assigned.
            container.setOnClickListener(clickListener);
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time. The holder's field shadows the adapter's
                // listener, hence the qualified name below.
                int position = getAdapterPosition();
                MoreAppsAdapter.this.clickListener.onItemClick(position, v);
            }
        };

    }
}
