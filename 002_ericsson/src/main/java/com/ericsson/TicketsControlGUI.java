/*
 * Builds a Swing window with four tabs, each a Tab that lists one table from a single shared
 * TicketsControl and edits it through a form below the table. Every Save or Delete first runs the
 * tab's show job, which loads that entity into the controller. It then runs the save or delete job
 * with the selected row and the form values. Finally refreshAll reloads every table and the film
 * and hall combo boxes used by the screening form. Any exception from a button or a row selection
 * goes through act, which prints it and shows it in a message box. Extra buttons handle trailer
 * samples over HTTP, open reservation views and edit the twelve stored settings.
 */
package com.ericsson;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

/**
 * The cinema administrator's main window: halls, films, customers and
 * screenings over TicketsControl, the samples on the HTTP server and the
 * settings.
 */
public class TicketsControlGUI extends JFrame {

    /**
     * Static so that the static setTextSample can fill it from another window; it is the film
     * form's seventh field, so a value put there is saved with the film on the next Save.
     */
    private static JTextField linkField = new JTextField();
    /**
     * One controller for all tabs: getData, getDateTime and row indexes refer to whatever entity
     * was shown last, which is why every action runs its tab's show job first.
     */
    private TicketsControl control = new TicketsControl();
    private JTabbedPane tabs = new JTabbedPane();
    /**
     * Used as the first two fields of the screening form and refilled by refreshAll, so a film or
     * hall saved in another tab becomes choosable at once.
     */
    private JComboBox<String> filmBox = new JComboBox<String>();
    private JComboBox<String> hallBox = new JComboBox<String>();
    /**
     * Kept as fields so refreshAll can walk all four and fill can recognise the screening tab.
     */
    private Tab halls, films, users, projections;

    /**
     * An action body that may throw; act turns any exception into a message.
     */
    interface Job {
        void run() throws Exception;
    }

    /**
     * Receives the selected row index, or Integer.MAX_VALUE when nothing is selected, and the form
     * values in field order.
     */
    interface RowJob {
        void run(int sel, String[] v) throws Exception;
    }

    /** One entity: its table, its fields and New/Save/Delete. */
    class Tab extends JPanel {
        /**
         * Replaced wholesale by setDataVector on every refresh.
         */
        private DefaultTableModel model = new DefaultTableModel();
        private JTable table = new JTable(model);
        private JPanel buttons = new JPanel();
        /**
         * The table's column names. fill copies only as many values as there are fields, so the
         * screening tab's last two columns (total and free seats) never reach its six fields.
         */
        private String[] columns;
        private JComponent[] fields;
        /**
         * Loads this tab's entity into the controller before any read or write.
         */
        private Job show;

