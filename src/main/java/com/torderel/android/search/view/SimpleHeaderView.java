/*
 * Binds a section header's TextView and shows a pluralized result count in it. The count is kept
 * in a field, so a value set before binding is shown once onBindHeader runs.
 */
package com.torderel.android.search.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.equiis.collaborator.R;

import sectioned.recycler.adapter.HeaderSection;

public class SimpleHeaderView implements HeaderSection.ViewBinder {
  @BindView(R.id.tv_header) TextView header;
  private int count;

  @Override public void onBindHeader(View simplestHeader, ViewGroup viewGroup) {
    ButterKnife.bind(this, simplestHeader);
    setCount(count);
  }

  public void setCount(int count) {
    this.count = count;

    // Until onBindHeader has bound the view, header is null and only the count is stored.
    if (header != null) {
      header.setText(header.getContext().getResources().getQuantityString(
          R.plurals.result,
          count,
          count
      ));
    }
  }

}
