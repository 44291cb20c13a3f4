/*
 * Holds a component's vSamp, hSamp and quantTable values, with no behaviour.
 */
package unnamed;

final class JpegComponent {
    
    int vSamp;
    
    int hSamp;
    
    int quantTable;
    
    public JpegComponent() {
    }
}
