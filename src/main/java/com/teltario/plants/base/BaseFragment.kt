package com.teltario.plants.base

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Fragment counterpart of BaseActivity: inflates the subclass layout, then once the view exists
 * calls initData, initView, initEvent and refreshData(0), in that order.
 */
abstract class BaseFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(setLayoutId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initData()
        initView()
        initEvent()
        refreshData(0)
    }

    protected abstract fun setLayoutId(): Int

    abstract fun initData()

    abstract fun initView()

    abstract fun initEvent()

    abstract fun refreshData(srl: Int)

    /**
     * Called by the host activity when its loading dialog closes.
     */
    open fun onDismissPd() {

    }
}
