package local

import android.os.Bundle
import com.ts.lib.cluster.common.IClusterCommService
import com.ts.lib.qnx.IQnx
import com.ts.lib.qnx.IQnxCallBack
import java.util.concurrent.ConcurrentHashMap

/**
 * Stand-in for the car's QNX service (package com.ts.qnxapp, action com.ts.qnxservice), which
 * QnxBridge and QnxProbe bind: it keeps each channel's callback, answers receiveMessage with what it
 * holds for that channel, and [push]es a cluster report to the CLUSTER channel's callback as the car
 * does when its cluster changes screen. [cluster] stands for the cluster service
 * (com.ts.appservice.cluster) that QnxProbe binds; its cache is the cluster state held here.
 */
class QnxStub : IQnx.Stub() {
    private val callbacks = ConcurrentHashMap<Int, IQnxCallBack>()
    private val held = ConcurrentHashMap<Int, Bundle>()

    override fun registerCallback(channel: Int, arg: Int, cb: IQnxCallBack): Int { callbacks[channel] = cb; return 0 }

    override fun receiveMessage(channel: Int, what: Int, text: String?, data: Bundle?) = Bundle(held[channel] ?: Bundle())

    /** The cluster now shows stock screen [insDisp]: held for CLUSTER and sent to its callback from another thread, as a binder call is. */
    fun push(insDisp: Int, uiState: Int = 1) {
        val b = Bundle().apply { putInt("msgType", 5); putInt("insDisPlayNumber", insDisp); putInt("uiState", uiState) }
        held[CLUSTER] = b
        callbacks[CLUSTER]?.let { cb -> Thread({ cb.onMessageChanged(Bundle(b)) }, "binder").start() }
    }

    val cluster = object : IClusterCommService.Stub() {
        override fun requestCacheData(type: Int, arg: Int) = Bundle(held[CLUSTER] ?: Bundle())
    }

    private companion object { const val CLUSTER = 9 }
}
