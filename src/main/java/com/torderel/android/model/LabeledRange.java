/*
 * Plain value holder pairing a label and an optional note with a position and start and end
 * bounds, all set only through the constructors; the empty constructor leaves the ints zero and
 * the strings null.
 */
package com.torderel.android.model;

public class LabeledRange {
	private int	start,
				end,
				position;
	private String label,
					note;
    
	public String getNote() {
		return note;
	}
	public int getEnd() {
		return end;
	}

	public String getLabel() {
		return label;
	}

	public int getPosition() {
		return position;
	}

	public LabeledRange () {
		
	}
	
	public LabeledRange (String label, int position, int start, int end) {
		this.start = start;
		this.end = end;
		this.position = position;
		this.label = label;
	}
	
	public LabeledRange (String label, int position, int start, int end, String note) {
		this (label, position, start, end);
		this.note = note;
	}
}
