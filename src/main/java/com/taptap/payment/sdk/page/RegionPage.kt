/*
 * Shows a full-screen list of regions that the user can browse by letter, search, and pick from.
 * When the view is created it wires up the lists and listeners and calls refreshPage, which
 * fetches regions on an IO coroutine and fills both the letter index and the grouped list. Tapping
 * a region in either the grouped list or the search results opens a confirm dialog. Confirming
 * saves the region through the page view model, publishes it on the activity view model and
 * navigates up. The dialog's visibility and the clicked region are kept in the view model, so the
 * dialog can be reopened after the view is recreated.
 */
package com.taptap.payment.sdk.page

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.taptap.payment.sdk.R
import com.taptap.payment.sdk.activity.base.MVVMFragment
import com.taptap.payment.sdk.activity.base.ViewModelArgument
import com.taptap.payment.sdk.activity.base.ViewModelArgumentForActivity
import com.taptap.payment.sdk.activity.base.get
import com.taptap.payment.sdk.adapter.IndexAdapter
import com.taptap.payment.sdk.adapter.RegionAdapter
import com.taptap.payment.sdk.model.PaymentActivityViewModel
import com.taptap.payment.sdk.model.RegionPageViewModel
import com.taptap.payment.sdk.net.bean.REGION
import com.taptap.payment.sdk.utils.DensityUtils
import com.taptap.payment.sdk.utils.report
import com.taptap.payment.sdk.widget.LoadingWidget
import com.taptap.payment.track.TapPaymentBusinessTrack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest

