package treeview;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a tree from nodes given in pre-order (depth first, parents before their children), each
 * with its level: a node at level L becomes the last child of the latest node at level L-1, a
 * node at level 0 a top-level node.
 */
public class TreeBuilder<T> {
	private final TreeStateManager<T> manager;
	// The latest node added at each level of the current branch: branch.get(L) is at level L.
	private final List<T> branch = new ArrayList<T>();

	public TreeBuilder(TreeStateManager<T> manager) {
		this.manager = manager;
	}

	/**
	 * @throws TreeConfigurationException if level is negative or more than one deeper than the
	 *             node added before
	 */
	public synchronized void sequentiallyAddNextNode(T id, int level) {
		// level may equal branch.size(), one below the previous node; deeper has no parent. After
		// levels 0 and 1 the next may be 0, 1 or 2.
		if (level < 0 || level > branch.size()) {
			throw new TreeConfigurationException("Node " + id + " has level "
					+ level + " but the node before it has level "
					+ (branch.size() - 1));
		}
		T parent = level == 0 ? null : branch.get(level - 1);
		// If addChild throws, branch is still unchanged.
		manager.addChild(parent, id);
		// Drops the deeper part of the branch, so no later node attaches inside a finished
		// subtree.
		while (branch.size() > level) {
			branch.remove(branch.size() - 1);
		}
		branch.add(id);
	}
}
