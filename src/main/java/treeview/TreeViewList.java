package treeview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView for an AbstractTreeViewAdapter: a click on a row goes to the adapter's
 * handleItemClick with the row's node (its tag).
 */
public class TreeViewList extends ListView {
	private AbstractTreeViewAdapter<?> treeAdapter;

	public TreeViewList(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (treeAdapter != null) {
					// The row's tag, not its position, names the node, so the click reaches the
					// node the row showed.
					treeAdapter.handleItemClick(view, view.getTag());
				}
			}
		});
	}

	/**
	 * The adapter must be an AbstractTreeViewAdapter.
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		// Any other ListAdapter throws ClassCastException before the list takes it; null passes
		// and clicks are then ignored.
		treeAdapter = (AbstractTreeViewAdapter<?>) adapter;
		super.setAdapter(adapter);
	}
}
