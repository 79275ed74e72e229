/*
 * Grid adapter that shows one image per file in a fixed array, loaded through Glide. The count is
 * the array length, and each cell is inflated anew rather than reusing convertView.
 */
package com.quavevel.enlight;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;

public class Ad_Creation extends BaseAdapter {
    Context context;
    File[] allfile;

    public Ad_Creation(Context c, File[] infos) {
        this.context = c;
        this.allfile = infos;
    }

    public int getCount() {
        return this.allfile.length;
    }

    public Object getItem(int pos) {
        return null;
    }

    public long getItemId(int pos) {
        return pos;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        convertView = LayoutInflater.from(this.context).inflate(R.layout.ad_creation, parent, false);
        // Glide loads the file at this index asynchronously into the cell's setthumb view.
        Glide.with(this.context).load(this.allfile[position]).into((ImageView) convertView.findViewById(R.id.setthumb));
        return convertView;
    }
}
