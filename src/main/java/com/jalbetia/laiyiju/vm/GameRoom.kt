/*
 * Holds one game room as nullable fields, mostly strings, with the owner and players as
 * SimpleUserInfo, and maps its numeric game mode to an icon.
 */
package com.jalbetia.laiyiju.vm

import com.jalbetia.laiyiju.R

import java.io.Serializable

data class GameRoom(
    var  dCreation:String ?=null,
    var id :String?=null,
    var nCurrPerson:String?=null,
    var nPerson:String?=null,
    var nStatus:String?=null,
    var nGame:String?=null,
    var nType:String?=null,
    var sGameName:String?=null,
    var sName:String?=null,
    var sPwd:String?=null,
    var sRoomNum:String?=null,
    var nGround:String ?=null,
    var chatGroupId:String?=null,
    var nOwner:SimpleUserInfo ?=null,
    var nGameMode:Int?=null,
    var person:ArrayList<SimpleUserInfo>?=null,
    var nTeam:Int ?=null
):Serializable{
    fun getDisplayMode(){
    }

    fun getModeIcon():Int{
       // Modes 1 to 6 each pick a mipmap icon; a null or any other mode returns 0, which Android
       // never uses as a resource id, so callers should check for it.
       return when(nGameMode){
            1->R.mipmap.luandou
            2->R.mipmap.v1
            3->R.mipmap.v2
            4->R.mipmap.v3
            5->R.mipmap.v4
            6->R.mipmap.hezuo
            else->0
        }
    }
}
