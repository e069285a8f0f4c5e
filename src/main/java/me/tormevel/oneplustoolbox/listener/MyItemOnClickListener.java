/*
 * Callback contract that reports short and long presses on an item, identified only by its integer
 * position.
 */
package me.tormevel.oneplustoolbox.listener;

/**
 * Item监听器
 */
public interface MyItemOnClickListener {
    void onItemClickListener(int position);

    void onItemLongClickListener(int position);
}
