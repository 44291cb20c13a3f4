package unnamed;

final class Triple {
    
    int offset;
    
    int length;
    
    int count;
    
    public Triple() {
    }
}
