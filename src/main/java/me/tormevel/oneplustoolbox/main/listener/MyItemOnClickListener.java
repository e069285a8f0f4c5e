/*
 * Callback that receives the adapter position of a tapped or long-pressed row.
 */
package me.tormevel.oneplustoolbox.main.listener;

public interface MyItemOnClickListener {
    void onItemClickListener(int position);

    void onItemLongClickListener(int position);
}
