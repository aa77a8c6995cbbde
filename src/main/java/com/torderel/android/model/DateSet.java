/*
 * Groups a due, a release and a reported Date, each of which is null until its setter is called.
 */
package com.torderel.android.model;

import java.util.Date;

public class DateSet {
	private Date dueDate;
	private Date releaseDate;
	private Date reportedDate;

	public Date getDueDate() {
		return dueDate;
	}

	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}

	public Date getReleaseDate() {
		return releaseDate;
	}

	public void setReleaseDate(Date releaseDate) {
		this.releaseDate = releaseDate;
	}

	public Date getReportedDate() {
		return reportedDate;
	}

	public void setReportedDate(Date reportedDate) {
		this.reportedDate = reportedDate;
	}

	
}
