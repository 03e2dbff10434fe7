/*
 * Binds the layout's android.R.id.list view, which must be this package's ListView, and an
 * optional android.R.id.empty view on each content change, and forwards list changes to the
 * onListChanged hook. When no list exists at restore time, a styled ListView becomes the entire
 * content.
 */
package com.taltelio.android.wp7ui.app;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListAdapter;

import com.taltelio.android.wp7ui.widget.AdapterView;
import com.taltelio.android.wp7ui.widget.ListView;

public class WPListActivity extends WPActivity {
  protected ListView listView;
  protected ListAdapter adapter;
  private Handler listHandler = new Handler();
  private boolean contentLoaded = false;

  /**
   * Posted after every content change and removed in onDestroy so it cannot run on a destroyed
   * activity.
   */
  private Runnable focusRunnable = new Runnable() {
    public final void run() {listView.focusableViewAvailable(listView);}
  };

  protected void onRestoreInstanceState(Bundle savedState) {
    ensureListView();
    super.onRestoreInstanceState(savedState);
  }

  protected void onDestroy() {
    listHandler.removeCallbacks(focusRunnable);
    super.onDestroy();
  }

  public void onContentChanged() {
    super.onContentChanged();
    View view = findViewById(android.R.id.empty);
    listView = (ListView) findViewById(android.R.id.list);
    // A layout without a list view makes setContentView fail with this exception.
    if ( listView == null ) throw new RuntimeException(StringDecoder.decode(""));
    if ( view != null ) {
      listView.setEmptyView(view);
    }
    listView.setOnChangeListener(changeListener);
    // On later content changes the adapter already held is set on the newly found list view.
    if ( contentLoaded ) {
      ListAdapter adapter = this.adapter;
      synchronized (this) {
        ensureListView();
        this.adapter = adapter;
        listView.setListAdapter(adapter);
      }
    }

    listHandler.post(focusRunnable);
    contentLoaded = true;
  }

  private AdapterView.OnChangeListener changeListener = new AdapterView.OnChangeListener() {
    public final void onChanged() {
      onListChanged();
    }
  };

  protected void onListChanged() {}
  /**
   * Builds a default styled list only when none is bound yet, making it the entire content view.
   */
  private void ensureListView() {
    if (listView == null) {
      listView = new ListView(this);
      listView.applyStyle();
      listView.setId(android.R.id.list);
      setContentView(listView);
    }
  }
}
