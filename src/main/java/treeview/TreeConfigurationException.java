package treeview;

/**
 * This exception is thrown when the tree structure is configured badly.
 */
public class TreeConfigurationException extends RuntimeException {

    /**
     * Fixed so serialized forms stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Create a TreeConfigurationException
     *
     * @param detailMessage the details
     */
    public TreeConfigurationException(String detailMessage) {
        // Unchecked, so callers are not forced to catch it.
        super(detailMessage);
    }
}
