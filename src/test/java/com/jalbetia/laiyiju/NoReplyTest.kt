/*
 * Checks that eight view-model requests made while the test server gives no reply each end in the
 * Error state. All requests are started inside one offline block, and their result holders are
 * gathered into a list first, so a single wait covers all of them together.
 */
package com.jalbetia.laiyiju

import com.jalbetia.laiyiju.vm.CommentVM
import com.jalbetia.laiyiju.vm.GameRoomVM
import com.jalbetia.laiyiju.vm.GiftVM
import com.jalbetia.laiyiju.vm.MomentVM
import com.jalbetia.laiyiju.vm.RedPkgVM
import com.jalbetia.laiyiju.vm.TopicVM
import com.jalbetia.laiyiju.vm.UserVM
import com.lxj.androidktx.livedata.StateLiveData
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NoReplyTest {
    /** A request that gets no reply fails: comment, join room, claim a red packet, send and claim a gift, join a topic, like, change the phone. */
    @Test
    fun noReplyIsAnError() {
        login(phone())
        offline {
            // Each run block starts its request and returns that view-model's result holder, so
            // the list holds the holders rather than the view-models.
            val results = listOf(
                CommentVM().run { comment("沙发", "1", 1); commentResult },
                GameRoomVM().run { joinRoom("1", null); joinRoomResult },
                RedPkgVM().run { receive("1"); receiveResult },
                GiftVM().run { send("1", "1", targetName = "x"); sendGiftResult },
                GiftVM().run { receiveInIm("1"); receiveResult },
                TopicVM().run { joinTopic("1"); joinResult },
                MomentVM().run { likeMoment(1); likeResult },
                UserVM().run { changePhone("13800000009", "1234"); changePhoneResult },
            )
            // The condition stays false until every holder in the list reaches Error, not just the
            // first one.
            waitUntil { results.all { it.state.value == StateLiveData.State.Error } }
        }
    }
}
