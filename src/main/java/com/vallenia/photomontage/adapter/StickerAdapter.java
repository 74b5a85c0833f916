/*
 * Shows stickers in a RecyclerView, one image per string, and passes each string unchanged to the
 * ImageLoader as its URI. setItems copies the strings and redraws. onBindViewHolder clears the
 * recycled image, tags the row container with the string and starts the load. Each holder's View
 * listener turns a tap into an adapter position for the single OnStickerClickListener on the
 * adapter, which must be set before any row is tapped.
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

import com.nostra13.universalimageloader.core.ImageLoader;
import com.vallenia.photomontage.util.Logger;

import java.util.ArrayList;

import photomontage.pixeleffect.photoeditor.bleedingpixels.R;

public class StickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private String logTag = getClass().getSimpleName();
    private ArrayList<String> items = new ArrayList<>();

    private Activity activity;
    private ImageLoader imageLoader;

    public StickerAdapter(Activity activity, ImageLoader imageLoader) {
        this.activity = activity;
        this.imageLoader = imageLoader;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View convertView = LayoutInflater.from(context).
                inflate(R.layout.item_sticker, parent, false);
        StickerViewHolder viewHolder = new StickerViewHolder(convertView);
        return viewHolder;
    }

    /**
     * A null argument is logged after clear has run, which leaves zero items, and
     * notifyDataSetChanged still runs.
     */
    public void setItems(ArrayList<String> items) {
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
        StickerViewHolder holder = (StickerViewHolder) v;
        try {
            holder.container.setTag(items.get(position));
            // Both calls clear what a recycled row still shows before the new sticker loads.
            holder.image.setImageResource(0);
            holder.image.setImageBitmap(null);
            Logger.log(logTag, "background_path:" + items.get(position));
            imageLoader.displayImage(items.get(position), holder.image);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public interface OnStickerClickListener {
        void onItemClick(int position, View view);
    }

    private OnStickerClickListener clickListener;

    public void setOnItemClickListener(OnStickerClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public class StickerViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout container;
        private ImageView image;

        public StickerViewHolder(View itemView) {
            super(itemView);
            container = (LinearLayout) itemView.findViewById(R.id.lay_sticker);
            image = (ImageView) itemView.findViewById(R.id.img_sticker);
            // Field initializers run before this body, so the listener field declared below is
            // already assigned.
            container.setOnClickListener(clickListener);
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, so it matches the list as it is then. The
                // holder's field shadows the adapter's listener, hence the qualified call.
                int position = getAdapterPosition();
                StickerAdapter.this.clickListener.onItemClick(position, v);
            }
        };

    }
}
