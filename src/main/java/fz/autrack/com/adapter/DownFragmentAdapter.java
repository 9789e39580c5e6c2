/*
 * Feeds an expandable download list in which each group row and each child row holds a Course
 * under the key "course". Every row is drawn from the torrent state that Whatyurls.myController
 * reports for that course's torname. A row with no state yet shows pending text and asks the
 * controller to start downloading, so drawing a row can also start a download. Group rows whose
 * filename contains "_wats" are multi-chapter courses, and once their own torrent is complete they
 * show totals summed over their children in childList. The isPad flag picks between tablet and
 * phone layouts, and only the tablet group layout has a progress bar.
 */
package fz.autrack.com.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalnorio.TorStat;
import com.jalnorio.whatykt.CrashApplication;
import com.jalnorio.whatykt.R;

import fz.autrack.com.item.Course;
import fz.autrack.com.item.Whatyurls;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class DownFragmentAdapter extends BaseExpandableListAdapter {
	private LayoutInflater mInflater;
	/**
	 * One map per group row, with the row's Course stored under "course".
	 */
	private ArrayList<LinkedHashMap<String, Object>> mList;
	/**
	 * Child rows for each group, indexed by the same group position as mList, so both lists must
	 * keep the same length and order.
	 */
	private ArrayList<ArrayList<LinkedHashMap<String, Object>>> childList;
	/**
	 * Set only in the constructor, so a recycled row always has the layout that matches this flag.
	 */
	private boolean isPad;

	/**
	 * Keeps references to the caller's lists rather than copies, so the caller's later changes
	 * appear on the next redraw.
	 */
	public DownFragmentAdapter(Context context,
			ArrayList<LinkedHashMap<String, Object>> data,
			ArrayList<ArrayList<LinkedHashMap<String, Object>>> child,
			boolean ispad) {
		mInflater = LayoutInflater.from(context);
		mList = data;
		childList = child;
		isPad = ispad;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childList.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are only positions within the group, which is why hasStableIds reports false.
		return childPosition;
	}

	/**
	 * Every caller treats a null result as "not resolved yet" and responds by starting the
	 * download.
	 */
	private TorStat getTorrentState(String path) {
		return Whatyurls.myController.getTorrentState(path);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// Inflates a new row only when the list has none to recycle.
		if (convertView == null) {
			if (isPad)
				convertView = mInflater.inflate(
						R.layout.down_fragment_child, null);
			else
				convertView = mInflater.inflate(
						R.layout.down_fragment_child_phone, null);
		}
		ImageView control = (ImageView) convertView.findViewById(R.id.status);
		TextView courseName = (TextView) convertView.findViewById(R.id.title);
		TextView current = (TextView) convertView.findViewById(R.id.current);
		TextView total = (TextView) convertView.findViewById(R.id.total);
		TextView percent = (TextView) convertView.findViewById(R.id.percent);
		TextView state = (TextView) convertView.findViewById(R.id.state);
		Course currentCourse = (Course) childList.get(groupPosition)
				.get(childPosition).get("course");
		TorStat torStat = getTorrentState(currentCourse.torname);
		// With no state, the row shows pending text, marks the item as existing and asks the
		// controller to start it, passing the parent group's filename. This repeats on each redraw
		// for as long as the state stays null.
		if (torStat == null) {
			control.setImageResource(R.drawable.status_waite_38_38);
			state.setText("正在解析");
			current.setText("0MB");
			total.setText("0MB");
			percent.setText("0%");
			currentCourse.isCourseItemExists = "TRUE";
			Course fatherCourse = (Course) mList.get(groupPosition).get(
					"course");
			Whatyurls.myController.startDownloading(currentCourse,
					fatherCourse.filename, true);
		} else {
			// Converts bytes to decimal megabytes: sizeWhenDone 2,500,000,000 gives 2500, which is
			// not below 1000 and so shows as "2.5GB" in the one-decimal format.
			float size = torStat.sizeWhenDone / 1000000;
			DecimalFormat df_one = new DecimalFormat("######0.0");
			String totalSize;
			if (size < 1000f) {
				totalSize = df_one.format(size) + "MB";
			} else {
				totalSize = df_one.format(size / 1000f) + "GB";
			}
			// The downloaded amount comes from the fraction, e.g. 2500 MB × 0.3 = 750, which shows
			// as "750.0MB".
			float done = size * torStat.percentDone;
			String alreadydone;
			if (done < 1000f) {
				alreadydone = df_one.format(done) + "MB";
			} else {
				alreadydone = df_one.format(done / 1000f) + "GB";
			}
			// A fraction of 1 or more counts as finished, whatever the activity value.
			if (torStat.percentDone >= 1) {
				control.setImageResource(R.drawable.status_finished_38_38);
				state.setText("下载完成");
				current.setText(totalSize);
				total.setText(totalSize);
				percent.setText("100%");
			} else {
				// activity 4: downloading, 3: queued
				if (torStat.activity == TorStat.TR_STATUS_DOWNLOAD) {
					// When allow3G is false, the torrent is stopped on every redraw. This pass
					// still draws the downloading state, because torStat was read before the stop.
					if (!CrashApplication.allow3G)
						Whatyurls.myController.stopTorrent(currentCourse.torname);
					control.setImageResource(R.drawable.status_download_38_38);
					state.setText("正在下载");
					current.setText(alreadydone);
					total.setText(totalSize);
					percent.setText(df_one.format(torStat.percentDone * 100)
							+ "%");
				} else if (torStat.activity==TorStat.TR_STATUS_DOWNLOAD_WAIT){
					// Queued torrents are stopped under the same allow3G rule and show zero sizes
					// instead of partial progress.
					if (!CrashApplication.allow3G)
						Whatyurls.myController.stopTorrent(currentCourse.torname);
					control.setImageResource(R.drawable.status_waite_38_38);
					state.setText("正在排队");
					current.setText("0MB");
					total.setText("0MB");
					percent.setText("0%");
				}else {
					control.setImageResource(R.drawable.download_downloadstopped);
					control.setImageResource(R.drawable.status_pause_38_38);
					state.setText("已暂停");
					current.setText(alreadydone);
					total.setText(totalSize);
					percent.setText(df_one.format(torStat.percentDone * 100)
							+ "%");
				}
			}
		}
		// Set after every branch, so a recycled row never keeps the previous course name.
		courseName.setText(currentCourse.coursename);
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return childList.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			if (isPad)
				convertView = mInflater.inflate(
						R.layout.down_fragment_group, null);
			else
				convertView = mInflater.inflate(
						R.layout.down_fragment_group_phone, null);
		}
		ImageView control = (ImageView) convertView.findViewById(R.id.status);
		TextView courseName = (TextView) convertView.findViewById(R.id.title);
		TextView current = (TextView) convertView.findViewById(R.id.current);
		TextView total = (TextView) convertView.findViewById(R.id.total);
		// Only the tablet layout is searched for a progress bar, so bar stays null on phones and
		// every bar update below is guarded by isPad.
		ProgressBar bar = null;
		if (isPad)
			bar = (ProgressBar) convertView.findViewById(R.id.progressBar1);
		TextView percent = (TextView) convertView.findViewById(R.id.percent);
		TextView speedV = (TextView) convertView.findViewById(R.id.speed);
		ImageView arrow = (ImageView) convertView.findViewById(R.id.image);
		Course currentCourse = (Course) mList.get(groupPosition).get("course");
		TorStat torStat = getTorrentState(currentCourse.torname);
		DecimalFormat df_one = new DecimalFormat("######0.0");
		// A filename containing "_wats" marks a multi-chapter course with its chapters listed as
		// children; any other course is a single download.
		if (currentCourse.filename.contains("_wats")) {
			// The parent torrent is not resolved yet, so the row shows pending text, hides the
			// expand arrow and starts the parent with an empty second argument.
			if (torStat == null) {
				control.setImageResource(R.drawable.status_waite_38_38);
				courseName.setText(currentCourse.coursename
						+ "\n(多章节课程)");
				current.setText("0MB");
				total.setText("正在解析");
				percent.setText("0%");
				speedV.setText("0.0KBps");
				if (isPad)
					bar.setProgress(0);
				arrow.setVisibility(View.INVISIBLE);
				Whatyurls.myController.startDownloading(currentCourse, "", true);
			} else {
				// Once the parent torrent is complete, the arrow appears and the row reports the
				// combined progress of its child chapters.
				if (torStat.percentDone >= 1) {
					arrow.setVisibility(View.VISIBLE);
					if (isExpanded)
						arrow.setImageResource(R.drawable.arr_down_25_15);
					else
						arrow.setImageResource(R.drawable.arr_up_15_25);
					courseName.setText(currentCourse.coursename
							+ "\n(多章节课程，展开下载子章节)");
					float size = 0;
					float dsize = 0, speed = 0;
					ArrayList<LinkedHashMap<String, Object>> children = childList
							.get(groupPosition);
					int len = children.size();
					int count = 0;
					// Sums total bytes, downloaded bytes and speed over the children that have
					// state. A child without state resets the labels to pending, and the loop
					// carries on so later children are still counted.
					for (int i = 0; i < len; i++) {
						Course c = (Course) children.get(i).get("course");
						TorStat t = getTorrentState(c.torname);
						if (t == null) {
							control.setImageResource(R.drawable.status_waite_38_38);
							current.setText("0MB");
							total.setText("正在解析");
							percent.setText("0%");
							if (isPad)
								bar.setProgress(0);
						} else {
							count++;
							size += t.sizeWhenDone;
							dsize += t.percentDone * t.sizeWhenDone;
							speed += t.speed;
						}
					}
					// Totals are shown only when every child has state. With no children, count
					// and len are both 0 and size and dsize are both 0, so the row shows as
					// finished with "0.0MB".
					if (count == len) {
						size = size / 1000000;
						dsize = dsize / 1000000;
						// The row is finished once the summed downloaded bytes reach the summed
						// total.
						if (dsize >= size) {
							String tolName;
							if (size > 1000)
								tolName = df_one.format(size / 1000) + "GB";
							else
								tolName = df_one.format(size) + "MB";
							control.setImageResource(R.drawable.status_finished_38_38);
							courseName.setText(currentCourse.coursename
									+ " （多章节课程）");
							current.setText(tolName);
							total.setText(tolName);
							percent.setText("100%");
							speedV.setText("0.0KBps");
							if (isPad)
								bar.setProgress(100);
						} else {
							// Speed is shown in KBps up to 1000 and in MBps above that, e.g. 1500
							// gives "1.5MBps".
							String speedName;
							if (speed > 1000)
								speedName = df_one.format(speed / 1000.0)
										+ "MBps";
							else
								speedName = df_one.format(speed) + "KBps";
							String curName;
							if (dsize > 1000)
								curName = df_one.format(dsize / 1000) + "GB";
							else
								curName = df_one.format(dsize) + "MB";
							String tolName;
							if (size > 1000)
								tolName = df_one.format(size / 1000) + "GB";
							else
								tolName = df_one.format(size) + "MB";
							control.setImageResource(R.drawable.status_download_38_38);
							current.setText(curName);
							total.setText(tolName);
							// Example: dsize 300 of size 1200 gives "25.0%", "300.0MB" of "1.2GB"
							// and a bar value of 25.
							percent.setText(df_one.format((dsize / size) * 100)
									+ "%");
							speedV.setText(speedName);
							if (isPad)
								bar.setProgress((int) ((dsize / size) * 100));
						}
					} else {
						// While some children are unresolved, only the speed label is refreshed,
						// and only when the speed is above zero.
						if (speed > 0) {
							speedV.setText(speed > 1000 ? df_one
									.format(speed / 1000.0) + "MBps" : df_one
									.format(speed) + "KBps");
						}
					}
				} else {
					arrow.setVisibility(View.INVISIBLE);
					courseName.setText(currentCourse.coursename + " （多章节课程）");
					// The Course's downloading flag chooses the branch before it is updated from
					// the current activity, so a change of activity shows on the next redraw
					// rather than this one.
					if (currentCourse.downloading) {
						if (torStat.activity != TorStat.TR_STATUS_DOWNLOAD)
							currentCourse.downloading = false;
						// Sizes in this branch and the paused one are always shown in MB, without
						// the GB switch used elsewhere.
						float size = torStat.sizeWhenDone / 1000000;
						String speed = torStat.speed > 1000 ? df_one
								.format(torStat.speed / 1000.0) + "MBps" : df_one
								.format(torStat.speed) + "KBps";
						control.setImageResource(R.drawable.status_download_38_38);
						current.setText(df_one.format(torStat.percentDone
								* size)
								+ "MB");
						total.setText(df_one.format(size) + "MB");
						percent.setText(df_one.format(torStat.percentDone * 100)
								+ "%");
						speedV.setText(speed);
						if (isPad)
							bar.setProgress((int) (torStat.percentDone * 100));
					} else {
						if (torStat.activity == TorStat.TR_STATUS_DOWNLOAD)
							currentCourse.downloading = true;
						float size = torStat.sizeWhenDone / 1000000;
						control.setImageResource(R.drawable.status_pause_38_38);
						current.setText(df_one.format(torStat.percentDone
								* size)
								+ "MB");
						total.setText(df_one.format(size) + "MB");
						percent.setText(df_one.format(torStat.percentDone * 100)
								+ "%");
						speedV.setText("0.0KBps");
						if (isPad)
							bar.setProgress((int) (torStat.percentDone * 100));
					}
				}
			}
		} else {
			arrow.setVisibility(View.INVISIBLE);
			courseName.setText(currentCourse.coursename);
			// Local courses need no torrent state; only a non-local course without state is
			// started here.
			if ((torStat == null)&&!currentCourse.local) {
				control.setImageResource(R.drawable.status_waite_38_38);
				current.setText("0MB");
				total.setText("正在解析");
				percent.setText("0%");
				speedV.setText("0.0KBps");
				if (isPad)
					bar.setProgress(0);
				Whatyurls.myController.startDownloading(currentCourse, "", true);
			} else {
				// Local courses always show as finished, using their stored sizeWhenDone string:
				// "2500000000" parses to 2500 and shows "2.5GB". A non-numeric string makes
				// Float.parseFloat throw.
				if (currentCourse.local||(torStat.percentDone >= 1)) {
					float size;
					if (currentCourse.local)
						size = Float.parseFloat(currentCourse.sizeWhenDone)/1000000;
					else
						size = torStat.sizeWhenDone / 1000000;
					String tolName;
					if (size > 1000)
						tolName = df_one.format(size / 1000) + "GB";
					else
						tolName = df_one.format(size) + "MB";
					current.setText(tolName);
					total.setText(tolName);
					percent.setText("100%");
					speedV.setText("0.0KBps");
					if (isPad)
						bar.setProgress(100);
					control.setImageResource(R.drawable.status_finished_38_38);
				} else {
					float size = torStat.sizeWhenDone / 1000000;
					// Applies the same allow3G stop rule as child rows, while still drawing the
					// downloading state from the earlier TorStat.
					if (torStat.activity == TorStat.TR_STATUS_DOWNLOAD) {
						if (!CrashApplication.allow3G)
							Whatyurls.myController
									.stopTorrent(currentCourse.torname);
						float f = torStat.percentDone * size;
						String curName;
						if (f > 1000)
							curName = df_one.format(f / 1000) + "GB";
						else
							curName = df_one.format(f) + "MB";
						String tolName;
						if (size > 1000)
							tolName = df_one.format(size / 1000) + "GB";
						else
							tolName = df_one.format(size) + "MB";
						String percentName = df_one.format(torStat.percentDone * 100)
								+ "%";
						String speedName = torStat.speed > 1000 ? df_one
								.format(torStat.speed / 1000.0) + "MBps" : df_one
								.format(torStat.speed) + "KBps";
						current.setText(curName);
						total.setText(tolName);
						percent.setText(percentName);
						speedV.setText(speedName);
						if (isPad)
							bar.setProgress((int) (torStat.percentDone * 100));
						control.setImageResource(R.drawable.status_download_38_38);
					} else if (torStat.activity==TorStat.TR_STATUS_DOWNLOAD_WAIT){
						// A queued single course is stopped under the same rule and shows the
						// queued text with zero progress.
						if (!CrashApplication.allow3G)
							Whatyurls.myController
									.stopTorrent(currentCourse.torname);
						control.setImageResource(R.drawable.status_waite_38_38);
						current.setText("0MB");
						total.setText("正在排队");
						percent.setText("0%");
						speedV.setText("0.0KBps");
						if (isPad)
							bar.setProgress(0);
					} else{
						float f = torStat.percentDone * size;
						String curName;
						if (f > 1000)
							curName = df_one.format(f / 1000) + "GB";
						else
							curName = df_one.format(f) + "MB";
						String tolName;
						if (size > 1000)
							tolName = df_one.format(size / 1000) + "GB";
						else
							tolName = df_one.format(size) + "MB";
						String percentName = df_one.format(torStat.percentDone * 100)
								+ "%";
						control.setImageResource(R.drawable.status_pause_38_38);
						current.setText(curName);
						total.setText(tolName);
						percent.setText(percentName);
						speedV.setText("0.0KBps");
						if (isPad)
							bar.setProgress((int) (torStat.percentDone * 100));
					}
				}
			}
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are positions, so they do not identify rows across changes to the lists.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
