/*
 * Builds the Swing window for a card game played in pairs: a Field in the centre, a status row
 * with a "New game" button at the bottom, and a configurator panel with Players and Pairs spinners
 * and a Start button floating over the field in the root pane's modal layer. start() hides the
 * configurator, enables the field and starts a 250 ms timer whose ticks call update(). update()
 * repaints the field when the game reports a change and calls stop() once the game is finished.
 * stop() undoes those steps and shows the configurator again, while spinner changes go straight to
 * the Game and refresh the field and status text.
 */
package net.mivavo.charamega;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Ui extends JPanel {
  private static String title = "Charamega";
  private static String home = "http://www.puzzle-host.example/";

  private Game game;
  private Field field;
  private Timer timer;

  private JPanel conf;
  private JButton start;

  private JLabel status;
  private JButton stop;

  public static void main(String argv[]) {
    create_frame();
  }

  public Ui(JRootPane root_pane) {
    setLayout(new BorderLayout());

    // The pairs spinner reads its initial value from the dealt cards, so the game must be shuffled
    // before create_configurator runs.
    Game game = new Game();
    game.shuffle(30);
    this.game = game;

    field = new Field(this.game);
    field.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    add(field, BorderLayout.CENTER);

    // create_status assigns the status label and stop button, which stop() and update_status()
    // below need.
    add(create_status(), BorderLayout.SOUTH);

    // Polls the game every 250 ms while it runs.
    timer = new Timer(250, new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        update();
      }
    });

    // The configurator panel floats above the field in the modal layer.
    conf = create_configurator();
    root_pane.getLayeredPane().add(conf, JLayeredPane.MODAL_LAYER);
    // The start button is only assigned inside create_configurator, so this must follow it; Enter
    // then triggers Start.
    root_pane.setDefaultButton(start);
    // Puts the controls into the idle state (Start enabled, field disabled, configurator shown);
    // it needs the timer, both buttons and conf to exist already.
    stop();
    update_status();
  }

  @Override
  public void doLayout() {
    // Keep the floating configurator at its preferred size near the top-left corner.
    conf.setSize(conf.getPreferredSize());
    // An 800 by 600 panel, for example, places the configurator at (40, 30).
    conf.setLocation((int)(getWidth() * 0.05), (int)(getHeight() * 0.05));
    super.doLayout();
  }

  /**
   * Called on each timer tick; returns the refreshed status label.
   */
  public JLabel update() {
    if (game.update()) {
      field.repaint();
    }
    // Stopping from inside a tick also stops the timer, so no further ticks call update.
    if (game.finished_()) {
      stop();
    }
    return update_status();
  }

  /**
   * Status text always comes from game.status(), so it reflects spinner changes as well as play.
   */
  public JLabel update_status() {
    JLabel status = this.status;
    status.setText(game.status());
    return status;
  }

  public Field start() {
    conf.setVisible(false);
    field.setEnabled(true);
    start.setEnabled(false);
    stop.setEnabled(true);
    // The game is started before the timer, so the first tick already sees a running game.
    game.start();
    timer.start();
    Field field = this.field;
    field.repaint();
    return field;
  }

  public Field stop() {
    // The timer is stopped first so no tick can call update while the game is being stopped.
    timer.stop();
    game.stop();
    stop.setEnabled(false);
    start.setEnabled(true);
    field.setEnabled(false);
    conf.setVisible(true);
    Field field = this.field;
    field.repaint();
    return field;
  }

  /**
   * Builds the frame on the event dispatch thread, because Swing components must be created there.
   * The method returns immediately, before the frame exists.
   */
  public static void create_frame() {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        JFrame frame = null;
        Ui ui = null;
        frame = new JFrame(title);
        ui = new Ui(frame.getRootPane());
        frame.getContentPane().add(ui);
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
      }
    });
  }

  public JPanel create_status() {
    JPanel status_panel = null;
    GroupLayout layout = null;
    int gap = 0;
    GroupLayout.SequentialGroup h_group = null;
    GroupLayout.SequentialGroup v_group = null;
    status_panel = new JPanel();
    layout = new GroupLayout(status_panel);
    status_panel.setLayout(layout);
    status = new JLabel("", SwingConstants.RIGHT);
    stop = new JButton("New game");
    // Enabled only while a game runs; stop() re-shows the configurator so a new game can be set
    // up.
    stop.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        update_status();
        stop();
      }
    });
    gap = 5;
    // Gaps are at least 1 and at most 5 pixels; the status label may grow to Short.MAX_VALUE, so
    // it takes all spare width and its right-aligned text sits at the right edge.
    h_group = layout.createSequentialGroup().addGap(1, gap, gap).addComponent(stop).addGap(1, gap, gap).addComponent(status, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addGap(1, gap, gap);
    v_group = layout.createSequentialGroup().addGap(1, gap, gap).addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(stop).addComponent(status)).addGap(1, gap, gap);
    layout.setHorizontalGroup(h_group);
    layout.setVerticalGroup(v_group);
    return status_panel;
  }

  public JPanel create_configurator() {
    JPanel conf = null;
    GroupLayout layout = null;
    JLabel title = null;
    JLabel version = null;
    JLabel players_label = null;
    JLabel pairs_label = null;
    JSpinner players_spinner = null;
    JSpinner pairs_spinner = null;
    HyperlinkLabel link = null;
    GroupLayout.ParallelGroup h_group = null;
    GroupLayout.SequentialGroup v_group = null;
    conf = new JPanel();
    layout = new GroupLayout(conf);
    conf.setLayout(layout);
    conf.setBorder(BorderFactory.createRaisedBevelBorder());
    layout.setAutoCreateGaps(true);
    layout.setAutoCreateContainerGaps(true);
    title = new JLabel(Ui.title);
    title.setFont(new Font("serif", Font.BOLD, 26));
    version = new JLabel("version " + game.version());
    link = new HyperlinkLabel(home);
    players_label = new JLabel("Players: ");
    pairs_label = new JLabel("Pairs: ");
    // Players range from 1 to 20 in steps of 1, starting at 1.
    final SpinnerNumberModel players = new SpinnerNumberModel(1, 1, 20, 1);
    // Pairs range from 2 to 200 and the arrows step by 10, so 30 pairs becomes 40; an initial
    // value outside 2 to 200 makes the model constructor throw IllegalArgumentException.
    final SpinnerNumberModel pairs = new SpinnerNumberModel(game.cards().size() / 2, 2, 200, 10);
    players_spinner = new JSpinner(players);
    pairs_spinner = new JSpinner(pairs);
    players.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        game.players_set(players.getNumber().intValue());
        // The field is repainted only when ensure_shuffled reports true.
        if (game.ensure_shuffled()) {
          field.repaint();
        }
        update_status();
      }
    });
    pairs.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        // Every change of the pairs value deals a new shuffle of that many pairs.
        game.shuffle(pairs.getNumber().intValue());
        field.repaint();
        update_status();
      }
    });
    start = new JButton("Start");
    start.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        start();
      }
    });
    // Rows from top to bottom: title and version, the link held left by a flexible gap, labels and
    // spinners centred between two flexible gaps, and Start pushed to the right.
    h_group = layout.createParallelGroup().addGroup(layout.createSequentialGroup().addComponent(title).addComponent(version)).addGroup(layout.createSequentialGroup().addComponent(link, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(0, 0, Short.MAX_VALUE)).addGroup(layout.createSequentialGroup().addGap(0, 0, Short.MAX_VALUE).addGroup(layout.createParallelGroup().addComponent(pairs_label).addComponent(players_label)).addGroup(layout.createParallelGroup().addComponent(pairs_spinner).addComponent(players_spinner)).addGap(0, 0, Short.MAX_VALUE)).addGroup(layout.createSequentialGroup().addGap(0, 0, Short.MAX_VALUE).addComponent(start));
    // Fixed gaps of 25 and 15 pixels separate the heading from the spinners and the spinners from
    // Start.
    v_group = layout.createSequentialGroup().addGroup(layout.createBaselineGroup(false, true).addComponent(title).addComponent(version)).addComponent(link).addGap(25).addGroup(layout.createBaselineGroup(false, true).addComponent(pairs_label).addComponent(pairs_spinner)).addGroup(layout.createBaselineGroup(false, true).addComponent(players_label).addComponent(players_spinner)).addGap(15).addComponent(start);
    layout.setHorizontalGroup(h_group);
    layout.setVerticalGroup(v_group);
    return conf;
  }
}
