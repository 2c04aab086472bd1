/*
 * Loads the home page, game details, game categories and paged game lists, and sends subscribe or
 * unsubscribe requests for a game. Each result goes to its own StateLiveData for observers. The
 * paged list reads scene, cateId and keyword when load runs, so set them first.
 */
package com.jalbetia.laiyiju.vm

import com.lxj.androidktx.livedata.StateLiveData
import com.lxj.androidktx.okhttp.get
import com.lxj.androidktx.okhttp.http
import com.lxj.androidktx.okhttp.post
import com.jalbetia.laiyiju.global.BaseResponse
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class GameVM : PagerListVM<Game>(){
    val homeResult = StateLiveData<HomeData>()
    val gameDetail = StateLiveData<GameDetail>()
    var cateId = ""
    var keyword = ""
    /**
     * Decides which endpoint load uses. Only the three companion constants are matched.
     */
    var scene = ImGameList

    companion object{
        const val ImGameList = "ImGameList"
        const val CateList = "CateList"
        const val Search = "Search"
    }

    fun getHomeData(){
        homeResult.launchAndSmartPost(true){ HomeDataFetch().fetch() }
    }

    fun uploadBannerClick(bannerId:Int){
        // The request is launched and its result is not posted to any LiveData.
        GlobalScope.launch {
            com.jalbetia.laiyiju.vm.uploadBannerClick(bannerId)
        }
    }

    fun getGameDetail(id:String?){
        gameDetail.launchAndSmartPost{
            val res = "game/detail/gameDtl".http().params(mapOf("id" to id)).get<BaseResponse<GameDetail>>().await()
            // A response flagged as error posts its msg and returns null. A null response skips
            // this branch and yields null.
            if(res != null && res.isError()){
                gameDetail.postError(res.msg)
                return@launchAndSmartPost null
            }
            res?.model
        }
    }

    override fun load() {
        listData.postLoading()
        GlobalScope.launch {
            val param = hashMapOf<String,Any>("pageNum" to page,"pageSize" to pageSize)
            // CateList adds "cls" = cateId and Search adds "content" = keyword to the page
            // parameters. Any other scene value leaves the url empty.
            val url = when(scene){
                ImGameList -> "game/list/page"
                CateList -> { param["cls"] = cateId;"game/list/games" }
                Search -> { param["content"] = keyword;"game/list/search" }
                else -> ""
            }
            val res = url.http().params(param).get<BaseResponse<ListWrapper<Game>>>().await()
            // A failed request gives a null res, so processData receives null.
            processData(res?.model)
        }
    }

    //  获取游戏分类
    val gameCates = StateLiveData<ArrayList<GameCate>>()
    fun loadGameCates(){
        gameCates.launchAndSmartPost{ getGameCates() }
    }


    //预约游戏
    val appointResult = StateLiveData<Int>()
    fun appointGame(gameId:String,position:Int){
        appointResult.launchAndSmartPost{
            val me = AppVM.userData.value
            // With no user loaded, me?.id.toString() sends the text "null" as nUid.
            val res = "game/subscribe/add".http().params(mapOf("nUid" to me?.id.toString(),"nGame" to gameId),true).post<BaseResponse<Any>>().await()
            if(res != null && res.isError()){
                appointResult.postError(res.msg)
                return@launchAndSmartPost null
            }
            // Returns the caller's list index so observers know which item changed.
            position
        }
    }
    //取消预约
    val unappointResult = StateLiveData<Int>()
    fun unappointGame(gameId:String,position:Int){
        unappointResult.launchAndSmartPost{
            val me = AppVM.userData.value
            // Same request as appointGame, sent to the delete endpoint.
            val res = "game/subscribe/del".http().params(mapOf("nUid" to me?.id.toString(),"nGame" to gameId),true).post<BaseResponse<Any>>().await()
            if(res != null && res.isError()){
                unappointResult.postError(res.msg)
                return@launchAndSmartPost null
            }
            position
        }
    }
}
