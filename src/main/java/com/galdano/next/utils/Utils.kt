/*
 * Helpers that run code on the main dispatcher, plus a list diff callback.
 */
package com.galdano.next.utils

import androidx.leanback.widget.DiffCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Switches to the main dispatcher, runs the block, then returns its result to the caller's
 * context.
 */
suspend fun <T> runOnMain(block: suspend CoroutineScope.() -> T): T = withContext(Dispatchers.Main, block)

suspend fun onMainThread(block: () -> Unit) = runOnMain { block() }

val diffCallback = object : DiffCallback<Any>() {
    // Both checks use equals, so an item whose content changes counts as a different item.
    override fun areItemsTheSame(oldItem: Any, newItem: Any) = oldItem == newItem

    override fun areContentsTheSame(oldItem: Any, newItem: Any) = oldItem == newItem
}
