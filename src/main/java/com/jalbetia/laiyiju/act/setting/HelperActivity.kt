/*
 * Shows a list of help documents from SystemVM.helperDocs on a screen wrapped in a StateLayout.
 * initData starts the request, and initView ties the layout's loading, error and success states to
 * that data. A retry from the error page sends the request again. On success, each document
 * becomes one row showing its title, and tapping the row opens the document's content in a web
 * page.
 */
package com.jalbetia.laiyiju.act.setting

import androidx.recyclerview.widget.RecyclerView
import com.lxj.androidktx.base.WebActivity
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.divider
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.core.vertical
import com.lxj.androidktx.widget.ShapeTextView
import com.lxj.statelayout.StateLayout
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.BaseTitleActivity
import com.jalbetia.laiyiju.global.Const
import com.jalbetia.laiyiju.vm.SystemVM

class HelperActivity : BaseTitleActivity() {

    override fun getBodyLayout() = R.layout.list

    override fun initData() {
        SystemVM.getHelperDocs()
    }

    override fun initView() {
        super.initView()

        // Nothing is bound until helperDocs reports success, so the list is built only from loaded
        // data.
        findViewById<StateLayout>(R.id.stateLayout).run {
            //点击错误页时重新加载帮助文档
            config(retry = { SystemVM.getHelperDocs() })
            observeState(
                this@HelperActivity, SystemVM.helperDocs,
                onSuccess = {
                    this@HelperActivity.findViewById<RecyclerView>(R.id.rv).run {
                        vertical().divider(Const.ListDivider)
                        bindData(SystemVM.helperDocs.value!!, R.layout.adapter_helper_doc) { holder, bean, pos ->
                            holder.itemView.run {
                                (this as ShapeTextView).text = bean.sTitle
                                click {
                                    // The document's text is passed as page content, with its
                                    // title used as the page title.
                                    WebActivity.start(bean.sTitle, content = bean.sContent)
                                }
                            }
                        }
                    }
                },
            )
        }
        setupTitleBar("帮助")
    }
}
