/*
 * Searches games by keyword through the shared GameVM, which is switched to its Search scene when
 * the view is set up. A text watcher on the input hides the state layout while the field is empty
 * and shows it once there is text. Tapping the search button stores the trimmed keyword on the
 * view model and passes the list, refresh and state views to bindRecyclerView. The RecyclerView
 * adapter is bound once, at setup, to the view model's list data. Each row shows the game's icon
 * and name and opens the game's H5 page when tapped.
 */
package com.jalbetia.laiyiju.act.game

import android.text.Editable
import android.text.TextWatcher
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.AdaptScreenUtils
import com.lxj.androidktx.base.AdaptActivity
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.divider
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.vertical
import com.lxj.androidktx.core.visible
import com.lxj.androidktx.widget.EditLayout
import com.lxj.statelayout.StateLayout
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.global.Const
import com.jalbetia.laiyiju.global.Util
import com.jalbetia.laiyiju.vm.Game
import com.jalbetia.laiyiju.vm.GameVM

class SearchGameActivity : AdaptActivity() {

    override fun getLayoutId() = R.layout.activity_search_game

    override fun initData() {

    }

    val gameVM by lazy { getVM<GameVM>() }

    override fun initView() {
        // This is set during setup, before the search button can be tapped, so every
        // bindRecyclerView call runs with the Search scene in place.
        gameVM.scene = GameVM.Search

        findViewById<ImageView>(R.id.back).click {
            finish()
        }

        findViewById<EditLayout>(R.id.etLayout).editText.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Clearing the field hides the state layout along with whatever it shows. Typing
                // again shows it before any new search runs.
                if (s.isNullOrEmpty()) findViewById<StateLayout>(R.id.stateLayout).gone()
                else findViewById<StateLayout>(R.id.stateLayout).visible()
            }
        })

        findViewById<TextView>(R.id.tvSearch).click {
            val keyword = findViewById<EditLayout>(R.id.etLayout).editText.text.toString().trim()
            // Input made only of whitespace trims to an empty string and is ignored, so the
            // previous keyword and list stay as they are.
            if (keyword.isEmpty()) return@click

            gameVM.keyword = keyword
            // This runs on every tap, so each search binds the views to the view model again.
            gameVM.bindRecyclerView(
                this,
                findViewById(R.id.recyclerView),
                findViewById(R.id.smartRefresh),
                findViewById(R.id.stateLayout)
            )
        }

        //RecyclerView
        findViewById<RecyclerView>(R.id.recyclerView).vertical().divider(Const.ListDivider).bindData<Game>(
            gameVM.listData.value!!,
            R.layout.adapter_search_game
        ) { holder, game, pos ->

            if (!game.urls.isNullOrEmpty()) {
                // The icon comes from the first entry in urls only, with a corner radius of 8pt
                // converted to pixels for the adapted screen.
                holder.getView<ImageView>(R.id.icon)
                    .load(
                        game.urls!![0].url,
                        roundRadius = AdaptScreenUtils.pt2Px(8f)
                    )
            }
            holder.getView<TextView>(R.id.tvName).text = game.name
            holder.itemView.click {
                // The game's id goes into the page's query string, and its name is passed as the
                // second argument.
                Util.startH5("http://h5.example/static/game.html?hideNav=yes&id=${game.id}", game.name.toString())
            }
        }
    }
}
