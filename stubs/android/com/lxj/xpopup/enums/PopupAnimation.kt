// Stand-in for XPopup's PopupAnimation (com.lxj.xpopup.enums): how a popup enters.
package com.lxj.xpopup.enums

enum class PopupAnimation { TranslateFromTop }
