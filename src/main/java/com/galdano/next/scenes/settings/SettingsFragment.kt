/*
 * Shows a settings dialog whose title, subtitle and icon come from an activity-scoped
 * SettingsViewModel, and hosts a SettingsPageFragment in the navigationFragment container. The
 * page is created once in onCreate, added through the parent fragment manager on each resume,
 * removed on each pause, and dropped in onDestroy. launchJobs starts three IO-dispatcher
 * collectors that hand each value to onMainThread, which writes it into the binding.
 */
package com.galdano.next.scenes.settings

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.activityViewModels
import com.galdano.next.databinding.FragmentSettingsBinding
import com.galdano.next.utils.BindingDialogFragment
import com.galdano.next.utils.onMainThread
import com.galdano.sevenextv.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import models.Playlist
import models.PlaylistCategory.PlaylistCategoryType
import viewmodel.BackKeyListener
import viewmodel.SettingsViewModel

class SettingsFragment : BindingDialogFragment<FragmentSettingsBinding>(
	SettingsBindingInflater
) {

	companion object {
		const val DEFAULT_INDEX = 0;
	}

	private val viewModel by activityViewModels<SettingsViewModel>()

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		return super.onCreateDialog(savedInstanceState).apply {
			setOnKeyListener(BackKeyListener(this@SettingsFragment))
		}
	}

	override fun FragmentSettingsBinding.onViewBound(backPressedCallback: OnBackPressedCallback?) {
		// A TextView only scrolls a marquee while selected, so this matters only if the layout
		// sets marquee ellipsizing.
		subtitleText.isSelected = true
	}

	override fun launchJobs(scope: CoroutineScope){
		// Resolved here, on the main thread: on the IO threads each job could make its own instance
		val viewModel = viewModel
		scope.launch (Dispatchers.IO) {
			// collectLatest drops an unfinished block when a newer title arrives, and the
			// null-safe binding skips the write once the view is gone.
			viewModel.title.collectLatest { text -> onMainThread { binding?.titleText?.text = text } }
		}

		scope.launch (Dispatchers.IO) {
			viewModel.subtitle.collectLatest { text -> onMainThread { binding?.subtitleText?.text = text } }
		}

		scope.launch (Dispatchers.IO) {
			viewModel.icon.collectLatest { icon -> onMainThread{ binding?.iconImage?.setImageResource(icon) } }
		}
	}

	/**
	 * Nullable so onResume and onPause do nothing after onDestroy clears it.
	 */
	private var contentFragment : SettingsPageFragment? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		contentFragment = SettingsPageFragment()
	}

	override fun onResume() {
		super.onResume()

		val frag = contentFragment ?: return
		val fm = parentFragmentManager

		// The isAdded check keeps a second resume from adding the same instance twice, which the
		// fragment manager rejects with an exception.
		if(!frag.isAdded) fm.beginTransaction()
			.add(R.id.navigationFragment, frag, null)
			.commit()
	}

	override fun onPause() {
		val fm = parentFragmentManager
		val frag = contentFragment ?: return

		// Removed before super.onPause, so the page never outlives the dialog's visible period.
		if(frag.isAdded) fm.beginTransaction().remove(frag).commit()

		super.onPause()
	}

	override fun onDestroy() {
		super.onDestroy()

		contentFragment = null
	}

	/**
	 * Passed to the superclass constructor, and forwards the three arguments unchanged to the
	 * generated binding's inflate.
	 */
	object SettingsBindingInflater : Function3<LayoutInflater, ViewGroup?, Boolean, FragmentSettingsBinding> {
		override fun invoke(
			inflater: LayoutInflater,
			container: ViewGroup?,
			attachToRoot: Boolean
		): FragmentSettingsBinding {
			return FragmentSettingsBinding.inflate(inflater, container, attachToRoot)
		}
	}

	//	Paths
	sealed class CategoryPaths {

		class PlaylistCategoryPath : CategoryPaths() {
			companion object {
				/**
				 * Uses the categoryType's toString, so playlist id 5 with a type printing as X
				 * gives "/playlist/5/categories/X/".
				 */
				fun playlistCategoriesPath(playlist: Playlist, categoryType: PlaylistCategoryType) =
					"/playlist/${playlist.id}/categories/${categoryType}/"
			}
		}

	}

}
