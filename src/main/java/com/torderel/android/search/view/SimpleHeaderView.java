package com.torderel.android.search.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.equiis.collaborator.R;

import e.a.a.b_2;

public class SimpleHeaderView implements b_2.b_3 {
  @BindView(R.id.tv_header) TextView header;
  private int count;

  /**
   * Binds the header first, then reapplies the stored count, because setCount only records the
   * value while header is still null.
   */
  @Override public void a(View simplestHeader, ViewGroup viewGroup) {
    ButterKnife.bind(this, simplestHeader);
    setCount(count);
  }

  /**
   * The count both selects the plural form and fills the number, so 1 and 5 read differently.
   */
  public void setCount(int count) {
    this.count = count;

    if (header != null) {
      header.setText(header.getContext().getResources().getQuantityString(
          R.plurals.result,
          count,
          count
      ));
    }
  }

}
