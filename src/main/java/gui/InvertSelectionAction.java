/*
 * Replaces the file list's selection with its complement: every unselected row becomes selected
 * and every selected row is cleared.
 */
package gui;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;

import util.LogPrintStream;

public final class InvertSelectionAction extends AbstractAction
{
    final Toolbar toolbar;

    InvertSelectionAction(Toolbar toolbar)
    {
        this.toolbar = toolbar;
    }

    public final void actionPerformed(ActionEvent evt)
    {
        LogPrintStream.logTagged("MainFrame", "ActionInvertSelection");

        ArrayList newSelection = new ArrayList();

        for (int i = 0; i < toolbar.getListModel().getSize(); i++)
        {
            if (!toolbar.getFileList().isSelectedIndex(i))
            {
                newSelection.add(new Integer(i));
            }
        }

        // setSelectedIndices needs an int array, so the boxed indices are copied out. With five
        // rows and {1, 3} selected, the result is {0, 2, 4}.
        int[] indInts = new int[newSelection.size()];

        for (int i = 0; i < newSelection.size(); i++)
        {
            indInts[i] = ((Integer) newSelection.get(i)).intValue();
        }

        toolbar.getFileList().setSelectedIndices(indInts);
    }
}
