// Stand-in for the Tencent IM SDK: the message states compared with V2TIMMessage.status.
package com.tencent.imsdk

enum class TIMMessageStatus(val status: Int) { Sending(1), SendSucc(2), SendFail(3), HasRevoked(6) }
