package gui;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * This class renders a cell in the Item list panel.<br>
 * It needs an object which at least implements the getThumbnail() method, which returns an icon (or none).
 */
public class ItemListRenderer extends JLabel implements ListCellRenderer {
  /**
   * Return a component that has been configured to display the specified
   * value. That component's paint method is then called to "render" the cell.
   * If it is necessary to compute the dimensions of a list because the list
   * cells do not have a fixed size, this method is called to generate a
   * component on which getPreferredSize can be invoked.
   *
   * @param list The JList we're painting.
   * @param value The value returned by list.getModel().getElementAt(index).
   * @param index The cells index.
   * @param isSelected True if the specified cell was selected.
   * @param cellHasFocus True if the specified cell has the focus.
   * @return A component whose paint() method will render the specified value.
   */
  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      ThumbnailItem item;
      Icon icon;

      // Every value supplies text through toString. Only the icon needs a ThumbnailItem.
      setText(value.toString());
      try {
          // A value that is not a ThumbnailItem throws here and is shown with no icon.
          item = (ThumbnailItem)value;
          icon = item.getThumbnail();

          setIcon(icon);
      } catch (Exception ex) {
          setIcon(null);
      }

      if (isSelected) {
          setBackground(list.getSelectionBackground());
          setForeground(list.getSelectionForeground());
      }
      else {
          setBackground(list.getBackground());
          setForeground(list.getForeground());
      }

      setEnabled(list.isEnabled());
      setFont(list.getFont());
      // Must be opaque, otherwise the selection and list backgrounds set above are not painted.
      setOpaque(true);

      // This one label is returned for every cell, so each call has to set all of its properties
      // again.
      return this;
  }

}
