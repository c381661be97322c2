/* Stand-in for the vendor's thunderheadeng.gui library (not available): base text field: remembers user edits (modified flag) and can validate its entry. */
package thunderheadeng.gui;

import javax.swing.JFormattedTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

public class guiField extends JFormattedTextField implements Modifiable, Validateable {
    private static final long serialVersionUID = 1L;

    private boolean d_modified = false;
    private int d_programmatic = 0;

    private final DocumentListener d_docListener = new DocumentListener() {
        @Override
        public void insertUpdate(DocumentEvent e) {
            edited();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            edited();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
        }
    };

    public guiField() {
        setFocusLostBehavior(PERSIST);
        getDocument().addDocumentListener(d_docListener);
        addPropertyChangeListener("document", e -> {
            if (e.getOldValue() instanceof Document) {
                ((Document) e.getOldValue()).removeDocumentListener(d_docListener);
            }
            if (e.getNewValue() instanceof Document) {
                ((Document) e.getNewValue()).addDocumentListener(d_docListener);
            }
        });
    }

    private void edited() {
        if (d_programmatic == 0) {
            d_modified = true;
            userEdited();
        }
    }

    /** Called after each edit of the text by the user (not by setText/setValue). */
    protected void userEdited() {
    }

    /** Runs r as a programmatic change: document edits it makes are not user edits. */
    protected void programmatic(Runnable r) {
        d_programmatic++;
        try {
            r.run();
        }
        finally {
            d_programmatic--;
        }
    }

    @Override
    public void setText(String t) {
        programmatic(() -> super.setText(t));
    }

    @Override
    public void setValue(Object value) {
        programmatic(() -> super.setValue(value));
    }

    @Override
    public boolean isModified() {
        return d_modified;
    }

    @Override
    public void setModified(boolean modified) {
        d_modified = modified;
    }

    @Override
    public boolean validateData(boolean showMessages, boolean focusOrFix) {
        return true;
    }

    /** Reports an invalid entry (if showMessages) and focuses the field (if focusOrFix); @return false. */
    protected boolean invalid(String message, boolean showMessages, boolean focusOrFix) {
        if (showMessages) {
            guiDialog.showInvalidEntryMessage(this, message);
        }
        if (focusOrFix) {
            requestFocusInWindow();
            selectAll();
        }
        return false;
    }
}
