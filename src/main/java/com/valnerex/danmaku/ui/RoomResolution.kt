/*
 * Models the result of resolving a live-room link: either a room URL with an optional anchor name,
 * or one fixed error kind carrying its user-facing message.
 */
package com.valnerex.danmaku.ui

sealed class RoomResolution {
    data class Success(val roomUrl: String, val anchorName: String? = null) : RoomResolution()
    data class Failure(val error: Error) : RoomResolution()

    enum class Error(val message: String) {
        NO_LINK("未找到有效的抖音或美团直播间链接，请粘贴完整分享文字或标准直播间地址"),
        MULTIPLE_LINKS("发现多个不同的直播间链接，请只保留一个直播间链接"),
        UNSUPPORTED_PAGE("无法识别该直播间，请重新复制直播间分享文字或填写标准直播间地址"),
        UNAVAILABLE("分享链接暂时无法访问，请重试或填写标准直播间地址"),
        NETWORK("网络连接失败，请检查网络后重试"),
        TIMEOUT("解析直播间超时，请重试"),
    }
}
