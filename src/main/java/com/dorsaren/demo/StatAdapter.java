/*
 * Shows per-peer transfer totals in a RecyclerView, grouped by the label of each TransferRequest.
 * updateStat folds a request into the PeerStat for that label, creating one if needed, and
 * notifies the list. removeStat drops a peer. Rows are read from the ArrayMap by index, so a row's
 * position is its entry's index in the map. An empty map is shown as a single placeholder row.
 */
package com.dorsaren.demo;

import android.support.v4.util.ArrayMap;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorsaren.demo.transfer.TransferKind;
import com.dorsaren.demo.transfer.TransferRequest;

public class StatAdapter extends RecyclerView.Adapter {

	/**
	 * A float, so dividing byte totals by it gives fractional megabytes; for example 1572864 bytes
	 * gives 1.5.
	 */
	private static final float BYTES_IN_MB = 1024 * 1024;

	private static class StatViewHolder extends RecyclerView.ViewHolder {

		AppCompatTextView peerIdText;
		AppCompatTextView uploadSizeText;
		AppCompatTextView downloadSizeText;
		AppCompatTextView downloadSpeedText;

		StatViewHolder(View itemView) {
			super(itemView);
			peerIdText = itemView.findViewById(R.id.peer_id_text);
			downloadSizeText = itemView.findViewById(R.id.peer_download_size_text);
			downloadSpeedText = itemView.findViewById(R.id.peer_download_speed_text);
			uploadSizeText = itemView.findViewById(R.id.peer_upload_size_text);
		}
	}

	private static class EmptyViewHolder extends RecyclerView.ViewHolder {
		EmptyViewHolder(View itemView) {
			super(itemView);
		}
	}

	/**
	 * Running totals for one peer. The sums only grow, and the speed is worked out from the
	 * download totals alone.
	 */
	private static class PeerStat {
		private long downloadTime = 0;
		private long uploadTime = 0;
		private float downloadBytes = 0;
		private float uploadBytes = 0;
		private String peerId;

		public PeerStat(String peerId) {
			this.peerId = peerId;
		}

		public String getPeerId() {
			return peerId;
		}

		/**
		 * The caller passes the byte count first and the elapsed time second; see addTransfer.
		 */
		public void addDownload(long bytesCount, long time) {
			downloadBytes += bytesCount;
			downloadTime += time;
		}

		public float getDownloadSpeed() {
			float speed = 0;
			// Both totals must be positive, which also avoids dividing by zero. The result is
			// bytes per time unit, times 8 for bits, divided by 1000; for example 500000 bytes
			// over 1000 units gives 500 * 8 / 1000 = 4.0.
			if (downloadBytes > 0 && downloadTime > 0) {
				speed = downloadBytes / (downloadTime) * 8;
				speed = speed / 1000.0F;
			}
			return speed;
		}

		public void addUpload(long bytesCount, long time) {
			uploadTime += time;
			uploadBytes += bytesCount;
		}

		public float getDownloadSize() {
			return downloadBytes / BYTES_IN_MB;
		}

		public float getUploadSize() {
			return uploadBytes / BYTES_IN_MB;
		}
	}

	private ArrayMap<String, PeerStat> statsMap;

	public StatAdapter(ArrayMap<String, PeerStat> statsMap) {
		this.statsMap = statsMap;
	}


	@Override
	public int getItemCount() {
		// With no peers, one placeholder row is still counted, so the list is never blank.
		return statsMap.size() > 0 ? statsMap.size() : 1;
	}

	@Override
	public int getItemViewType(int position) {
		// The type depends only on whether the map is empty, not on position: 0 selects the
		// placeholder layout and 1 selects the per-peer layout.
		return statsMap.isEmpty() ? 0 : 1;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == 0) {
			View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_empty_stat_view_layout, parent, false);
			return new EmptyViewHolder(view);
		}

		View view = LayoutInflater.from(parent.getContext())
			.inflate(R.layout.item_stat_layout, parent, false);
		return new StatViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The placeholder holder has nothing to bind.
		if (holder instanceof StatViewHolder) {
			StatViewHolder statViewHolder = (StatViewHolder) holder;
			// The position is used directly as the map index. This holds only while every map
			// change is followed by the matching notify call.
			PeerStat stat = statsMap.valueAt(position);
			if (stat != null) {
				statViewHolder.peerIdText.setText(stat.peerId);

				// Each value shows the formatted number when it is positive and a fixed empty
				// string otherwise.
				if (stat.getDownloadSize() > 0) {
					statViewHolder.downloadSizeText.setText(String.format(
						holder.itemView.getContext().getString(R.string.non_empty_size_string), stat.getDownloadSize()));
				} else {
					statViewHolder.downloadSizeText.setText(holder.itemView.getContext().getString(R.string.empty_size_string));
				}

				if (stat.getUploadSize() > 0) {
					statViewHolder.uploadSizeText.setText(String.format(
						holder.itemView.getContext().getString(R.string.non_empty_size_string), stat.getUploadSize())
					);
				} else {
					statViewHolder.uploadSizeText.setText(holder.itemView.getContext().getString(R.string.empty_size_string));
				}

				if (stat.getDownloadSpeed() > 0) {
					statViewHolder.downloadSpeedText.setText(String.format(
						holder.itemView.getContext().getString(R.string.non_empty_speed_string), stat.getDownloadSpeed())
					);
				} else {
					statViewHolder.downloadSpeedText.setText(holder.itemView.getContext().getString(R.string.empty_speed_string));
				}

			}
		}
	}


	public void updateStat(TransferRequest request) {

		// Requests are grouped by label, and the label becomes the peer id of a new PeerStat.
		PeerStat stat = statsMap.get(request.getLabel());

		if (stat != null) {
			addTransfer(stat, request);
			notifyItemChanged(statsMap.indexOfKey(stat.getPeerId()));

		} else {
			stat = new PeerStat(request.getLabel());
			addTransfer(stat, request);
			statsMap.put(stat.getPeerId(), stat);
			// The index is read after put because ArrayMap keeps its keys ordered by hash. A new
			// entry can therefore land at any position, not only at the end.
			notifyItemInserted(statsMap.indexOfKey(stat.getPeerId()));
		}

		// A full refresh follows either branch, so every visible row is rebound.
		notifyDataSetChanged();
	}

	public void removeStat(String peerId) {
		if (statsMap.containsKey(peerId)) {
			// The index must be taken before remove, because the key is gone afterwards.
			int position = statsMap.indexOfKey(peerId);
			statsMap.remove(peerId);
			// The last peer's row turns into the placeholder row, so the item count stays 1.
			if (statsMap.isEmpty()) {
				notifyItemChanged(position);
			} else {
				notifyItemRemoved(position);
			}
		}
	}

	/**
	 * Only PDN transfers are counted; CDN downloads leave the stats unchanged.
	 */
	private void addTransfer(PeerStat stat, TransferRequest request) {
		if (request.getKind() == TransferKind.PDN_UPLOAD) {
			stat.addUpload(request.getBytes(), request.getTime());
		} else if (request.getKind() == TransferKind.PDN_DOWNLOAD) {
			stat.addDownload(request.getBytes(), request.getTime());
		}
	}
}
