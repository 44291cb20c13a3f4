package unnamed;

public final class RuntimeFault extends RuntimeException {
}
