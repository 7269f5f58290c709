package renvaza;

import static org.junit.Assert.assertNotNull;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.TextComponent;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: finds the dialogs and inline editors that the program adds to the applet and works
 * their controls through AWT events on the event queue, as a user's clicks and keys arrive.
 */
public class Dialogs {

  /** The first showing component of that class in the applet, or null. */
  static <T extends Component> T shown(Class<T> type) {
    // The search is depth first, so "first" means the earliest one added, counting a container's
    // children before its later siblings.
    List<T> all = all(RenvaZa.getInstance(), type);
    return all.isEmpty() ? null : all.get(0);
  }

  /** Waits until a component of that class shows in the applet. */
  public static <T extends Component> T await(final Class<T> type) throws Exception {
    // Fails the test after 5 seconds. The idle that follows lets the component's own setup events
    // and a monitor cycle run before the test works its controls.
    PlcFixture.waitFor(type.getSimpleName(), () -> shown(type) != null, 5000);
    PlcFixture.idle();
    return shown(type);
  }

  /**
   * Fails the test if a component of that class still shows after 5 seconds.
   */
  static void awaitGone(final Class<? extends Component> type) throws Exception {
    PlcFixture.waitFor(type.getSimpleName() + " closed", () -> shown(type) == null, 5000);
  }

  /** The showing components of that class in c, in the order they were added. */
  public static <T extends Component> List<T> all(Container c, Class<T> type) {
    List<T> found = new ArrayList<T>();
    for (Component child : c.getComponents()) {
      // Only the match itself must be visible. The children of a hidden container are still
      // searched, and any visible ones are returned.
      if (type.isInstance(child) && child.isVisible())
        found.add(type.cast(child));
      if (child instanceof Container)
        found.addAll(all((Container) child, type));
    }
    return found;
  }

  /** Presses the button with that label in c, as a mouse click on it does. */
  public static void press(Container c, String label) throws Exception {
    Button button = null;
    // If several buttons share a label, the last one found is pressed.
    for (Button b : all(c, Button.class))
      if (b.getLabel().equals(label))
        button = b;
    assertNotNull("button " + label, button);
    final Button b = button;
    // The event is dispatched on the event dispatch thread, as a real click is. The empty call
    // after it returns only once the events the listener posted meanwhile have run.
    EventQueue.invokeAndWait(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getActionCommand())));
    EventQueue.invokeAndWait(() -> { });
  }

  /** Presses the buttons of a keypad or keyboard, one label after the other. */
  static void keys(Container c, String... labels) throws Exception {
    for (String label : labels)
      press(c, label);
  }

  /** The i-th text field or area in c. */
  static TextComponent text(Container c, int i) {
    // Throws IndexOutOfBoundsException when c has fewer than i + 1 showing text components.
    return all(c, TextComponent.class).get(i);
  }

  static void setText(final TextComponent t, final String text) throws Exception {
    EventQueue.invokeAndWait(() -> t.setText(text));
  }

  /** The texts of the labels in c, one a line. */
  static String labels(Container c) {
    StringBuilder s = new StringBuilder();
    for (Label l : all(c, Label.class))
      s.append(l.getText()).append('\n');
    return s.toString();
  }

  /** A key typed on a component: press, typed (for a character) and release. */
  static void key(final Component c, final int code, final char ch) throws Exception {
    EventQueue.invokeAndWait(() -> {
      long now = System.currentTimeMillis();
      c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, now, 0, code, ch));
      // Only a key with a character gets KEY_TYPED, as with AWT's own keys; F keys and arrows get
      // none.
      if (ch != KeyEvent.CHAR_UNDEFINED)
        c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_TYPED, now, 0, KeyEvent.VK_UNDEFINED, ch));
      c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, now, 0, code, ch));
    });
    PlcFixture.idle();
  }

  /** A mouse click on a component (a dialog's text field). */
  static void click(final Component c) throws Exception {
    EventQueue.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
        0, 5, 5, 1, false, MouseEvent.BUTTON1)));
    PlcFixture.idle();
  }
}
