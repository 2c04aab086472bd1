// Stand-in for XPopup's SimpleCallback (com.lxj.xpopup.interfaces); Java so that overrides may take BasePopupView or BasePopupView?.
package com.lxj.xpopup.interfaces;

import com.lxj.xpopup.core.BasePopupView;

public class SimpleCallback {
    /** Returns true when the back press is consumed and the popup stays. */
    public boolean onBackPressed(BasePopupView popupView) { return false; }
}
