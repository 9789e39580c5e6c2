/*
 * Stores the tree as Node objects under a hidden root at level -1, with a HashMap from each id to
 * its node. A node's level, parent and place among its siblings are fixed when it is added.
 * Queries return fresh lists or TreeNodeInfo snapshots built under the lock, and a node's
 * visibility is worked out by walking up its parents. expand, collapse and refresh notify a copy
 * of the observer list after releasing the lock. Observers therefore run without the lock held,
 * and a registration made during notification does not disturb the loop.
 */
package treeview;

import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Tree kept in memory. Nodes are found through a HashMap, so ids are told apart by their
 * equals/hashCode (identity for classes that do not override them).
 * 
 * Nodes may be added from a worker thread while an adapter shows the tree: the methods are
 * synchronized, and only refresh(), expand() and collapse() notify the observers.
 */
public class InMemoryTreeStateManager<T> implements TreeStateManager<T> {

	private static class Node<T> {
		final T id;
		final Node<T> parent;
		final int level;
		final List<Node<T>> children = new ArrayList<Node<T>>();
		/**
		 * New nodes start expanded, so their children show as soon as they are added.
		 */
		boolean expanded = true;

		Node(T id, Node<T> parent, int level) {
			this.id = id;
			this.parent = parent;
			this.level = level;
		}
	}

	/**
	 * Level -1 makes top-level nodes level 0; the root is never put in the map.
	 */
	private final Node<T> root = new Node<T>(null, null, -1);
	private final HashMap<T, Node<T>> nodes = new HashMap<T, Node<T>>();
	private final List<DataSetObserver> observers = new ArrayList<DataSetObserver>();

	/**
	 * null gives the root.
	 */
	private Node<T> getNode(T id) {
		// Callers pass null to mean the parent of top-level nodes.
		if (id == null) {
			return root;
		}
		Node<T> node = nodes.get(id);
		if (node == null) {
			throw new NodeNotInTreeException(String.valueOf(id));
		}
		return node;
	}

	/**
	 * Rejects null, so methods that need a real node never act on the root.
	 */
	private Node<T> getExistingNode(T id) {
		if (id == null) {
			throw new NodeNotInTreeException("null");
		}
		return getNode(id);
	}

	@Override
	public synchronized TreeNodeInfo<T> getNodeInfo(T id) {
		Node<T> node = getExistingNode(id);
		return getInfo(node);
	}

	private TreeNodeInfo<T> getInfo(Node<T> node) {
		boolean visible = true;
		// Walks up to the root, and any collapsed ancestor hides the node; the node's own expanded
		// flag does not affect its visibility.
		for (Node<T> p = node.parent; p != root; p = p.parent) {
			if (!p.expanded) {
				visible = false;
				break;
			}
		}
		return new TreeNodeInfo<T>(node.id, node.level,
				!node.children.isEmpty(), visible, node.expanded);
	}

	@Override
	public synchronized List<T> getChildren(T id) {
		Node<T> node = getNode(id);
		List<T> list = new ArrayList<T>(node.children.size());
		for (Node<T> child : node.children) {
			list.add(child.id);
		}
		return list;
	}

	@Override
	public synchronized T getParent(T id) {
		Node<T> parent = getExistingNode(id).parent;
		return parent == root ? null : parent.id;
	}

	@Override
	public synchronized T getNextSibling(T id) {
		Node<T> node = getExistingNode(id);
		List<Node<T>> siblings = node.parent.children;
		int index = siblings.indexOf(node);
		// Node does not override equals, so indexOf finds this exact node; for the last child the
		// result is null.
		return index + 1 < siblings.size() ? siblings.get(index + 1).id : null;
	}

	@Override
	public synchronized T getPreviousSibling(T id) {
		Node<T> node = getExistingNode(id);
		List<Node<T>> siblings = node.parent.children;
		int index = siblings.indexOf(node);
		return index > 0 ? siblings.get(index - 1).id : null;
	}

	@Override
	public synchronized void addChild(T parent, T newChild) {
		// Refused because the map holds only one node per id.
		if (newChild == null || nodes.containsKey(newChild)) {
			throw new TreeConfigurationException("The node cannot be added twice or be null: "
					+ newChild);
		}
		// An unknown parent throws here, before anything has changed.
		Node<T> parentNode = getNode(parent);
		Node<T> node = new Node<T>(newChild, parentNode, parentNode.level + 1);
		parentNode.children.add(node);
		nodes.put(newChild, node);
	}

	@Override
	public void expand(T id) {
		// The flag is set under the lock, and refresh runs only after the lock is released.
		synchronized (this) {
			getExistingNode(id).expanded = true;
		}
		refresh();
	}

	@Override
	public void collapse(T id) {
		synchronized (this) {
			getExistingNode(id).expanded = false;
		}
		refresh();
	}

	@Override
	public synchronized List<TreeNodeInfo<T>> getVisibleNodes() {
		List<TreeNodeInfo<T>> list = new ArrayList<TreeNodeInfo<T>>();
		addVisible(root, list);
		return list;
	}

	private void addVisible(Node<T> node, List<TreeNodeInfo<T>> list) {
		// Pre-order: each child comes before its descendants, and the subtree of a collapsed child
		// is skipped.
		for (Node<T> child : node.children) {
			list.add(getInfo(child));
			if (child.expanded) {
				addVisible(child, list);
			}
		}
	}

	@Override
	public synchronized void clear() {
		// Only the nodes are dropped; observers are not told.
		root.children.clear();
		nodes.clear();
	}

	@Override
	public void refresh() {
		List<DataSetObserver> copy;
		synchronized (this) {
			// Copied under the lock so a registration from another thread cannot change the list
			// while it is being walked.
			copy = new ArrayList<DataSetObserver>(observers);
		}
		for (DataSetObserver observer : copy) {
			observer.onChanged();
		}
	}

	@Override
	public synchronized void registerDataSetObserver(DataSetObserver observer) {
		observers.add(observer);
	}
}
