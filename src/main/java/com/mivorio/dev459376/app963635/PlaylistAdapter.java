/*
 * Feeds a RecyclerView from a Playlist and an AudioCacheApi: onCreateViewHolder inflates a row and
 * onBindViewHolder fills its title, cache label and saved position from the item at that position.
 * Both sources can be swapped later through the setters, which rebind every row. Each ViewHolder
 * registers itself on its row for clicks and context menus and passes the adapter position to the
 * two callbacks given at construction. With no playlist the list is empty, and with no cache only
 * titles show.
 */
package com.mivorio.dev459376.app963635;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist track: its title, its cache status and its saved position. A tap goes to
 * the ItemClickListener and a long press builds the row's context menu through the
 * ItemContextMenuListener, both with the track index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
	public interface ItemClickListener
	{
		void onItemClick(int trackIndex);
	}

	public interface ItemContextMenuListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int trackIndex);
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ItemContextMenuListener contextMenuListener;
	private Playlist playlist;
	private AudioCacheApi audioCache;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener,
						   Playlist playlist, AudioCacheApi audioCache)
	{
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.audioCache = audioCache;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// notifyDataSetChanged rebinds every visible row, because no finer change is known here.
		notifyDataSetChanged();
	}

	/** null stops the rows from showing cache state. */
	public void setAudioCache(AudioCacheApi audioCache)
	{
		this.audioCache = audioCache;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position)
	{
		// Null when no playlist is set; otherwise the index goes to Playlist.getItem as is.
		return (playlist != null ? playlist.getItem(position) : null);
	}

	@Override
	public int getItemCount()
	{
		return (playlist != null ? playlist.size() : 0);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View view = LayoutInflater.from(context).inflate(R.layout.audio_playlist_row, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		AudioItem item = getItem(position);
		holder.titleText.setText(item != null ? item.title : "");

		// Both strings start empty, so a recycled row that last showed another track never keeps
		// its old label or time.
		CharSequence status = "";
		String progress = "";
		if (item != null && audioCache != null)
		{
			CacheItem.Status cacheStatus = audioCache.getStatus(item.uri);
			if (cacheStatus != null)
			{
				status = cacheStatus.getLabel(context);
			}
			int savedPosition = audioCache.getProgress(item.uri);
			// Zero means no saved position, so nothing is shown; 95000 ms, for example, is shown
			// as 1:35.
			if (savedPosition > 0)
			{
				progress = TimeFormatter.formatTime(savedPosition);
			}
		}
		holder.statusText.setText(status);
		// GONE rather than INVISIBLE, so an empty field takes no space in the row.
		holder.statusText.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
		holder.progressText.setText(progress);
		holder.progressText.setVisibility(progress.length() > 0 ? View.VISIBLE : View.GONE);
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView titleText;
		final TextView statusText;
		final TextView progressText;

		ViewHolder(View view)
		{
			super(view);
			titleText = (TextView) view.findViewById(R.id.row_title);
			statusText = (TextView) view.findViewById(R.id.row_status);
			progressText = (TextView) view.findViewById(R.id.row_progress);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v)
		{
			// getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row is being
			// removed or has a pending layout, and that value reaches the listener unchanged.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
