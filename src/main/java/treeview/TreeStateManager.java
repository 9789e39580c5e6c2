package treeview;

import android.database.DataSetObserver;

import java.util.List;

/**
 * Holds a tree of nodes of type T and which nodes are expanded. A null id stands for the
 * invisible root, so getChildren(null) gives the top-level nodes.
 */
public interface TreeStateManager<T> {

	/**
	 * @throws NodeNotInTreeException if the node is not in the tree
	 */
	TreeNodeInfo<T> getNodeInfo(T id);

	/**
	 * The children of the node in order (a copy), or the top-level nodes for null.
	 */
	List<T> getChildren(T id);

	/**
	 * The parent of the node, null for a top-level node.
	 */
	T getParent(T id);

	/**
	 * The sibling after the node, null if it is the last one.
	 */
	T getNextSibling(T id);

	/**
	 * The sibling before the node, null if it is the first one.
	 */
	T getPreviousSibling(T id);

	/**
	 * Adds newChild as the last child of parent (null = top level). It starts expanded. Does not
	 * notify the observers; call refresh() when done.
	 */
	void addChild(T parent, T newChild);

	/**
	 * Shows the children of the node and notifies the observers.
	 */
	void expand(T id);

	/**
	 * Hides everything below the node and notifies the observers.
	 */
	void collapse(T id);

	/**
	 * The nodes that have a row in the list, in display order (a copy).
	 */
	List<TreeNodeInfo<T>> getVisibleNodes();

	/**
	 * Removes every node. Does not notify the observers; call refresh() when done.
	 */
	void clear();

	/**
	 * Tells the observers (the adapters) that the tree changed, so they redraw. Call it on the UI
	 * thread.
	 */
	void refresh();

	/**
	 * Each registered observer's onChanged runs on every refresh(), expand() and collapse(), on
	 * the calling thread.
	 */
	void registerDataSetObserver(DataSetObserver observer);
}
