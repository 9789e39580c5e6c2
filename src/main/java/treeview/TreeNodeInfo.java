package treeview;

/**
 * What the list needs to know about one node when it is drawn: the node itself, its depth
 * (0 = top level) and whether it has children and is expanded. A snapshot, taken when the
 * manager is asked; later changes to the tree do not show in it.
 */
public class TreeNodeInfo<T> {
	private final T id;
	private final int level;
	private final boolean withChildren;
	/**
	 * Worked out from the ancestors when the snapshot is taken.
	 */
	private final boolean visible;
	private final boolean expanded;

	public TreeNodeInfo(T id, int level, boolean withChildren,
			boolean visible, boolean expanded) {
		this.id = id;
		this.level = level;
		this.withChildren = withChildren;
		this.visible = visible;
		this.expanded = expanded;
	}

	public T getId() {
		return id;
	}

	public int getLevel() {
		return level;
	}

	/**
	 * True only if the node had at least one child when the snapshot was taken.
	 */
	public boolean isWithChildren() {
		return withChildren;
	}

	/**
	 * True when every ancestor is expanded, i.e. the node has a row in the list.
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Also set on nodes without children; the adapter checks isWithChildren first.
	 */
	public boolean isExpanded() {
		return expanded;
	}

	@Override
	public String toString() {
		return "TreeNodeInfo[id=" + id + ", level=" + level
				+ ", withChildren=" + withChildren + ", visible=" + visible
				+ ", expanded=" + expanded + "]";
	}
}
