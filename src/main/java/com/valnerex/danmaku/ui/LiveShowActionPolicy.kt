/*
 * Derives from a show's facts which controls are enabled, a preparation label and a status hint.
 * All three are pure functions of LiveShowFacts. Each `when` returns its first matching branch, so
 * branch order decides precedence.
 */
package com.valnerex.danmaku.ui

/**
 * Maps show facts to the actions that are permitted in this state.
 */
internal object LiveShowActionPolicy {
    fun forShow(facts: LiveShowFacts): LiveShowActions {
        val remoteLive = facts.hasRuntime
        // A runtime, an unknown audio state or a running audio job blocks every editing and
        // generation action. For example, with hasRuntime true, editNormalConfig, editContent,
        // generateAudio and goLive are false, but editInteractions stays true.
        val configurationReady = facts.audioKnown && !remoteLive && !facts.audioRunning
        return LiveShowActions(
            editNormalConfig = configurationReady,
            editInteractions = true,
            editContent = configurationReady,
            generateAudio = configurationReady && facts.scriptsApproved,
            cancelAudio = facts.audioKnown && facts.audioRunning && !remoteLive,
            retryAudio = configurationReady && facts.scriptsApproved && facts.hasRetryableAudio,
            goLive = configurationReady && facts.audioReady,
            attach = remoteLive && facts.canControlRuntime && !facts.stopping,
            interject = facts.locallyAttached && facts.leaseValid && !facts.stopping,
            stop = remoteLive && facts.canControlRuntime,
        )
    }

    /**
     * An unknown audio state is checked first, so a running job is shown as running even if its
     * scripts are unapproved.
     */
    fun preparationLabel(facts: LiveShowFacts) = when {
        !facts.audioKnown -> "待刷新"
        facts.audioRunning -> "音频生成中"
        !facts.scriptsApproved -> "待确认脚本"
        facts.audioReady -> "已准备"
        else -> "待生成音频"
    }

    fun statusHint(facts: LiveShowFacts) = when {
        // Stopping is checked before any runtime branch, so it overrides the other runtime hints.
        facts.stopping -> "本机正在结束或已停播，请确认上次直播结束结果；失败可重试结束。"
        facts.hasRuntime && !facts.canControlRuntime -> "请在原开播设备恢复或结束上次直播。"
        facts.hasRuntime && !facts.locallyAttached -> "上次直播可恢复，也可结束后编辑场次。"
        facts.hasRuntime -> "本机已连接直播；请先结束直播再编辑。"
        !facts.audioKnown -> "正在读取音频任务，请刷新后操作。"
        facts.audioRunning -> "音频任务执行中，取消或完成后可编辑。"
        facts.audioReady -> "脚本和音频已准备，可以开始直播。"
        !facts.scriptsApproved -> "请确认全部启用商品的非空脚本。"
        else -> "请生成全部启用商品的音频。"
    }
}
