/*
 * Holds a list of rows, set and read as a raw ArrayList.
 */
package ru.ep.sdo.common;

import java.util.ArrayList;

public class RowSet {

	private ArrayList rows;

	public ArrayList getRows() {
		return rows;
	}

	public void setRows(ArrayList row) {
		this.rows = row;
	}

}
