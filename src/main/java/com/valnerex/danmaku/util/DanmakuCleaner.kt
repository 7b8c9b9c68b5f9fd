/*
 * Filters live-stream overlay text: isNoise flags strings by length or keyword, and clean returns
 * a comment when it matches an author-prefixed or plain-text pattern. The two are independent;
 * clean does not consult the keyword list.
 */
package com.valnerex.danmaku.util

/** 去直播界面噪音/系统文本，仅保留评论类弹幕 */
object DanmakuCleaner {

    private val NOISE_KEYWORDS = listOf(
        "进入全屏", "退出网页全屏", "开启小窗", "屏幕旋转", "三屏画面",
        "直播加载中", "登录即享", "在线观众", "聊天功能不可用", "暂无在线观众",
        "更多直播", "精选推荐", "充钻石", "客户端", "小时榜", "人气榜",
        "下载抖音精选", "请登录后进入直播间", "本场点赞", "试看完成",
        "已切换至", "钻赠送", "荣誉等级", "粉丝团等级", "勋章", "欢迎来到直播间",
        "抖音严禁", "发布视频", "视频管理", "创作者", "未登录", "登录后即可",
        "我的喜欢", "我的收藏", "Giraffe", "开始监听", "停止",
    )

    fun isNoise(text: String): Boolean {
        // Lengths outside 2..200 count as noise, so a single character is always rejected.
        if (text.length < 2 || text.length > 200) return true
        return NOISE_KEYWORDS.any { text.contains(it) }
    }

    /** 清洗为单条评论文本；无法识别评论格式时返回 null */
    fun clean(text: String): String? {
        val trimmed = text.trim()

        // 已带作者名：作者: 内容
        val withAuthor = Regex("^[\\p{So}\\p{Sk}\\u4e00-\\u9fff\\w().*★☆✨~_@#-]{1,30}[：:].+")
        // Needs a 1 to 30 character name, a full-width or ASCII colon and content up to the first
        // line break; this path skips the length check below.
        withAuthor.find(trimmed)?.let { return it.value.trim() }

        if (trimmed.length !in 2..120) return null
        // Accepts only CJK characters, word characters, whitespace and the listed punctuation;
        // emoji or other symbols make it return null.
        if (trimmed.matches(Regex("^[\\u4e00-\\u9fff\\u3400-\\u4dbf\\w\\s，。！？、：；\\u201c\\u201d\\u2018\\u2019…—·!?,.~]+$"))) {
            return trimmed
        }
        return null
    }
}
