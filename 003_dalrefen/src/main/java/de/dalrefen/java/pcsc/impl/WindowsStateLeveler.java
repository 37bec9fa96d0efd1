/*
 * Maps reader states 1 through 6 to 2, 4, 12, 20, 52 and 84; any other input, including 0 or
 * negatives, gives 1.
 */
package de.dalrefen.java.pcsc.impl;

import de.dalrefen.java.pcsc.ReaderStateLeveler;

public class WindowsStateLeveler implements ReaderStateLeveler {

	@Override
	public int toLeveledState(int state) {
		switch (state) {
		case 1:
			return 2;
		case 2:
			return 4;
		case 3:
			return 12;
		case 4:
			return 20;
		case 5:
			return 52;
		case 6:
			return 84;
		default:
			return 1;

		}

	}

}
