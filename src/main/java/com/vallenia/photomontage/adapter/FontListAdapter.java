/*
 * Lists font faces in a RecyclerView, each row showing the sample text "Abc" in one font loaded
 * from the app's assets. setItems copies the file names into the adapter's own list and redraws.
 * onBindViewHolder tags the row container with the name and builds its Typeface through the
 * activity's AssetManager. Each holder's View listener turns a tap into an adapter position and
 * forwards it to the single OnFontClickListener set on the adapter, which must be set before any
 * row is tapped.
 */
package com.vallenia.photomontage.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallenia.photomontage.util.Logger;

import java.util.ArrayList;

import photomontage.pixeleffect.photoeditor.bleedingpixels.R;

public final class FontListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private String logTag = getClass().getSimpleName();
    private ArrayList<String> items = new ArrayList<>();

    private Activity activity;

    public FontListAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View convertView = LayoutInflater.from(context).inflate(R.layout.item_text, parent, false);
        FontFaceViewHolder viewHolder = new FontFaceViewHolder(convertView);
        return viewHolder;
    }



    /**
     * A null argument makes addAll throw after clear. The error is logged, the list stays empty,
     * and the view still refreshes to zero rows.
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
        FontFaceViewHolder holder = (FontFaceViewHolder) v;
        try {
            holder.container.setTag(items.get(position));
            try {
                holder.label.setText("Abc");
                // The asset path is "Fonts/" plus the item, so "a.ttf" loads "Fonts/a.ttf". If
                // that asset cannot be loaded, the inner catch logs it and the recycled label
                // keeps its previous typeface.
                holder.label.setTypeface(Typeface.createFromAsset(activity.getAssets(),
                        "Fonts/" + items.get(position)));
            } catch (Exception e) {
                Logger.logException(e);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public interface OnFontClickListener {
        void onItemClick(int position, View view);
    }

    private OnFontClickListener clickListener;

    public void setOnItemClickListener(OnFontClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public class FontFaceViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout container;
        private TextView label;

        public FontFaceViewHolder(View itemView) {
            super(itemView);
            container = (LinearLayout) itemView.findViewById(R.id.lay_font_face);
            label = (TextView) itemView.findViewById(R.id.txt_font_face);
            // Field initializers run before this body, so the listener declared below is already
            // set here.
            container.setOnClickListener(clickListener);
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, so it matches the list as it is then.
                int position = getAdapterPosition();
                FontListAdapter.this.clickListener.onItemClick(position, v);
            }
        };

    }
}
