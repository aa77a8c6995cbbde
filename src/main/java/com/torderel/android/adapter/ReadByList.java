/*
 * Holds reviewers and adds totalCount, a count kept separately from size().
 */
package com.torderel.android.adapter;

import com.torderel.android.model.Reviewer;

import java.util.ArrayList;

public class ReadByList extends ArrayList<Reviewer> {

    public int totalCount;

}
