/*
 * Lists the failure kinds a runtime reports: network, auth, service destroyed.
 */
package com.valnerex.danmaku.live

enum class RuntimeFailure { NETWORK, AUTH, SERVICE_DESTROYED }
