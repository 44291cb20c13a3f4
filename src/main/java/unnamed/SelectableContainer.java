package unnamed;

import java.util.Vector;

/**
 * Keeps children in order and one selected index, -1 for none.
 */
public abstract class SelectableContainer
  extends Component
{
  // the child components
  public final Vector children = new Vector(1);

  // the index of the selected item in this container
  private int selectedIndex = -1;

  // the 'group' attribute value
  boolean group = false;

  // writes component attributes
  void writeAttributes(NameList attributes) {
    super.writeAttributes(attributes);
    attributes.addElement("group");
    attributes.addElement("selected");
  }

  // clears a component and all children
  public void clear() {
    // clear children
    int size = children.size();
    for (int i = 0; i < size; ++i) {
      Component child = (Component) children.elementAt(i);
      // Each child is cleared before the list is dropped.
      child.clear();
    }
    children.removeAllElements();
    selectedIndex = -1;

    super.clear();
  }

  // gets the index of a child in the container or -1
  public final int indexOfChild(Component child) {
    return children.indexOf(child);
  }

  // inserts a child into a container
  public void insertChild(int index, Component child) {
    children.insertElementAt(child, index);
    child.setParent(this);
    // Keeps the index on the same child after the shift, e.g. selected 2 and insert at 1 gives 3.
    if (index <= selectedIndex) ++selectedIndex;
  }

  // adds a child into a container
  public void addChild(Component child) {
    children.addElement(child);
    // Appending never moves the selected index.
    child.setParent(this);
  }

  // sets the child at index i
  public Component setChild(int i, Component child) {
    Component previous = (Component) children.elementAt(i);
    // The selected index stays on the slot, which now holds the new child.
    previous.setParent(null);
    children.setElementAt(child, i);
    child.setParent(this);
    return previous;
  }

  // gets the child at index i
  public final Component getChild(int i) {
    return (Component) children.elementAt(i);
  }

  // removes a child from an element and returns it
  public final Component removeChild(int index) {
    // A bad index throws here, before anything changes.
    Component child = (Component) children.elementAt(index);
    children.removeElementAt(index);
    child.setParent(null);
    // the selection follows its child, and is lost with it
    if (index < selectedIndex) --selectedIndex;
    else if (index == selectedIndex) selectedIndex = -1;
    return child;
  }

  // finds a descendent at absolute given position or null
  Component findChildAt(int x, int y) {
    int length = children.size();
    for (int i = 0; i < length; ++i) {
      Component child = getChild(i);
      // The first child in order that holds the point wins.
      if ((child = child.findComponentAt(x, y)) != null) return child;
    }
    return null;
  }

  // selects a child component, and executes handlers for deselected and
  // selected children (note this method will not send change events)
  final void updateSelection(int index) {
    if (index == selectedIndex) return;

    // unselect the existing component
    Handler handler;
    // The index may be out of range when it was set from attributes before any children came, so
    // it is bound-checked.
    if ((selectedIndex != -1) && (selectedIndex < children.size()) &&
      ((handler = getChild(selectedIndex).getHandler("onunselect")) != null)) {
      handler.fire(getChild(selectedIndex), null);
    }

    // select the new component
    if ((index != -1) && ((handler = getChild(index).getHandler("onselect")) != null)) {
      handler.fire(getChild(index), null);
    }

    // store the selected index
    selectedIndex = index;
  }

  // returns whether the child at index can receive the selection
  protected boolean canSelect(int i) {
    // By default no child is selectable, so selectChild fails and logs.
    return false;
  }

  // selects the child at an index inside the container when canSelect
  // allows it (onselect and onunselect events are sent by updateSelection),
  // logs a message otherwise
  public final boolean selectChild(int i) {
    // drop same selection requests
    if (i == selectedIndex) return true;

    boolean selected;
    if (selected = canSelect(i)) {
      updateSelection(i);
    }
    else {
      Log.log("Container " + name + " child #" + i + " could not be selected");
    }
    return selected;
  }

  // gets the selected child component or null
  public Component getSelectedChild() {
    return (selectedIndex != -1) ? getChild(selectedIndex) : null;
  }

  // reports the selected child index
  public int getSelectedIndex() {
    return selectedIndex;
  }

  // sets a component attribute
  public void setAttribute(String name, Object value) {
    if (name.equals("selected"))
      selectChild(((Integer) value).intValue());
    else if (name.equals("group"))
      group = Element.toBoolean(value);
    else super.setAttribute(name, value);
  }

  // gets a component attribute
  public Object getAttribute(String name) {
    if (name.equals("selected"))
      return Element.boxInt(getSelectedIndex());
    else if (name.equals("group"))
      return Element.boxBoolean(group);
    else if (name.equals("size"))
      return Element.boxInt(children.size());
    else return super.getAttribute(name);
  }

  // loads container attributes
  static void readAttributes(SelectableContainer container, Attributes attributes) {
    // read component attributes
    Component.loadAttributes(container, attributes);

    // read container attributes
    boolean group;
    // Only true is copied; false leaves the field as it is.
    if (group = attributes.getFlag("group", false)) {
      container.group = group;
    }
    int selected;
    if ((selected = attributes.getIntOr("selected", -1)) != -1) {
      // no child is there yet to be told: the index waits for them
      container.selectedIndex = selected;
    }
  }

}
