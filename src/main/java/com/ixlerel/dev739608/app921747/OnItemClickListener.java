/*
 * The click callback for list and grid adapters.
 */
package com.ixlerel.dev739608.app921747;

/**
 * Told the adapter position of a tapped list or grid entry.
 */
public interface OnItemClickListener {
    void onItemClick(int position);
}
