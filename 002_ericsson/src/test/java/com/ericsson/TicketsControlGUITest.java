/*
 * Fills the test database with one hall, film and screening, starts the application through main,
 * and checks the tables of the window that main made visible.
 */
package com.ericsson;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class TicketsControlGUITest {

	@Test
	public void windowOpensFromMainListingTheDatabase() throws Exception {
		TestDatabase.empty();
		TestDatabase.screening();
		TicketsControlGUI.main(new String[0]);
		// An empty task queued behind main's invokeLater returns only once the window has been
		// built and shown.
		SwingUtilities.invokeAndWait(() -> {
		});
		List<JTable> tables = new ArrayList<JTable>();
		for (Frame frame : Frame.getFrames()) {
			if (frame instanceof TicketsControlGUI && frame.isVisible()) {
				tables(frame, tables);
				frame.dispose();
			}
		}
		// Four tables in tab order: halls, films, customers, screenings. With no customer saved,
		// the third table is empty.
		assertEquals(4, tables.size());
		assertEquals("1", tables.get(0).getValueAt(0, 0));
		assertEquals("Pelíšky", tables.get(1).getValueAt(0, 0));
		assertEquals(0, tables.get(2).getRowCount());
	}

	private static void tables(Container container, List<JTable> found) {
		for (Component child : container.getComponents()) {
			if (child instanceof JTable) {
				found.add((JTable) child);
			} else if (child instanceof Container) {
				tables((Container) child, found);
			}
		}
	}
}
