/*
 * A read-only Swing console that appends lines of text, each with its own style, and scrolls to
 * keep the newest line in view. Lines come from direct addLine calls or from Observable sources
 * registered with addUpdater, which turns each notification into a line in a chosen colour.
 * addUpdater returns a cookie that removeUpdater takes to detach that source. Each insertion is
 * queued to the event dispatch thread, and a document listener then moves the caret to the end of
 * the text.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.PrintStream;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.Scrollable;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.IdentityHashSet;

public class ScrollingConsole extends JScrollPane {

    private JTextPane                     d_textPane;
    private MutableAttributeSet           d_attrDefault;
    /**
     * Identity set of the Updater cookies handed out by addUpdater; removeUpdater detaches only
     * cookies still held here.
     */
    private Set                           d_updaters;

    private static final String           nl = System.getProperty("line.separator");
    
    /**
     * Both tracking methods return false, so the viewport lays this panel out at its preferred
     * size instead of stretching it. Scroll increments are taken from the wrapped text pane, which
     * sits at NORTH and keeps its preferred height.
     */
    private static class WrapFixer extends guiPanel implements Scrollable {
        
        private JTextPane                         d_text;
        
        public WrapFixer(JTextPane text) {
            super(new BorderLayout());
            d_text = text;
            add(d_text, BorderLayout.NORTH);
        }
        
        public Dimension getPreferredScrollableViewportSize() {
            return d_text.getPreferredScrollableViewportSize();
        }
        
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return d_text.getScrollableBlockIncrement(visibleRect, orientation, direction);
        }
        
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
        
        public boolean getScrollableTracksViewportWidth() {
            return false;
        }
        
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return d_text.getScrollableUnitIncrement(visibleRect, orientation, direction);
        }
    }
    
    private static class Updater implements Observer {
        public Updater(ScrollingConsole console, Color color) {
            d_console = console;
            // Copies the default style as it is now, so later edits through getDefaultStyle do not
            // reach this updater's colour.
            d_attr = new SimpleAttributeSet(console.getDefaultStyle());
            StyleConstants.setForeground(d_attr, color);
        }
        
        public void update(Observable o, Object obj) {
            // The notification argument's toString becomes the line, so sources must pass a
            // non-null argument to notifyObservers.
            d_console.addLine(d_attr, obj.toString());
        }
        
        private ScrollingConsole   d_console;
        private MutableAttributeSet      d_attr;
        /**
         * Set by addUpdater so that removeUpdater can deregister this observer from its source.
         */
        private Observable         d_src;
    }
    
    public ScrollingConsole() {
        d_attrDefault = new SimpleAttributeSet();

        setAutoscrolls(true);
        d_updaters = new IdentityHashSet();

        d_textPane = new JTextPane();
        d_textPane.setEditable(false);

        setViewportView(new WrapFixer(d_textPane));
        // Matching the backgrounds makes the empty viewport area below the text look like part of
        // the pane.
        getViewport().setBackground(d_textPane.getBackground());
        
        Document doc = d_textPane.getStyledDocument();
        doc.addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent ev) {
            }

            public void removeUpdate(DocumentEvent ev) {
            }

            public void insertUpdate(DocumentEvent ev) {
                // Keep the newest text in view.
                d_textPane
                        .setCaretPosition(d_textPane.getDocument().getLength());
            }
        });
    }

    public void writeText(PrintStream output) {
        Document doc = d_textPane.getDocument();

        try {
            // Only lines already inserted on the event thread are included; lines still queued by
            // addLine are not.
            output.print(doc.getText(0, doc.getLength()));
        } catch (BadLocationException ex) {
            ex.printStackTrace();
        }
    }
    
    public MutableAttributeSet getDefaultStyle() {
        return d_attrDefault;
    }

    public void addLine(AttributeSet attr, String line) {
        Document doc = d_textPane.getDocument();
        // "done" becomes "done" plus the separator, while a line that already ends with it is left
        // as is, so no blank line is added.
        String text = line.endsWith(nl) ? line : line + nl;

        // The document length is read when the queued task runs, so lines are appended at the end
        // in the order addLine was called.
        SwingUtilities.invokeLater(() -> { try {
            doc.insertString(doc.getLength(), text, attr);
        } catch (BadLocationException ex) {
            ex.printStackTrace();
        } });
    }
    
    public void addLine(String line) {
        addLine(getDefaultStyle(), line);
    }

    public boolean removeUpdater(Object cookie) {
        boolean removed = d_updaters.remove(cookie);
        if (removed) {
            // The cast holds because the set only ever receives Updater objects from addUpdater.
            Updater updater = (Updater) cookie;
            updater.d_src.deleteObserver(updater);
        }
        return removed;
    }

    public Object addUpdater(Observable src, Color color) {
        Updater updater = new Updater(this, color);
        updater.d_src = src;
        src.addObserver(updater);
        d_updaters.add(updater);
        return updater;
    }
}
