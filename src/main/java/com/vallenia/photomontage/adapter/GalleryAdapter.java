/*
 * Supplies image-file thumbnails to an AdapterView, one cell per file path. setItems copies the
 * paths and refreshes. getView reuses a recycled cell when one is given, keeping its ImageView in
 * a GalleryViewHolder stored as the view's tag. It then hands the path to the shared ImageLoader.
 */
package com.vallenia.photomontage.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.vallenia.photomontage.util.Logger;

import java.util.ArrayList;

import photomontage.pixeleffect.photoeditor.bleedingpixels.R;

public class GalleryAdapter extends BaseAdapter {
    private String logTag = getClass().getSimpleName();
    private ArrayList<String> items = new ArrayList<>();

    private Activity activity;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;

    public GalleryAdapter(Activity activity, ImageLoader imageLoader) {
        this.activity = activity;
        this.imageLoader = imageLoader;
        this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // This delegates to getItemAt, so an out-of-range position throws
        // IndexOutOfBoundsException.
        return getItemAt(position);
    }

    public String getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A null argument is logged after clear has run, which leaves zero items, and the view still
     * refreshes.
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

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GalleryViewHolder holder;
        if (convertView == null) {
            // The cell is inflated with no parent, which is why the InflateParams warning is
            // suppressed on this method.
            convertView = inflater.inflate(R.layout.item_gallery, null);
            holder = new GalleryViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.imageview);
            convertView.setTag(holder);
        } else {
            holder = (GalleryViewHolder) convertView.getTag();
        }

        try {
            // Clears the recycled cell's old picture so it does not show while the new file loads.
            holder.imageView.setImageResource(0);
            holder.imageView.setImageBitmap(null);
            Logger.log(logTag, "background_path:" + items.get(position));
            imageLoader.displayImage("file:///" + items.get(position), holder.imageView);
        } catch (Exception e) {
            Logger.logException(e);
        }

        return convertView;
    }

    public class GalleryViewHolder {
        ImageView imageView;
    }
}
