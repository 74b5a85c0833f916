/*
 * Shows color swatches in a RecyclerView, one row per color string. setItems copies the strings
 * into the adapter's own list and redraws. onBindViewHolder fills each row's image background with
 * the parsed color and tags the row container with the string. Each holder's View listener turns a
 * tap into an adapter position and passes it to the one OnColorClickListener set on the adapter,
 * which must be set before any row is tapped.
 */
package com.vallenia.photomontage.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vallenia.photomontage.util.Logger;

import java.util.ArrayList;

import photomontage.pixeleffect.photoeditor.bleedingpixels.R;

public final class ColorListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private String logTag = getClass().getSimpleName();
    private ArrayList<String> items = new ArrayList<>();

    private Activity activity;

    public ColorListAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View convertView = LayoutInflater.from(context).inflate(R.layout.item_color, parent, false);
        ColorViewHolder viewHolder = new ColorViewHolder(convertView);
        return viewHolder;
    }



    /**
     * A null argument makes addAll throw after clear has run. The error is logged, the list stays
     * empty, and the view still refreshes to zero rows.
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
        ColorViewHolder holder = (ColorViewHolder) v;
        try {
            holder.container.setTag(items.get(position));
            holder.image.setImageResource(0);
            holder.image.setImageBitmap(null);
            Logger.log(logTag, "background_path:" + items.get(position));
            // parseColor takes forms such as "#FF0000". A string it cannot parse throws
            // IllegalArgumentException, which is logged, and the row keeps its old background.
            holder.image.setBackgroundColor(Color.parseColor(items.get(position)));
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public interface OnColorClickListener {
        void onItemClick(int position, View view);
    }

    private OnColorClickListener clickListener;

    public void setOnItemClickListener(OnColorClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public class ColorViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout container;
        private ImageView image;

        public ColorViewHolder(View itemView) {
            super(itemView);
            container = (LinearLayout) itemView.findViewById(R.id.lay_font_color);
            image = (ImageView) itemView.findViewById(R.id.img_font_color);
            // Field initializers run before this body, so the inner clickListener declared below
            // is already assigned here.
            container.setOnClickListener(clickListener);
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, so it matches the current list. The qualified
                // name reaches the adapter's listener, which the holder's own field shadows.
                int position = getAdapterPosition();
                ColorListAdapter.this.clickListener.onItemClick(position, v);
            }
        };

    }
}
