/*
 * Drives the Swing Ui inside a bare JRootPane, never shown in a window, by searching the component
 * tree and dispatching synthetic mouse events to the Field. build() finds the configurator panel
 * in the root pane's modal layer, its Start button and spinners, and the New game button. cards()
 * maps each card to a point inside it by probing the field on a grid, and the tests click through
 * those points. Results that arrive after a click returns are awaited with wait_until.
 */
package net.mivavo.charamega;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.JSpinner;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class UiTest {
  private JRootPane root;
  private Ui ui;
  private Field field;
  private Container conf;
  private AbstractButton start;
  private AbstractButton new_game;
  private JSpinner pairs;
  private JSpinner players;

  @BeforeEach
  void build() {
    root = new JRootPane();
    ui = new Ui(root);
    root.getContentPane().add(ui);
    field = (Field) all(ui, Field.class).get(0);
    // Nothing lays out this pane, so the field is sized by hand; at its default zero size cards()
    // would find no card.
    field.setSize(field.getPreferredSize());
    conf = (Container) root.getLayeredPane().getComponentsInLayer(JLayeredPane.MODAL_LAYER)[0];
    start = button(conf, "Start");
    new_game = button(ui, "New game");
    // Spinners come in tree order: the pairs spinner first, then the players spinner.
    List spinners = all(conf, JSpinner.class);
    pairs = (JSpinner) spinners.get(0);
    players = (JSpinner) spinners.get(1);
  }

  /**
   * Depth-first, in pre-order; a matching container's children are searched as well, so nested
   * matches are included.
   */
  static List all(Container container, Class type) {
    List found = new ArrayList();
    for (Component c : container.getComponents()) {
      if (type.isInstance(c)) found.add(c);
      if (c instanceof Container) found.addAll(all((Container) c, type));
    }
    return found;
  }

  /**
   * Returns the first button in tree order whose text equals the given text exactly, or null.
   */
  private static AbstractButton button(Container container, String text) {
    for (Object b : all(container, AbstractButton.class))
      if (text.equals(((AbstractButton) b).getText())) return (AbstractButton) b;
    return null;
  }

  private String status() {
    // Refreshes the status through update_status and reads the label it returns.
    return ui.update_status().getText();
  }

  /** Every card on the field, with a point inside its cell. */
  private Map cards() {
    // Scans row by row in 10-pixel steps; each card keeps the first point that hits it, and
    // insertion order follows the scan.
    Map cards = new LinkedHashMap();
    for (int y = 0; y < field.getHeight(); y += 10)
      for (int x = 0; x < field.getWidth(); x += 10) {
        Card card = field.hit(x, y);
        if (card != null && !cards.containsKey(card)) cards.put(card, new Point(x, y));
      }
    return cards;
  }

  private void mouse(int id, Point p) {
    // A single left click with no modifiers, sent straight to the field.
    field.dispatchEvent(new MouseEvent(field, id, System.currentTimeMillis(), 0, p.x, p.y, 1, false, MouseEvent.BUTTON1));
  }

  private void click(Map cards, Card card) {
    // Press and release land on the same card; the test below shows a release over a different
    // card turns nothing.
    mouse(MouseEvent.MOUSE_PRESSED, (Point) cards.get(card));
    mouse(MouseEvent.MOUSE_RELEASED, (Point) cards.get(card));
  }

  private static void wait_until(BooleanSupplier condition) throws InterruptedException {
    // Polls every 50 ms for at most three seconds.
    for (long end = System.currentTimeMillis() + 3000; !condition.getAsBoolean() && System.currentTimeMillis() < end; )
      Thread.sleep(50);
    // Checked once more after the loop, so a timeout fails the test rather than passing silently.
    assertTrue(condition.getAsBoolean());
  }

  private static boolean none_open(Map cards) {
    for (Object card : cards.keySet()) if (((Card) card).opened_()) return false;
    return true;
  }

  @Test
  void opens_with_the_configurator_over_thirty_face_down_pairs() {
    List labels = new ArrayList();
    for (Object label : all(conf, JLabel.class)) labels.add(((JLabel) label).getText());
    assertTrue(labels.contains("Charamega"));
    assertTrue(labels.contains("version 1.0"));
    assertTrue(((JLabel) all(conf, HyperlinkLabel.class).get(0)).getText().contains("http://www.puzzle-host.example/"));
    // A fresh Ui defaults to 30 pairs and one player, which the status shows as 02:50 and a miss
    // limit of 60.
    assertEquals(30, pairs.getValue());
    assertEquals(1, players.getValue());
    assertTrue(conf.isVisible() && start.isEnabled());
    // Start is the root pane's default button, so Enter would press it.
    assertSame(start, root.getDefaultButton());
    assertFalse(new_game.isEnabled() || field.isEnabled());
    assertEquals("Time left: 02:50.  Non-matching: 0 / 60.  Pairs left: 30.", status());
    Map cards = cards();
    assertEquals(60, cards.size());
    assertTrue(none_open(cards));
  }

  @Test
  void the_pairs_spinner_deals_anew() {
    Map before = cards();
    pairs.setValue(10);
    assertEquals("Time left: 00:30.  Non-matching: 0 / 10.  Pairs left: 10.", status());
    Map after = cards();
    assertEquals(20, after.size());
    // A new deal uses new Card objects; no card of the earlier deal is on the field.
    for (Object card : after.keySet()) assertFalse(before.containsKey(card));
  }

  @Test
  void the_players_spinner_switches_the_status() {
    players.setValue(2);
    // With two players the status shows scores and the turn instead of time and misses.
    assertEquals("Scores: 0, 0.  Player 1's turn.", status());
    players.setValue(1);
    assertTrue(status().startsWith("Time left: "));
  }

  @Test
  void start_lets_the_field_take_clicks_and_ticks_the_status() throws InterruptedException {
    Map cards = cards();
    Card card = (Card) cards.keySet().iterator().next();
    click(cards, card);
    // The field stays disabled until Start, so the click turns no card.
    assertFalse(card.opened_(), "the field takes no clicks before Start");

    start.doClick();
    assertFalse(conf.isVisible() || start.isEnabled());
    assertTrue(field.isEnabled() && new_game.isEnabled());
    click(cards, card);
    assertTrue(card.opened_());
    // The status counts down from 02:50; within three seconds it should show one second gone.
    wait_until(() -> status().startsWith("Time left: 02:49."));
    new_game.doClick();
  }

  @Test
  void turning_cards_matches_misses_and_passes_the_turn() {
    players.setValue(2);
    pairs.setValue(3);
    start.doClick();
    Map cards = cards();
    Card[][] p = GameTest.pairs(cards.keySet());

    mouse(MouseEvent.MOUSE_PRESSED, (Point) cards.get(p[0][0]));
    // Pressed on one card and released on another.
    mouse(MouseEvent.MOUSE_RELEASED, (Point) cards.get(p[1][0]));
    assertTrue(none_open(cards), "a release on another card turns nothing");

    click(cards, p[0][0]);
    assertTrue(p[0][0].opened_());
    click(cards, p[0][1]);
    assertTrue(p[0][0].matched_() && p[0][1].matched_());
    // Player 1 matched a pair, scores 1 and keeps the turn.
    assertEquals("Scores: (1), 0.  Player 1's turn.", status());

    click(cards, p[1][0]);
    click(cards, p[2][0]);
    // A miss passes the turn to player 2.
    assertEquals("Scores: 1, (0).  Player 2's turn.", status());
    new_game.doClick();
  }

  @Test
  void the_last_pair_wins_and_prints_the_result() throws InterruptedException {
    pairs.setValue(2);
    start.doClick();
    Map cards = cards();
    Card[][] p = GameTest.pairs(cards.keySet());
    // System.out is swapped for a buffer to capture the result the game prints, and restored in
    // finally even when an assertion fails.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      for (Card[] pair : p) {
        click(cards, pair[0]);
        click(cards, pair[1]);
      }
      // Once the last pair is matched, the configurator reappears.
      wait_until(() -> conf.isVisible());
      assertTrue(status().endsWith("You win!"));
    } finally {
      System.setOut(out);
    }
    assertTrue(printed.toString().startsWith("2,0,"));
    assertFalse(field.isEnabled() || new_game.isEnabled());
  }

  @Test
  void new_game_reveals_the_cards_and_start_deals_afresh() {
    start.doClick();
    Map cards = cards();
    new_game.doClick();
    assertTrue(conf.isVisible() && start.isEnabled());
    assertFalse(new_game.isEnabled() || field.isEnabled());
    // New game turns every card of the old deal face up.
    for (Object card : cards.keySet()) assertTrue(((Card) card).opened_());

    start.doClick();
    Map fresh = cards();
    assertTrue(none_open(fresh));
    // Start deals new cards, face down.
    for (Object card : fresh.keySet()) assertFalse(cards.containsKey(card));
    new_game.doClick();
  }
}
