/*
 * Shows a modal single-choice list and returns the picked string. The call blocks in setVisible
 * until OK or Cancel disposes the dialog. The OK handler stores the selection in a one-element
 * array that the lambdas can write to, and that array is read after the dialog closes.
 */
package com.obrenor.kingdee.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * 模态列表选择对话框
 */
public class ListDialog {

	/**
	 * @return 选中的值，取消时为null
	 */
	public static String showDialog(Component frame, Component location, String label, String title,
			String[] values, String initial, String longValue) {
		// With a null frame the dialog has no owner. APPLICATION_MODAL is what makes setVisible
		// below block.
		final JDialog dialog = new JDialog(frame == null ? null : SwingUtilities.getWindowAncestor(frame), title,
				Dialog.ModalityType.APPLICATION_MODAL);
		final JList<String> list = new JList<String>(values);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// If initial is not among values, nothing is selected, and OK then returns null.
		list.setSelectedValue(initial, true);
		if (longValue != null) {
			// Sizes list cells from longValue instead of measuring every value.
			list.setPrototypeCellValue(longValue);
		}
		final String[] chosen = new String[1];
		JButton ok = new JButton("确定");
		ok.addActionListener(e -> {
			chosen[0] = list.getSelectedValue();
			dialog.dispose();
		});
		JButton cancel = new JButton("取消");
		cancel.addActionListener(e -> dialog.dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		dialog.getContentPane().add(new JLabel(label), BorderLayout.NORTH);
		dialog.getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocationRelativeTo(location);
		dialog.setVisible(true);
		// Cancel, or closing the window, leaves chosen[0] null.
		return chosen[0];
	}
}
