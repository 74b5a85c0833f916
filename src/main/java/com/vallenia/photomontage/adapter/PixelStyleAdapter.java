/*
 * Shows pixel-effect styles in a RecyclerView, one preview image per PixelEffectData entry, which
 * the shared ImageLoader loads from the entry's image_url. setItems copies the entries and
 * redraws. onBindViewHolder clears the recycled image, tags the row container with the entry
 * object and starts the load. Each holder's View listener converts a tap into an adapter position
 * and forwards it to the single OnPixelStyleClickListener on the adapter, which must be set before
 * any row is tapped.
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

import com.android.modelsclass.PixelEffectData;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.vallenia.photomontage.util.Logger;

import java.util.ArrayList;

import photomontage.pixeleffect.photoeditor.bleedingpixels.R;

public class PixelStyleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private String logTag = getClass().getSimpleName();
    private ArrayList<PixelEffectData> items = new ArrayList<>();

    private Activity activity;
    private ImageLoader imageLoader;

    public PixelStyleAdapter(Activity activity, ImageLoader imageLoader) {
        this.activity = activity;
        this.imageLoader = imageLoader;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View convertView = LayoutInflater.from(context).
                inflate(R.layout.item_pixel_style, parent, false);
        PixelStyleViewHolder viewHolder = new PixelStyleViewHolder(convertView);
        return viewHolder;
    }

    /**
     * A null argument is logged after clear has run, so the adapter ends with zero items and the
     * view still refreshes.
     */
    public void setItems(ArrayList<PixelEffectData> items) {
        try {
            this.items.clear();
            this.items.addAll(items);
        } catch (Exception e) {
            Logger.logException(e);
        }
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
        PixelStyleViewHolder holder = (PixelStyleViewHolder) v;
        try {
            // The tag carries the whole entry, so a click handler can read it back from the tapped
            // view.
            holder.container.setTag(items.get(position));
            holder.image.setImageResource(0);
            // Removes the image left from the row's previous use so it does not show while the new
            // one loads.
            holder.image.setImageBitmap(null);
            // The entry is logged through its toString.
            Logger.log(logTag, "background_path:" + items.get(position));
            imageLoader.displayImage(items.get(position).image_url, holder.image);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public interface OnPixelStyleClickListener {
        void onItemClick(int position, View view);
    }

    private OnPixelStyleClickListener clickListener;

    public void setOnItemClickListener(OnPixelStyleClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public class PixelStyleViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout container;
        private ImageView image;

        public PixelStyleViewHolder(View itemView) {
            super(itemView);
            container = (LinearLayout) itemView.findViewById(R.id.lay_pixel_style);
            image = (ImageView) itemView.findViewById(R.id.imge_pixel_style);
            // Field initializers run before this body, so the listener declared below is already
            // assigned.
            container.setOnClickListener(clickListener);
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time. The qualified name below reaches the adapter's
                // listener, which the holder's field shadows.
                int position = getAdapterPosition();
                PixelStyleAdapter.this.clickListener.onItemClick(position, v);
            }
        };

    }
}
