/*
 * Shows a Playlist in a RecyclerView, reading each row's track and the current index from the
 * playlist at bind time. A change of current track therefore shows only after the rows are
 * rebound. Row taps and long presses report the holder's adapter position to the listeners given
 * at construction.
 */
package com.garvalix.mp3.offline.surah.alkahf;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of the playlist: its title and description, the current track in bold. A tap
 * goes to OnTrackClickListener, and a long press opens a context menu that OnTrackMenuListener
 * fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
	public interface OnTrackClickListener {
		void onItemClick(int position);
	}

	public interface OnTrackMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackMenuListener menuListener;
	Playlist playlist;

	public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The whole list is rebound because the new playlist may differ in every row.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		// playlist is non-null here, because getItemCount reports no rows without one.
		AudioItem item = playlist.trackAt(position);
		boolean current = position == playlist.currentIndex();
		holder.title.setText(item.title);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		// The activated state is set as well, for any drawable that reacts to it.
		holder.itemView.setActivated(current);
	}

	class TrackHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		TrackHolder(View row) {
			super(row);
			title = row.findViewById(R.id.row_title);
			description = row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			if (clickListener != null) {
				// getAdapterPosition gives NO_POSITION, which is -1, while the adapter is
				// updating; the value is passed on unchanged.
				clickListener.onItemClick(getAdapterPosition());
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			if (menuListener != null) {
				// A null listener leaves the menu empty, just as a null click listener ignores
				// taps.
				menuListener.onCreateContextMenu(menu, getAdapterPosition());
			}
		}
	}
}
