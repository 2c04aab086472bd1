// Stand-in for AndroidKTX's SuperViewPager (com.lxj.androidktx.widget.pager): a ViewPager.
package com.lxj.androidktx.widget.pager

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

class SuperViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs)
