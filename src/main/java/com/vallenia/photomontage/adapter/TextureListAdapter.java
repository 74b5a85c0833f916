/*
 * Shows texture previews in a RecyclerView, one image per string, which the shared ImageLoader
 * loads using the string as its URI. setItems copies the strings into the adapter's own list and
 * redraws. onBindViewHolder clears the recycled image, tags the row container with the string and
 * starts the load. A tap goes from each holder's View listener, as an adapter position, to the
 * single OnTextureClickListener set on the adapter, which must be set before any row is tapped.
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

public class TextureListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private String logTag = getClass().getSimpleName();
    private ArrayList<String> items = new ArrayList<>();

    private Activity activity;
    private ImageLoader imageLoader;

    public TextureListAdapter(Activity activity, ImageLoader imageLoader) {
        this.activity = activity;
        this.imageLoader = imageLoader;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View convertView = LayoutInflater.from(context).
                inflate(R.layout.item_texture, parent, false);
        TextureViewHolder viewHolder = new TextureViewHolder(convertView);
        return viewHolder;
    }

    /**
     * Passing null makes addAll throw after clear. The error is logged, and the view refreshes
     * with zero items.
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
        TextureViewHolder holder = (TextureViewHolder) v;
        try {
            // The tag is the item string, so a click handler can recover it from the tapped view.
            holder.container.setTag(items.get(position));
            holder.image.setImageResource(0);
            holder.image.setImageBitmap(null);
            Logger.log(logTag, "background_path:" + items.get(position));
            // The string goes to the loader as the URI unchanged, with no scheme added.
            imageLoader.displayImage(items.get(position), holder.image);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public interface OnTextureClickListener {
        void onItemClick(int position, View view);
    }

    private OnTextureClickListener clickListener;

    public void setOnItemClickListener(OnTextureClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public class TextureViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout container;
        private ImageView image;

        public TextureViewHolder(View itemView) {
            super(itemView);
            container = (LinearLayout) itemView.findViewById(R.id.lay_texture);
            image = (ImageView) itemView.findViewById(R.id.img_texture);
            // Field initializers run first, so the listener declared below already exists here.
            container.setOnClickListener(clickListener);
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is taken at tap time. The qualified name reaches the adapter's
                // listener, which the holder's field shadows here.
                int position = getAdapterPosition();
                TextureListAdapter.this.clickListener.onItemClick(position, v);
            }
        };

    }
}