internal class RegionPage

  :
  MVVMFragment(
    R.layout.page_region,
    ViewModelArgumentForActivity(0, PaymentActivityViewModel::class.java),
    ViewModelArgument(0, RegionPageViewModel::class.java)
  ) {

  // Shared with the host activity; the confirm flow writes the chosen region to its updateRegion.
  private val activityViewModel: PaymentActivityViewModel by lazy {
    get(PaymentActivityViewModel::class)
  }

  // Page-scoped state that outlives the view: page state, search text, the clicked region and
  // whether the dialog was showing.
  private val viewModel: RegionPageViewModel by lazy {
    get(RegionPageViewModel::class)
  }

  var closeView: ImageView? = null

  var searchView: AppCompatEditText? = null
  var indexView: RecyclerView? = null

  var searchRegionListView: RecyclerView? = null
  var regionListView: RecyclerView? = null
  // Lottie overlay shown while a region change is being saved; only switchUpdateRegionLoading
  // toggles it.
  private var updateRegionLoadingWidget: LottieAnimationView? = null
  var loadingWidget: LoadingWidget? = null

  private val indexAdapter by lazy(LazyThreadSafetyMode.NONE) {
    IndexAdapter()
  }

  private val regionListAdapter by lazy(LazyThreadSafetyMode.NONE) {
    RegionAdapter()
  }

  // Holds the current confirm dialog so showDialog can skip opening a second one and onDestroyView
  // can record and dismiss it.
  private var dialog : PaymentRegionConfirmDialog ?= null

  // Also used as the loading widget's retry action, so each retry builds the lists again from a
  // fresh fetch.
  private fun refreshPage() {
    viewModel.pageSate.value = LoadingWidget.PageState.Loading
    lifecycleScope.launch(Dispatchers.IO) {
      try {
        val regions = viewModel.fetchRegions()

        val index = mutableListOf<String>()
        val regionList = mutableListOf<RegionAdapter.BaseRegionBindingData>()

        // Sorting by id first matters because groupBy keeps the order in which keys first appear,
        // so the headers come out in ascending order.
        if (regions.size > 1) {
          regions.sortBy { region ->
            region.id
          }
        }

        // 两个状态转换 Region -> Region Group -> Region Binding Data
        // 1. 获取数据 Group By 标签
        // 2. set 字段 to binding data
        val regionGroupByFirstTag = regions.groupBy { region ->
          (region.id?.firstOrNull() ?: "#").toString()
        }

        // Builds a flat list with a header row before each group's items. The example above
        // becomes [C, CA, CN, U, US], with the index [C, U].
        for (group in regionGroupByFirstTag) {
          index.add(group.key)
          regionList.add(
            RegionAdapter.RegionIndexBindingData(group.key)
          )
          regionList.addAll(group.value.map { region ->
            RegionAdapter.RegionItemBindingData(region)
          })
        }

        // Adapters and page state are view-side objects, so they are only touched after switching
        // back to the main thread.
        withContext(Dispatchers.Main) {
          viewModel.pageSate.value = LoadingWidget.PageState.Completed
          TapPaymentBusinessTrack.RegionPage.pageView()
          indexAdapter.setList(index)
          regionListAdapter.setList(regionList)
        }
      } catch (e: Exception) {
        // Any failure in the fetch or the grouping ends in the Failed state, which lets the
        // loading widget offer a retry.
        report(e)

        withContext(Dispatchers.Main) {
          viewModel.pageSate.value = LoadingWidget.PageState.Failed
        }
      }
    }
  }

  private fun showDialog(region: REGION){
    // Guards against stacking dialogs when a second item is tapped while one is already open.
    if (dialog != null && dialog!!.isShowing) {
      return
    }
    val context = requireContext()

    // The first callback handles cancel and only records tracking. The second handles confirm and
    // does the save.
    dialog = PaymentRegionConfirmDialog(context, region.name, {
      TapPaymentBusinessTrack.RegionPage.clickConfirmDialogButton("cancel_button", region.id)
    }, {
      switchUpdateRegionLoading(true)
      // run in workThread
      lifecycleScope.launch(Dispatchers.IO) {
        try {
          // The save runs on the IO dispatcher. Navigation happens only after it returns, and the
          // confirm tracking event fires only on success.
          viewModel.setUserRegion(region)
          activityViewModel.updateRegion.value = region

          withContext(Dispatchers.Main) {
            switchUpdateRegionLoading(false)
            findNavController().navigateUp()
            TapPaymentBusinessTrack.RegionPage.clickConfirmDialogButton("confirm_button", region.id)
          }
        } catch (e: Exception) {
          report(e)
          withContext(Dispatchers.Main) {
            switchUpdateRegionLoading(false)
            // On failure the user stays on the page with the list intact and sees a long toast.
            Toast.makeText(this@RegionPage.context, getString(R.string.page_region_change_region_failed), Toast.LENGTH_LONG).show()
          }
        }
      }
    })

    TapPaymentBusinessTrack.RegionPage.viewConfirmDialog()
    dialog?.show()
  }

  // Hiding also cancels the animation so it doesn't keep running while hidden.
  fun switchUpdateRegionLoading(isShow: Boolean) {
    if (isShow) {
      updateRegionLoadingWidget?.visibility = View.VISIBLE
      updateRegionLoadingWidget?.playAnimation()
    } else {
      updateRegionLoadingWidget?.visibility = View.GONE
      updateRegionLoadingWidget?.cancelAnimation()
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    val view = super.onCreateView(inflater, container, savedInstanceState)
    loadingWidget = view.findViewById(R.id.loading_widget)
    // Both the root view and the loading widget are stretched to the full screen height.
    val height = DensityUtils.getScreenHeight(requireContext())
    view.layoutParams?.apply {
      this.height = height
    }
    loadingWidget?.layoutParams?.apply {
      this.height = height
    }
    return view
  }

  override fun onDestroyView() {
    TapPaymentBusinessTrack.RegionPage.pageTime()
    // This must be read before dismiss(), which would otherwise make isShowing false.
    // onViewCreated uses the saved flag to reopen the dialog.
    viewModel.confirmDialogIsShow = dialog?.isShowing
    dialog?.dismiss()
    // Clears the save overlay in case the view is torn down while a region change is still
    // running.
    switchUpdateRegionLoading( false)
    super.onDestroyView()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    closeView = view.findViewById(R.id.close)
    searchView = view.findViewById(R.id.search)
    indexView = view.findViewById(R.id.index)
    regionListView = view.findViewById(R.id.region_list)
    searchRegionListView = view.findViewById(R.id.search_region_list)
    updateRegionLoadingWidget = view.findViewById(R.id.update_region_loading)

    loadingWidget?.setRefreshListener {
      refreshPage()
    }

    val layoutManager = LinearLayoutManager(requireContext())
    regionListView?.layoutManager = layoutManager

    // Registered with enabled set to false, so the dispatcher skips this callback when handling
    // back presses unless it is enabled.
    requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, false) {
      findNavController().navigateUp()
    }

    closeView?.setOnClickListener {
      findNavController().navigateUp()
    }

    regionListView?.adapter = regionListAdapter

    searchRegionListView?.layoutManager = LinearLayoutManager(requireContext())
    val searchRegionListAdapter = RegionAdapter()
    searchRegionListView?.adapter = searchRegionListAdapter

    // A single listener is shared by the grouped list and the search results, so both paths record
    // the clicked region before opening the dialog.
    val searchRegionListAdapterOnItemClickListener = object : RegionAdapter.OnItemClickListener {
      override fun onItemClick(region: REGION) {
        viewModel.clickRegion = region
        TapPaymentBusinessTrack.RegionPage.clickRegionItem(region.id)
        showDialog(region)
      }
    }

    // Restores a dialog that was open when the previous view was destroyed, using the region saved
    // in clickRegion.
    if (viewModel.confirmDialogIsShow == true) {
      viewModel.clickRegion?.let { region ->
        showDialog(region)
      }
    }
    regionListAdapter.setOnItemClickListener(searchRegionListAdapterOnItemClickListener)
    searchRegionListAdapter.setOnItemClickListener(searchRegionListAdapterOnItemClickListener)

    // collectLatest drops handling of an older state once a newer one arrives, so the widget
    // always shows the latest page state.
    viewLifecycleOwner.lifecycleScope.launchWhenStarted {
      viewModel.pageSate.collectLatest {
        loadingWidget?.switchState(it)
      }
    }

    // A non-empty query swaps the grouped list and index for the search results. INVISIBLE keeps
    // their layout space.
    viewModel.searchText.observe(viewLifecycleOwner) {
      if (TextUtils.isEmpty(it)) {
        regionListView?.visibility = View.VISIBLE
        searchRegionListView?.visibility = View.INVISIBLE
        indexView?.visibility = View.VISIBLE
      } else {
        regionListView?.visibility = View.INVISIBLE
        searchRegionListView?.visibility = View.VISIBLE
        indexView?.visibility = View.INVISIBLE
      }
    }

    searchView?.addTextChangedListener(object: TextWatcher {
      var job: Job? = null
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
      }

      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
      }

      override fun afterTextChanged(s: Editable?) {
        val text = s?.toString() ?: ""

        // Posting an empty string is what switches back to the grouped list. The early return then
        // skips filtering, and the stale search results stay hidden.
        viewModel.searchText.postValue(text)

        if (text.isEmpty()) {
          return
        }

        // Cancels any filter still running so that results for older text don't overwrite newer
        // ones.
        if (job != null && job?.isActive == true) {
          job?.cancel()
        }

        job = lifecycleScope.launch(Dispatchers.Default) {
          val searchRegionList = mutableListOf<RegionAdapter.BaseRegionBindingData>()
          // Matches a case-insensitive substring of either name or id. For example, "cn" matches
          // the id CN as well as any name containing "cn".
          viewModel.regions.forEach { region ->
            if (region.name?.contains(text, true) == true || region.id?.contains(text, true) == true) {
              searchRegionList.add(RegionAdapter.RegionItemBindingData(region))
            }
          }

          withContext(Dispatchers.Main) {
            searchRegionListAdapter.setList(searchRegionList)
          }
        }
      }
    })

    indexView?.layoutManager = LinearLayoutManager(requireContext())
    indexView?.adapter = indexAdapter
    indexView?.addOnItemTouchListener(object: RecyclerView.SimpleOnItemTouchListener() {
      override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        // Only press and drag are handled, so sliding a finger along the index keeps jumping the
        // list.
        if (e.action != MotionEvent.ACTION_MOVE && e.action != MotionEvent.ACTION_DOWN) {
          return false
        }
        val childView = rv.findChildViewUnder(e.x, e.y) ?: return false
        val position = rv.getChildAdapterPosition(childView)
        // Index adapter items are the group keys built in refreshPage, so each one names a section
        // of the grouped list.
        val data = (indexAdapter.data[position] as String)
        Runnable {
          val scrollPosition = regionListAdapter.getPositionForSection(data)
          // An offset of 0 puts the section header at the top of the list.
          layoutManager.scrollToPositionWithOffset(scrollPosition, 0)
        }.run()
        // Returning false keeps the event from being intercepted, so the index list still receives
        // its own touches.
        return false
      }
    })

    closeView?.setOnClickListener {
      findNavController().navigateUp()
    }

    refreshPage()
  }

  companion object {
    /**
     * Constant name for this page, presumably for logging or lookups elsewhere.
     */
    const val TAG = "RegionPage"


  }
}
