package unnamed;

final class NoOpHandler implements RenderContext {
    NoOpHandler() {
    }
}
