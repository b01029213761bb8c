package com.torvinor.launcher

import android.service.notification.NotificationListenerService

/**
 * MediaHub 가 MediaSessionManager.getActiveSessions 에 넘기는 알림 리스너 컴포넌트.
 * 서비스 자체는 하는 일이 없다.
 */
class MediaListener : NotificationListenerService()
