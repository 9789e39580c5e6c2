package treeview;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalnorio.whatykt.R;

import java.util.List;

/**
 * Adapter that shows the visible nodes of a TreeStateManager as rows of a TreeViewList. Each row
 * is the tree_list_item_wrapper layout: an expand/collapse indicator indented by the node's
 * level, and in its frame the view the subclass makes for the node. The row's tag is the node.
 * 
 * The rows are a copy of the manager's visible nodes, taken when the adapter is made and again
 * each time the manager notifies (refresh, expand, collapse), so nodes added by a worker thread
 * show after the next refresh().
 */
public abstract class AbstractTreeViewAdapter<T> extends BaseAdapter {
	private final Activity activity;
	private final TreeStateManager<T> treeStateManager;
	private final int indentWidth;
	private List<TreeNodeInfo<T>> rows;

	/**
	 * @param numberOfLevels
	 *            the depth of the tree; the rows all use one layout, so it is not needed here
	 */
	public AbstractTreeViewAdapter(Activity activity,
			TreeStateManager<T> treeStateManager, int numberOfLevels) {
		this.activity = activity;
		this.treeStateManager = treeStateManager;
		// 20 dp per level: at density 1.5 that is 30 px, so a level 2 node is indented 60 px.
		this.indentWidth = (int) (20 * activity.getResources()
				.getDisplayMetrics().density);
		rows = treeStateManager.getVisibleNodes();
		treeStateManager.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				// The list is replaced before notifyDataSetChanged, so the redraw reads the new
				// rows.
				rows = AbstractTreeViewAdapter.this.treeStateManager
						.getVisibleNodes();
				notifyDataSetChanged();
			}
		});
	}

	public TreeStateManager<T> getManager() {
		return treeStateManager;
	}

	public Activity getActivity() {
		return activity;
	}

	/**
	 * The node shown in the row at position.
	 */
	public T getTreeId(int position) {
		return rows.get(position).getId();
	}

	public TreeNodeInfo<T> getTreeNodeInfo(int position) {
		return rows.get(position);
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return getTreeId(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions shift on every expand or collapse, so this id names a row, not a node.
		return position;
	}

	/**
	 * Makes the view for a node shown for the first time.
	 */
	public abstract View getNewChildView(TreeNodeInfo<T> treeNodeInfo);

	/**
	 * Fills a view made by getNewChildView with another node and returns it.
	 */
	public abstract View updateView(View view, TreeNodeInfo<T> treeNodeInfo);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TreeNodeInfo<T> nodeInfo = getTreeNodeInfo(position);
		LinearLayout layout;
		FrameLayout frame;
		// A new row gets a fresh child view. A recycled row hands its frame's first child to
		// updateView, whose return value is ignored, so updateView must fill that view in place.
		if (convertView == null) {
			layout = (LinearLayout) activity.getLayoutInflater().inflate(
					R.layout.tree_list_item_wrapper, parent, false);
			frame = (FrameLayout) layout
					.findViewById(R.id.treeview_list_item_frame);
			frame.addView(getNewChildView(nodeInfo));
		} else {
			layout = (LinearLayout) convertView;
			frame = (FrameLayout) layout
					.findViewById(R.id.treeview_list_item_frame);
			updateView(frame.getChildAt(0), nodeInfo);
		}
		View imageLayout = layout
				.findViewById(R.id.treeview_list_item_image_layout);
		// Level times indentWidth: level 0 starts at the edge, level 3 at three widths.
		imageLayout.setPadding(indentWidth * nodeInfo.getLevel(), 0, 0, 0);
		ImageView image = (ImageView) layout
				.findViewById(R.id.treeview_list_item_image);
		// Keeps a leaf's empty indicator as wide as the others, so rows line up.
		image.setMinimumWidth(indentWidth);
		if (nodeInfo.isWithChildren()) {
			image.setImageResource(nodeInfo.isExpanded() ? R.drawable.list_open
					: R.drawable.list_close);
		} else {
			// Cleared so a recycled row that showed a parent shows no arrow on a leaf.
			image.setImageDrawable(null);
		}
		// TreeViewList reads the node back from this tag on a click.
		layout.setTag(nodeInfo.getId());
		return layout;
	}

	/**
	 * Called by TreeViewList when a row is clicked, with the row's node: a node with children is
	 * expanded or collapsed.
	 */
	@SuppressWarnings("unchecked")
	public void handleItemClick(View view, Object id) {
		// Unchecked: id must be a T, as the row tags are.
		T treeId = (T) id;
		// Throws NodeNotInTreeException if the node is gone from the tree since the row was drawn.
		TreeNodeInfo<T> info = treeStateManager.getNodeInfo(treeId);
		// A click on a leaf does nothing.
		if (info.isWithChildren()) {
			if (info.isExpanded()) {
				treeStateManager.collapse(treeId);
			} else {
				treeStateManager.expand(treeId);
			}
		}
	}
}
