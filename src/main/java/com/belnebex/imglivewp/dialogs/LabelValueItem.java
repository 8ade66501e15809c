package com.belnebex.imglivewp.dialogs;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One row of a list dialog: the label shown and the value reported when it is picked. Serializable
 * so a list of them travels in the dialog fragment's arguments.
 */
@SuppressWarnings("serial")
public class LabelValueItem implements Serializable {

	public final int value;
	public final String label;

	public LabelValueItem(int value, String label) {
		this.value = value;
		this.label = label;
	}

	/**
	 * Builds one item per label, in the labels' order, through the creator.
	 */
	public static <T> ArrayList<LabelValueItem> createList(T[] labels, ItemCreator<T> creator) {
		ArrayList<LabelValueItem> items = new ArrayList<LabelValueItem>(labels.length);
		for (int i = 0; i < labels.length; i++) {
			items.add(creator.create(i, labels[i]));
		}
		return items;
	}

	public interface ItemCreator<T> extends Serializable {
		LabelValueItem create(int index, T label);
	}
}
