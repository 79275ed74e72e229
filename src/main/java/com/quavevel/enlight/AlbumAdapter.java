/*
 * Binds a list of video items to album cards in a RecyclerView. Each card shows a thumbnail
 * decoded from the item's path. Tapping the card opens ViewImage with that item's path, name and
 * position plus the shared thumbnail list. Tapping its delete icon deletes the file and drops the
 * item. Both lists are the ones passed to the constructor, kept by reference, so removing an item
 * also changes the caller's list. The name of the most recently bound item is kept in a static
 * field.
 */
package com.quavevel.enlight;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.MViewHolder> {
    /**
     * Overwritten on every bind, so after a layout pass it holds the name of the last card bound.
     */
    public static String lastBoundName;
    List<VideoItem> videoItems;
    ArrayList<Bitmap> thumbnails = new ArrayList();
    Activity myActivity;
    LayoutInflater myInflater;

    public class MViewHolder extends RecyclerView.ViewHolder {
        final AlbumAdapter adapter;
        public ImageView deleteIcon;
        public ImageView thumbnail;

        public MViewHolder(AlbumAdapter adapter, View itemView) {
            super(itemView);
            this.adapter = adapter;
            this.thumbnail = itemView.findViewById(R.id.thumbnail);
            this.deleteIcon = itemView.findViewById(R.id.deleteicon);
        }
    }

    @NonNull
    @Override
    public MViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return buildViewHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull MViewHolder holder, int position) {
    bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
       return this.videoItems.size();
    }

    /**
     * The listeners capture the position given at bind time; they stay correct only because every
     * removal triggers a full rebind through removeItem.
     */
    public void bindItem(MViewHolder holder, final int position) {
        lastBoundName = this.videoItems.get(position).getName();
        Log.w("----df-sdhvbhgw", "" + lastBoundName);
        // The thumbnail is decoded on the main thread during bind. A null result clears the image.
        holder.thumbnail.setImageBitmap(ThumbnailUtils.createVideoThumbnail(this.videoItems.get(position).getPath(), MediaStore.Video.Thumbnails.MINI_KIND));
        Log.w("-----sd---positionitem", "" + position);
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.w("--------file", "" + new File(AlbumAdapter.this.videoItems.get(position).getPath()));
                Intent i = new Intent(AlbumAdapter.this.myActivity, ViewImage.class);
                i.putExtra("filepath", AlbumAdapter.this.videoItems.get(position).getPath());
                // The whole thumbnail list travels to the next screen as a parcelable extra, with
                // the tapped position to pick from it.
                i.putParcelableArrayListExtra("bitmap", AlbumAdapter.this.thumbnails);
                i.putExtra("filename", AlbumAdapter.this.videoItems.get(position).getName());
                i.putExtra("position", position);
                Log.w("--------positionitem", "" + position);
                Log.w("-----getRank()", AlbumAdapter.this.videoItems.get(position).getPath());
                Log.w("-----getCountry()", AlbumAdapter.this.videoItems.get(position).getName());
                AlbumAdapter.this.myActivity.startActivity(i);
            }
        });
        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                File file = new File(AlbumAdapter.this.videoItems.get(position).getPath());
                Log.w("qwerty", AlbumAdapter.this.videoItems.get(position).getPath());
                Log.w("file", "" + file);
                Log.w("positionitem", "" + position);
                // Deletion falls back in steps: the plain path first, then the canonical path with
                // links and relative parts resolved, then a file of the same bare name in the
                // app's private files directory. The item leaves the list whatever the outcome.
                if (!file.delete()) {
                    boolean deleted;
                    try {
                        deleted = file.getCanonicalFile().delete();
                        try {
                            Log.w("-----dsf---file", "" + file);
                        } catch (Exception e) {
                        }
                    } catch (IOException e2) {
                        // getCanonicalFile throws IOException when the path cannot be resolved;
                        // that counts as a failed delete, so the last fallback still runs.
                        e2.printStackTrace();
                        deleted = false;
                    }
                    if (!deleted) {
                        AlbumAdapter.this.myActivity.deleteFile(file.getName());
                    }
                }
                AlbumAdapter.this.removeItem(position);
            }
        });
    }

    public AlbumAdapter(Activity activity, int resourceId, List<VideoItem> videoItems, ArrayList<Bitmap> thumbnails) {
        this.myActivity = activity;
        this.videoItems = videoItems;
        this.myInflater = LayoutInflater.from(activity);
        this.thumbnails = thumbnails;
    }

    /**
     * Every item uses the album_card layout, inflated from the parent's context, whatever the
     * viewType.
     */
    public MViewHolder buildViewHolder(ViewGroup parent, int viewType) {
        return new MViewHolder(this, LayoutInflater.from(parent.getContext()).inflate(R.layout.album_card, parent, false));
    }



    /**
     * Removes by index from the shared list, then refreshes the whole list rather than one row.
     * Every visible card is rebound and its listeners capture current positions again.
     */
    public void removeItem(int pos) {
        this.videoItems.remove(pos);
        notifyDataSetChanged();
    }
}
