/*
 * Keeps the full drafts map type for Gson, which erased generics would lose.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.ScriptVersion
import com.google.gson.reflect.TypeToken

private class PanelDraftsTypeToken : TypeToken<MutableMap<Int, Pair<ScriptVersion, List<String>>>>()
