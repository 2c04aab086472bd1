/*
 * Profile-editing screen that shows the current user's avatar, nickname, phone, gender, birthday
 * and zodiac from AppVM.userData and sends each edit through userVM.modifyUserInfo. Background
 * images live in imageList, whose last entry is always treated as the add button. The grid, the
 * picker results in onActivityResult and the upload observer in initData all edit that list and
 * then push it with updateBackgrounds. The picker request code picks the path: 0 for the avatar, 1
 * to add, 2 to replace. action and actionPosition remember what the pending picker result is for.
 */
package com.jalbetia.laiyiju.act.moment

import android.annotation.SuppressLint
import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.Observer
import com.blankj.utilcode.util.AdaptScreenUtils
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.lxj.androidktx.core.bindData
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.enableItemDrag
import com.lxj.androidktx.core.getVM
import com.lxj.androidktx.core.load
import com.lxj.androidktx.core.observeState
import com.lxj.androidktx.core.vertical
import com.lxj.androidktx.picker.ImagePicker
import com.lxj.xpopup.XPopup
import com.lxj.xpopupext.listener.TimePickerListener
import com.lxj.xpopupext.popup.TimePickerPopup
import com.jalbetia.laiyiju.R
import com.jalbetia.laiyiju.act.BaseTitleActivity
import com.jalbetia.laiyiju.pop.BottomPopup
import com.jalbetia.laiyiju.pop.EditPopup
import com.jalbetia.laiyiju.pop.GenderPopup
import com.jalbetia.laiyiju.vm.AppVM
import com.jalbetia.laiyiju.vm.UploadListVM
import com.jalbetia.laiyiju.vm.UserVM
import kotlinx.android.synthetic.main.activity_edit_info.*
import java.util.Calendar
import java.util.Date

/**
 * Description: 编辑资料
 */
class EditInfoActivity : BaseTitleActivity() {
    val userVM by lazy { getVM(UserVM::class.java) }
    val loadingPopupView by lazy {
        XPopup.Builder(this)
            .dismissOnTouchOutside(false)
            .asLoading("正在提交")
    }

    /**
     * 背景图片列表，最后一项为添加按钮
     */
    val imageList = arrayListOf<Any>(R.mipmap.moment_add_img)

    /**
     * Set to "add" or "replace" just before the picker opens with code 1 or 2; onActivityResult
     * reads it to decide whether the picked image is appended or overwrites an entry.
     */
    var action = ""

    /**
     * Index into imageList that a replace or delete applies to; stays -1 until a thumbnail is
     * tapped.
     */
    var actionPosition = -1

    override fun getBodyLayout() = R.layout.activity_edit_info

    @SuppressLint("SetTextI18n")
    override fun initView() {
        super.initView()
        setupTitleBar("编辑资料", showLine = false)

        AppVM.userData.observe(this, Observer {
            ivAvatar.load(it?.sPhoto, R.mipmap.def_avatar_round, isCircle = true)
            slName.rightTextView().text = it?.sNickName.toString()
            slPhone.rightTextView().text = it?.sPhone.toString()
            slGender.rightTextView().text = it?.getDisplaySex().toString()
            // Birthday and zodiac are joined by two spaces, and a missing sCons becomes an empty
            // string rather than text.
            slBirthday.rightTextView().text = "${it?.getDisplayBirthday()}  ${it?.sCons ?: ""}"
        },true)

        ivAvatar.click {
            ImagePicker.startPicker(this, 0, true)
        }
        slName.click {
            XPopup.Builder(this)
                .asCustom(EditPopup(this, "修改昵称", "最多14个字符，中文算2个字符", defContent = "${AppVM.userData.value?.sNickName}", onConfirm = {
                    if(it != "${AppVM.userData.value?.sNickName}"){
                        userVM.modifyUserInfo(nickname = it)
                    }
                    return@EditPopup true
                }))
                .show()
        }
        slGender.click {
            XPopup.Builder(this)
                .asCustom(GenderPopup(this, AppVM.userData.value?.sSex ?: "", onConfirm = {
                    userVM.modifyUserInfo(gender = it)
                }))
                .show()
        }
        slBirthday.click {
            // The birthday picker covers the 50 years up to now: if currYear is Y, years Y-50
            // through Y can be chosen.
            val currYear = Calendar.getInstance().get(Calendar.YEAR)
            val picker = TimePickerPopup(this)
                .setYearRange(currYear - 50, currYear)
                .setTimePickerListener(object : TimePickerListener {
                    override fun onTimeChanged(date: Date?) {

                    }

                    override fun onTimeConfirm(date: Date, view: View?) {
                        // The birthday is saved as a full date-time string, and the zodiac is
                        // computed from the same Date so the two always agree.
                        userVM.modifyUserInfo(birthday = TimeUtils.date2String(date, "yyyy-MM-dd HH:mm:ss"), cons = TimeUtils.getZodiac(date))
                    }

                })
            XPopup.Builder(this).asCustom(picker).show()
        }

        setupImageRV()

    }

