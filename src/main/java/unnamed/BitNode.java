/*
 * A binary tree node, either an inner branch with two child links or a leaf holding value.
 */
package unnamed;

final class BitNode
{
    BitNode left = null;
    BitNode right = null;

    boolean leaf;
    int value;

    public BitNode() {
        this.leaf = false;
    }
    public BitNode(int value) {
        this.leaf = true;
        this.value = value;
    }
}
