/*
 * Selects every row of the toolbar's file list with a single interval call.
 */
package gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import util.LogPrintStream;

/**
 * Selects all items in the file list.
 */
public final class SelectAllAction extends AbstractAction
{
    final Toolbar toolbar;

    SelectAllAction(Toolbar toolbar)
    {
        this.toolbar = toolbar;
        putValue(AbstractAction.NAME, Localizer.getString("main_SelectAll"));
    }

    public final void actionPerformed(ActionEvent evt)
    {
        LogPrintStream.logTagged("MainFrame", "ActionSelectAll");

        // The interval runs from row 0 through the last row, which is size minus one.
        toolbar.getFileList().setSelectionInterval(0, toolbar.getListModel().getSize() - 1);
    }
}
