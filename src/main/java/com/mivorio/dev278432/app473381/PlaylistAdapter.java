package com.mivorio.dev278432.app473381;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A station's track list: one row per playlist item (title and description, the current track
 * in bold). A click plays the row's track through the click listener; a long press opens the
 * row's context menu through the context listener.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	/** Told the position of a clicked row (RecyclerView.NO_POSITION while the row is unbound). */
	interface TrackClickListener {
		void onItemClick(int position);
	}

	/** Fills the context menu of a long-pressed row. */
	interface ItemContextListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final ItemContextListener contextListener;
	private final int rowLayoutRes;
	private Playlist playlist;

	PlaylistAdapter(Activity activity, TrackClickListener clickListener, ItemContextListener contextListener,
			Playlist playlist, int rowLayoutRes) {
		this.inflater = activity.getLayoutInflater();
		this.clickListener = clickListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Redraws every row, so the bold and selected marks follow the new list's current track.
		notifyDataSetChanged();
	}

	/** The AudioItem at position, or null. */
	Object getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// playlist is not null here: getItemCount is 0 without one, so no row gets bound.
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setText(item.title);
		// Set in both directions because rows are recycled and may still show a previous row's
		// bold.
		holder.title.setTypeface(current ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		holder.description.setText(item.description);
		// Sets the row's selected state so it matches the bold title.
		holder.itemView.setSelected(current);
	}

	/** A row's views; its clicks go to the adapter's listeners with the row's position. */
	class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			// The row layout must hold TextViews with ids title and description.
			title = (TextView) row.findViewById(R.id.title);
			description = (TextView) row.findViewById(R.id.description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// May pass RecyclerView.NO_POSITION during a change of the data, so the listener must
			// check the position.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// Same position rule as onClick: NO_POSITION is possible.
			contextListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
