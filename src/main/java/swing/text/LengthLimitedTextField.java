package swing.text;

import java.awt.Toolkit;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Text field whose document rejects any edit that would make the text longer than the limit given
 * at construction.
 */
public final class LengthLimitedTextField extends JTextField {

    /**
     * Creates a text field whose document accepts at most maxLength characters.
     */
    public LengthLimitedTextField(final int maxLength) {
        super();
        setDocument(new PlainDocument() {
            private int limit;
            {
                this.limit = maxLength;
            }

            /**
             * Only insert the String if the maximum length is not exceeded
             *
             * @throws BadLocationException
             * @see javax.swing.text.Document#insertString(int, String, AttributeSet)
             */
            public final void insertString(int offset, String string,
                                           AttributeSet attr)
                    throws BadLocationException {

                if (string != null) {

                    // An insert that does not fit is dropped whole, never truncated. For example,
                    // with limit 5 and length 3, inserting "abc" would give 6, so nothing is
                    // inserted.
                    if (getLength() + string.length() <= limit) {
                        super.insertString(offset, string, attr);

                    }

                } else {
                    Toolkit.getDefaultToolkit().beep();

                }
            }

            /**
             * Only insert the new text if the maximum length is not exceeded
             *
             * @throws BadLocationException
             * @see javax.swing.text.Document#replace(int, int, String, AttributeSet)
             */
            public final void replace(int offset, int length, String string,
                                      AttributeSet attr)
                    throws BadLocationException {

                // The replaced span is subtracted because it is removed before the new text goes
                // in. For example, with limit 5 and length 5, replacing 2 characters with "xy"
                // gives 5 and is allowed. Null text counts as zero, so a pure deletion always
                // passes.
                if ((getLength()
                     + (string == null ? 0 : string.length())
                     - length) <= limit) {
                    super.replace(offset, length, string, attr);

                } else {
                    Toolkit.getDefaultToolkit().beep();

                }
            }
        });
    }
}
