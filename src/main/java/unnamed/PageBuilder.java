package unnamed;

import java.util.Stack;

/**
 * Builds the elements of an XML UI document. Each element is made by
 * ObjectRegistry2 from its tag name and attributes and joins the page's
 * registry; components are added to the container they are written in, text
 * becomes the label of its element. The root element is left on the stack.
 */
final class PageBuilder extends NullHandler {
    Stack stack;
    private final ObjectRegistry registry;

    PageBuilder(ObjectRegistry registry) {
        this.registry = registry;
        this.stack = new Stack();
    }

    public final void startElement(String name, ParamTable attributes) {
        Element element = ObjectRegistry2.create(name, (Attributes) attributes);
        element.setRegistry(registry);
        // Only components are attached to the enclosing element. Other elements are still pushed
        // so that their text lands on them.
        if (!stack.empty() && element instanceof Component) {
            Element parent = (Element) stack.peek();
            if (!(parent instanceof SelectableContainer)) {
                // Writing a component inside an element that is not a SelectableContainer aborts
                // the build.
                throw new ClassCastException(parent.getKind() + " is not a pane container.");
            }
            ((SelectableContainer) parent).addChild((Component) element);
        }
        stack.push(element);
    }

    public final void endElement(String name) {
        // The bottom element is never popped, so it remains on the stack as the root after the
        // document ends.
        if (stack.size() > 1) {
            stack.pop();
        }
    }

    public final void characters(String text) {
        // Whitespace-only text between tags is ignored. Other text sets the label of the innermost
        // open element.
        text = text.trim();
        if (text.length() > 0) {
            ((Element) stack.peek()).setLabel(text);
        }
    }
}
