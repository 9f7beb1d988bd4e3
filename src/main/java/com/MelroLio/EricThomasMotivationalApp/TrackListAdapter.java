/*
 * Rows are read directly from playlist and cache, and either can be swapped; each setter triggers
 * a full rebind. Listeners are attached once per view holder and read holder.getAdapterPosition()
 * when the event happens, so a recycled or moved row reports its current position. Apart from the
 * title, every row field is optional, and a blank text hides its view.
 */
package com.MelroLio.EricThomasMotivationalApp;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of a podcast's episode list: title, date, duration, and from the audio cache the
 * episode's download/playback status and stored position. The current track's title is bold.
 * A tap goes to the click listener and a long press lets the menu listener fill the row's
 * context menu, both with the row's position.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {
    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * The layout must contain title_text; the date, duration, status and progress views may be
     * missing, because setText skips null views.
     */
    private final int rowLayout;
    /**
     * With no playlist set, the list is empty and getItem returns null.
     */
    private Playlist playlist;
    /**
     * With no cache set, every row's status and progress views are hidden.
     */
    private AudioCacheController cache;

    public TrackListAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener contextMenuListener,
            Playlist playlist, AudioCacheController cache, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCache(AudioCacheController cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view is inflated with the parent for layout params but not attached, because
        // RecyclerView attaches it itself.
        final TrackViewHolder holder = new TrackViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // The position is read at click time instead of bind time, since the holder is
                    // reused for other rows.
                    clickListener.onTrackClick(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (contextMenuListener != null) {
                    contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // This runs only for positions below getItemCount, which is 0 without a playlist, so
        // playlist is non-null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // The typeface is set on every bind, because a recycled row keeps the bold style of the
        // item it showed before.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        Date date = DateParser.parse(item.pubDate);
        // When DateParser gives no date, the raw pubDate text is shown instead.
        setText(holder.date, date != null
                ? DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)
                : item.pubDate);
        // Duration is in seconds, and 0 or less hides the view; for example, 3725 shows "1:02:05".
        setText(holder.duration, item.duration > 0 ? TimeFormat.formatSeconds(item.duration) : "");
        String status = "";
        String progress = "";
        if (cache != null) {
            // Only in-between states get a label; NONE, READY and STOPPED leave the status view
            // hidden.
            CacheItem.CacheItemState state = cache.getState(item.url);
            if (state != CacheItem.CacheItemState.NONE && state != CacheItem.CacheItemState.READY
                    && state != CacheItem.CacheItemState.STOPPED) {
                status = state.getLabel(context);
            }
            // The stored position is in milliseconds; for example, 95000 shows "1:35", and 0 hides
            // the view.
            int stored = cache.getProgress(item.url);
            progress = stored > 0 ? TimeFormat.formatMillis(stored) : "";
        }
        setText(holder.status, status);
        setText(holder.progress, progress);
    }

    private static void setText(TextView view, String text) {
        if (view != null) {
            view.setText(text);
            // A null or empty text collapses the view so it takes no space in the row.
            view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Each view is looked up once when the holder is created, not on every bind.
     */
    public static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView date;
        final TextView duration;
        final TextView status;
        final TextView progress;

        TrackViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title_text);
            date = (TextView) row.findViewById(R.id.date_text);
            duration = (TextView) row.findViewById(R.id.duration_text);
            status = (TextView) row.findViewById(R.id.status_text);
            progress = (TextView) row.findViewById(R.id.progress_text);
        }
    }
}
