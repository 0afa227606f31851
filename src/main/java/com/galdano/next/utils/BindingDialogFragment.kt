/*
 * Base dialog fragment that inflates a view binding through the given function and keeps it only
 * while the view exists. After the view is made, it runs two hooks for subclasses: onViewBound on
 * the binding, then launchJobs with the view's lifecycle scope.
 */
package com.galdano.next.utils

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBinding
import kotlinx.coroutines.CoroutineScope

abstract class BindingDialogFragment<B : ViewBinding>(private val inflate: (LayoutInflater, ViewGroup?, Boolean) -> B) :
    DialogFragment() {
    var binding: B? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflate(inflater, container, false).also { binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding?.onViewBound(null)
        // Jobs started here are cancelled when the view is destroyed.
        launchJobs(viewLifecycleOwner.lifecycleScope)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so the views are not held after the view is gone; binding is null outside the
        // view's lifetime.
        binding = null
    }

    open fun B.onViewBound(backPressedCallback: OnBackPressedCallback?) {}

    open fun launchJobs(scope: CoroutineScope) {}
}
