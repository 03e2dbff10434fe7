package com.taltelio.android.wp7ui.widget;

/** Marks an adapter that flattens an expandable list; the fast scroller leaves such lists alone. */
abstract class ExpandableListConnector extends android.widget.BaseAdapter {
}
