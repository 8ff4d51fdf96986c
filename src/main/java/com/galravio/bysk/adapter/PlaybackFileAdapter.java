/*
 * Shows one row per BackFile.ListFile with its channel, start and end time and size in megabytes,
 * and highlights one selected row. getView recycles row views through a ViewHolder stored as the
 * view's tag, so findViewById runs only when a row is first inflated. setSelect stores the chosen
 * position and calls notifyDataSetChanged, so every visible row repaints its background against
 * that position.
 */
package com.galravio.bysk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galravio.bysk.R;
import com.galravio.bysk.bean.BackFile;
import com.galravio.bysk.utils.DateUtil;

import java.util.List;

public class PlaybackFileAdapter extends BaseAdapter {
	private Context context;
	private List<BackFile.ListFile> list;

	/**
	 * -1 matches no row, so nothing is highlighted until setSelect is called.
	 */
	private int mSelectItem = -1;


	public PlaybackFileAdapter(Context context, List<BackFile.ListFile> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
			return list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BackFile.ListFile remoteFile = list.get(position);
		final ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_backfile, null);
			holder = new ViewHolder();
			holder.mTvStartTime = convertView.findViewById(R.id.adapter_playback_file_list_start_time_tv);
			holder.mTvStopTime = convertView.findViewById(R.id.adapter_playback_file_list_end_time_tv);
			holder.mTvChannel = convertView.findViewById(R.id.adapter_playback_file_list_channel_tv);
			holder.mTvSize = convertView.findViewById(R.id.adapter_playback_file_list_size_tv);
			holder.mLayoutBack = convertView.findViewById(R.id.layout_back);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.mTvChannel.setText(context.getString(R.string.channel) + remoteFile.channel);
		// begintime and endtime are divided by 1000 before secondToDate, so they are read as
		// milliseconds and converted to seconds.
		holder.mTvStartTime.setText(DateUtil.secondToDate(remoteFile.begintime/1000) + "                   ");
		holder.mTvStopTime.setText(DateUtil.secondToDate(remoteFile.endtime/1000) + "                        ");
		// The first division runs in the field's own type, then the float divisor gives the
		// fraction, e.g. 5242880 becomes 5120 and then 5.0, shown as "5.00M".
		float fileSize = remoteFile.filesize / 1024 / 1024f;
		holder.mTvSize.setText(String.format("%.2f", fileSize) + "M" + "                            ");
		// Both branches set a background, so a recycled view never keeps the highlight of the row
		// it showed before.
		if (position == mSelectItem){
			holder.mLayoutBack.setBackgroundResource(R.drawable.dark_gray_background);
		}else {
			holder.mLayoutBack.setBackgroundResource(R.drawable.gray_background);

		}
		return convertView;
	}
	public void setSelect(int position) {
		this.mSelectItem = position;
		notifyDataSetChanged();
	}

	static class ViewHolder {
		TextView mTvStartTime;
		TextView mTvStopTime;
		TextView mTvChannel;
		TextView mTvSize;
		LinearLayout mLayoutBack;
	}
}