        Tab(String title, String[] columns, String[] labels, final JComponent[] fields,
                final Job show, final RowJob save, final RowJob delete) {
            super(new BorderLayout());
            this.columns = columns;
            this.fields = fields;
            this.show = show;
            // With no default editor for Object, cells cannot be edited in place; changes go
            // through the form.
            table.setDefaultEditor(Object.class, null);
            // Single selection, because selection() and fill work on one row index.
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Selecting a row copies it into the form. Clearing the selection also fires this
            // listener, but fill returns at once when no row is selected.
            table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    act(new Job() {
                        public void run() throws Exception {
                            fill();
                        }
                    });
                }
            });
            JPanel form = form(labels, fields);
            // Clears the selection so the next Save passes the new-row index, and blanks the
            // fields. A combo box keeps its current item, because a non-editable JComboBox ignores
            // setSelectedItem for "", which is not among its items.
            button(buttons, "Nový", new Job() {
                public void run() {
                    table.clearSelection();
                    for (JComponent field : fields) {
                        set(field, "");
                    }
                }
            });
            // show runs first so the row index matches the controller's current data. Every tab is
            // reloaded after the write because one change can remove rows elsewhere; the tests
            // show a hall's deletion removing its screenings.
            button(buttons, "Uložit", new Job() {
                public void run() throws Exception {
                    show.run();
                    save.run(selection(), values(fields));
                    refreshAll();
                }
            });
            // The form values are handed over too, but the delete jobs use only the row index.
            button(buttons, "Smazat", new Job() {
                public void run() throws Exception {
                    show.run();
                    delete.run(selection(), values(fields));
                    refreshAll();
                }
            });
            JPanel south = new JPanel(new BorderLayout());
            south.add(form, BorderLayout.CENTER);
            south.add(buttons, BorderLayout.SOUTH);
            add(new JScrollPane(table), BorderLayout.CENTER);
            add(south, BorderLayout.SOUTH);
            // Each Tab adds itself to the shared pane, so the tab order is the construction order.
            tabs.addTab(title, this);
        }

        // sel >= data.length stands for a new row in TicketsControl
        int selection() {
            int row = table.getSelectedRow();
            return row < 0 ? Integer.MAX_VALUE : row;
        }

        /**
         * show must run before getData, which returns the rows of the entity shown last.
         */
        void refresh() throws Exception {
            show.run();
            model.setDataVector(control.getData(), columns);
        }

        /**
         * Copies the selected row into the form by column position. The screening tab then
         * overwrites day and time, whose table form (for example "15. Leden 2030" and "18:30") is
         * not what its Save expects, with the raw values.
         */
        void fill() throws Exception {
            int row = table.getSelectedRow();
            if (row < 0) {
                return;
            }
            // Bounded by both arrays: films have 7 fields and 7 columns, screenings 6 fields and 8
            // columns.
            for (int i = 0; i < fields.length && i < columns.length; i++) {
                set(fields[i], (String) model.getValueAt(row, i));
            }
            // Another tab may have been shown since the last refresh, so screenings are loaded
            // again before getDateTime reads by row.
            if (this == projections) {
                control.showProjection();
                // getDateTime returns one row of {day, time}: for example {"2030-02-01",
                // "20:00:00"} puts "2030-02-01" in the day field and "20:00" in the time field.
                String[] dateTime = control.getDateTime(row)[0];
                set(fields[4], dateTime[0]);
                set(fields[5], dateTime[1].substring(0, 5));
            }
        }
    }

    public TicketsControlGUI() {
        setTitle("Správa rezervací vstupenek");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // The labels match the columns, and the three values go to hallSave in form order: number,
        // seats per row, rows.
        halls = new Tab("Sály", new String[] { "Číslo sálu", "Míst v řadě", "Počet řad" },
                new String[] { "Číslo sálu", "Míst v řadě", "Počet řad" }, textFields(3),
                new Job() {
                    public void run() throws Exception {
                        control.showHalls();
                    }
                }, new RowJob() {
                    public void run(int sel, String[] v) throws Exception {
                        control.hallSave(sel, v[0], v[1], v[2]);
                    }
                }, new RowJob() {
                    public void run(int sel, String[] v) throws Exception {
                        control.hallDelete(sel);
                    }
                });
        String[] filmColumns = { "Název", "Žánr", "Verze", "Délka", "Režie", "Herci", "Ukázka" };
        JComponent[] filmFields = textFields(7);
        // The seventh film field is swapped for the static link field, so setTextSample can put a
        // sample name into the film form.
        filmFields[6] = linkField;
        films = new Tab("Filmy", filmColumns, filmColumns, filmFields, new Job() {
            public void run() throws Exception {
                control.showFilms();
            }
        }, new RowJob() {
            public void run(int sel, String[] v) throws Exception {
                control.filmSave(sel, v[0], v[1], v[2], v[3], v[4], v[5], v[6]);
            }
        }, new RowJob() {
            public void run(int sel, String[] v) throws Exception {
                control.filmDelete(sel);
            }
        });
        button(films.buttons, "Vybrat ukázku", new Job() {
            public void run() {
                new ChoseSampleFrame().setVisible(true);
            }
        });
        button(films.buttons, "Nahrát ukázku", new Job() {
            public void run() throws Exception {
                JFileChooser chooser = new JFileChooser();
                // Only an approved choice is uploaded; the value returned by saveSamples is shown
                // as the message.
                if (chooser.showOpenDialog(TicketsControlGUI.this) == JFileChooser.APPROVE_OPTION) {
                    JOptionPane.showMessageDialog(TicketsControlGUI.this, new HttpProcess()
                            .saveSamples(chooser.getSelectedFile().getPath()));
                }
            }
        });
        button(films.buttons, "Vymazat ukázku", new Job() {
            public void run() {
                new EraseSampleFrame().setVisible(true);
            }
        });
        String[] userColumns = { "Jméno", "Login", "Heslo", "E-mail", "Telefon", "SIP" };
        users = new Tab("Zákazníci", userColumns, userColumns, textFields(6), new Job() {
            public void run() throws Exception {
                control.showUsers();
            }
        }, new RowJob() {
            public void run(int sel, String[] v) throws Exception {
                control.userSave(sel, v[0], v[1], v[2], v[3], v[4], v[5]);
            }
        }, new RowJob() {
            public void run(int sel, String[] v) throws Exception {
                control.userDelete(sel);
            }
        });
        // The customers are shown first so the selected row index refers to them.
        button(users.buttons, "Rezervace zákazníka", new Job() {
            public void run() throws Exception {
                control.showUsers();
                // Column headers for the rows returned by allUserRegistration, whose order differs
                // from the lookup by code below.
                new RegistrationFrame(control.allUserRegistration(users.table.getSelectedRow()),
                        new String[] { "Kód", "Film", "Den", "Čas", "Cena", "Základní", "Snížené",
                                "Sál", "Místa" }).setVisible(true);
            }
        });
        button(users.buttons, "Rezervace podle kódu", new Job() {
            public void run() throws Exception {
                String code = JOptionPane.showInputDialog(TicketsControlGUI.this,
                        "Identifikační číslo:");
                // showInputDialog gives null on Cancel, and then no window opens.
                if (code != null) {
                    new RegistrationFrame(control.userRegistration(code), new String[] { "Jméno",
                            "Film", "Základní", "Snížené", "Sál", "Místa", "Den", "Čas", "Cena" })
                            .setVisible(true);
                }
            }
        });
        // Six fields against eight columns: two combo boxes for film and hall, then text fields
        // for the two prices, the day and the time.
        JComponent[] projectionFields = textFields(6);
        projectionFields[0] = filmBox;
        projectionFields[1] = hallBox;
        projections = new Tab("Promítání", new String[] { "Film", "Sál", "Cena základní",
                "Cena snížená", "Den", "Čas", "Míst celkem", "Volná místa" }, new String[] {
                "Film", "Sál", "Cena základní", "Cena snížená", "Den (RRRR-MM-DD)", "Čas (HH:MM)" },
                projectionFields, new Job() {
                    public void run() throws Exception {
                        control.showProjection();
                    }
                }, new RowJob() {
                    public void run(int sel, String[] v) throws Exception {
                        // The weekday is derived from the day field, e.g. "2030-01-15" gives
                        // "Úterý". The time field is passed exactly as typed.
                        control.projectionSave(sel, v[0], v[1], v[2], v[3], v[4],
                                dayName(v[4]), v[5]);
                    }
                }, new RowJob() {
                    public void run(int sel, String[] v) throws Exception {
                        // The Yes/No answer is passed on as an int (YES_OPTION 0, NO_OPTION 1,
                        // CLOSED_OPTION -1); the tests use 0 to have cancellation mails sent.
                        control.projectionDelete(sel, JOptionPane.showConfirmDialog(
                                TicketsControlGUI.this,
                                "Poslat držitelům rezervací e-mail o zrušení?", "Smazání promítání",
                                JOptionPane.YES_NO_OPTION));
                    }
                });
        JPanel top = new JPanel();
        button(top, "Nastavení", new Job() {
            public void run() throws Exception {
                settings();
            }
        });
        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(tabs, BorderLayout.CENTER);
        setSize(900, 600);
        // The first load runs through act, so a database error at start shows a message and the
        // window is still built.
        act(new Job() {
            public void run() throws Exception {
                refreshAll();
            }
        });
    }

    public static void setTextSample(String text) {
        linkField.setText(text);
    }

    /**
     * Each tab's refresh runs its own show job, so afterwards the controller holds the screenings.
     * The combo boxes are emptied before refilling so that deleted films and halls drop out; each
     * item is the first value of its row.
     */
    private void refreshAll() throws Exception {
        for (Tab tab : new Tab[] { halls, films, users, projections }) {
            tab.refresh();
        }
        filmBox.removeAllItems();
        for (String[] film : control.getFilmName()) {
            filmBox.addItem(film[0]);
        }
        hallBox.removeAllItems();
        for (String[] hall : control.getHallNumber()) {
            hallBox.addItem(hall[0]);
        }
    }

    // The 12 values of setting.txt, in its order.
    private void settings() throws Exception {
        // The order of these labels is the order in which the values are read and saved.
        String[] labels = { "Databáze - server", "Databáze - port", "Databáze - název",
                "Databáze - uživatel", "Databáze - heslo", "HTTP server", "HTTP port",
                "E-mail odesílatele", "SMTP uživatel", "SMTP heslo", "SMTP server", "SMTP port" };
        JComponent[] fields = textFields(12);
        // If the file is missing or ends early, the loop stops at the exception; fields read so
        // far keep their values, the rest stay blank, and the dialog still opens.
        try {
            // Each value is read with readUTF, which expects a length-prefixed modified UTF-8
            // string.
            DataInputStream in = new DataInputStream(new FileInputStream("setting.txt"));
            try {
                for (JComponent field : fields) {
                    set(field, in.readUTF());
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // no settings yet
        }
        // Nothing is written on Cancel. On OK the values are saved, then loaded so they take
        // effect, then every table is reloaded using the new settings.
        if (JOptionPane.showConfirmDialog(this, form(labels, fields), "Nastavení",
                JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
            Setting setting = new Setting();
            setting.saveSetting(values(fields));
            setting.loadSetting();
            refreshAll();
        }
    }

    // Only a day written exactly as RRRR-MM-DD is taken.
    private static String dayName(String day) throws ParseException {
        // SimpleDateFormat is lenient by default, so "2030-13-01" parses to January 1st 2031. That
        // date formats as "2031-01-01", so the round-trip check rejects the input; "2030-1-5"
        // fails the same way because it formats as "2030-01-05".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date date = format.parse(day);
        if (!format.format(date).equals(day)) {
            throw new ParseException("Unparseable date: \"" + day + "\"", 0);
        }
        // Full Czech weekday name, which the locale gives in lower case; its first letter is
        // raised, turning "úterý" into "Úterý".
        String name = new SimpleDateFormat("EEEE", new Locale("cs")).format(date);
        return name.substring(0, 1).toUpperCase() + name.substring(1);
    }

    private static JComponent[] textFields(int count) {
        JComponent[] fields = new JComponent[count];
        for (int i = 0; i < count; i++) {
            fields[i] = new JTextField(20);
        }
        return fields;
    }

    // Each field beside its label.
    private static JPanel form(String[] labels, JComponent[] fields) {
        // Any number of rows in two columns, each label followed by its field; labels must have at
        // least as many entries as fields.
        JPanel form = new JPanel(new GridLayout(0, 2));
        for (int i = 0; i < fields.length; i++) {
            form.add(new JLabel(labels[i]));
            form.add(fields[i]);
        }
        return form;
    }

    /**
     * Keeps field order; a combo box with no item selected yields null.
     */
    private static String[] values(JComponent[] fields) {
        String[] v = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            v[i] = get(fields[i]);
        }
        return v;
    }

    /**
     * Anything that is not a JTextField is taken to be a JComboBox.
     */
    private static void set(JComponent field, String value) {
        if (field instanceof JTextField) {
            ((JTextField) field).setText(value);
        } else {
            ((JComboBox<?>) field).setSelectedItem(value);
        }
    }

    private static String get(JComponent field) {
        return field instanceof JTextField ? ((JTextField) field).getText()
                : (String) ((JComboBox<?>) field).getSelectedItem();
    }

    /**
     * The button runs its job through act, so a failing job shows a message instead of throwing on
     * the event thread.
     */
    private void button(JPanel panel, String text, final Job job) {
        JButton button = new JButton(text);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                act(job);
            }
        });
        panel.add(button);
    }

    /**
     * The stack trace goes to standard error; the message shows "Chyba: " followed by the
     * exception's message, which may be null.
     */
    private void act(Job job) {
        try {
            job.run();
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Chyba: " + e.getMessage());
        }
    }

    /**
     * The window is built and shown on the Swing event dispatch thread.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new TicketsControlGUI().setVisible(true);
            }
        });
    }
}