    fun setupImageRV() {
        // Saved backgrounds go ahead of the placeholder. This runs once from initView, and calling
        // it again would duplicate them.
        imageList.addAll(0, AppVM.userData.value?.sBackgroundImg ?: arrayListOf())
        rvImage.vertical(4)
            .bindData(imageList, R.layout.adapter_info_image) { holder, data: Any, position: Int ->
                val imageView = holder.itemView as ImageView
                // The last row always shows the add icon, whatever value it holds, so after an add
                // the placeholder can be an empty string.
                if (position == imageList.size - 1) {
                    imageView.setImageResource(R.mipmap.moment_add_img)
                } else {
                    imageView.load(data, isCenterCrop = true, roundRadius = AdaptScreenUtils.pt2Px(8.0f))
                }
                if (position == imageList.size - 1) {
                    imageView.click {
                        // A size of 6 means five images plus the placeholder, so five is the cap.
                        if (imageList.size == 6) {
                            ToastUtils.showShort("最多上传5张图片")
                            return@click
                        }
                        action = "add"
                        ImagePicker.startPicker(this@EditInfoActivity, 1, maxNum = 1)
                    }
                } else {
                    imageView.click {
                        // Kept in a field because the replacement image arrives later in
                        // onActivityResult. The row's current position, which a drag may have
                        // moved since it was bound.
                        actionPosition = holder.bindingAdapterPosition
                        XPopup.Builder(this@EditInfoActivity).asCustom(BottomPopup(this@EditInfoActivity, list = listOf("更换", "删除"), onSelect = { type ->
                            when (type) {
                                0 -> {
                                    action = "replace"
                                    ImagePicker.startPicker(this@EditInfoActivity, 2)
                                }
                                1 -> {
                                    // The delete is pushed to the server at once with the
                                    // remaining entries.
                                    imageList.removeAt(actionPosition)
                                    rvImage?.adapter?.notifyDataSetChanged()
                                    updateBackgrounds()
                                }
                            }
                        })).show()
                    }
                }
            }
        // After a drag reorders rows, the new order is sent as the background list.
        rvImage.enableItemDrag(true) {
            updateBackgrounds()
        }
    }

    /**
     * Registers the observers for edit results and for finished background uploads.
     */
    override fun initData() {


        //修改完成
        loadingPopupView.observeState(this, userVM.modifyResult, onSuccess = {
            ToastUtils.showShort("修改成功")
        })

        // 列表图片上传完成
        UploadListVM.uploadListImageResult.observe(this, Observer {
            // The upload result is matched by its local path; if that path is gone because it was
            // deleted or replaced first, the result is dropped. With duplicate paths, only the
            // first match is swapped.
            val position = imageList.indexOf(it.path)
            if (position == -1) return@Observer
            imageList[position] = it.url
            rvImage.adapter?.notifyItemChanged(position)
            updateBackgrounds()
        }	)

    }

    /**
     * Everything but the last entry is sent; the cast relies on every other entry being a String
     * path or URL.
     */
    fun updateBackgrounds() {
        @Suppress("UNCHECKED_CAST")
        userVM.modifyUserInfo(backgrounds = imageList.subList(0, imageList.size - 1) as List<String>)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request 0 is the avatar; its local path goes straight to modifyUserInfo.
        if (requestCode == 0) {
            val result = ImagePicker.fetchResult(data)
            if (result.isNotEmpty()) {
                userVM.modifyUserInfo(avatarPath = result[0])
            }
        } else if (requestCode == 2 || requestCode == 1) {
            val result = ImagePicker.fetchResult(data)
            if (result.isNotEmpty()) {
                // On add, the placeholder slot takes the new path and a new "" placeholder is
                // appended, e.g. [a, +] becomes [a, p, ""].
                if (action == "add") {
                    imageList[imageList.size - 1] = result[0]
                    imageList.add("")
                } else if (action == "replace") {
                    imageList[actionPosition] = result[0]
                }
                rvImage.adapter?.notifyDataSetChanged()
                // The list shows the local path until the upload observer in initData swaps in the
                // URL and saves.
                UploadListVM.uploadListImage(result[0])
            }
        }
    }
}
