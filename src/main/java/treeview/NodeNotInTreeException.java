package treeview;

/**
 * This exception is thrown when a user accesses a node which does not exist
 * (part of the tree structure).
 */
public class NodeNotInTreeException extends RuntimeException {

    /**
     * Fixed so serialized forms stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Create a NodeNotInTreeException
     *
     * @param id - id of the node not in the tree
     */
    public NodeNotInTreeException(String id) {
        // The id is concatenated into the message as it is, so a null id shows as "null".
        super("The tree does not contain the node specified: " + id);
    }
}
