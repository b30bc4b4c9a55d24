package com.pelberio.mika.task

import com.pelberio.mika.core.run.Delivery
import com.pelberio.mika.core.run.SendOutcome

/**
 * Routes a [Delivery] from the local channel: an ask only refreshes its run's
 * notifications, anything else is posted as a result notification.
 */
internal suspend fun routeDelivery(service: TaskService, delivery: Delivery): SendOutcome = when (delivery) {
    is Delivery.Ask -> {
        service.center.byConversation(delivery.threadId)?.let(service::refreshNotifications)
        // Asks always count as delivered.
        SendOutcome.Delivered
    }
    is Delivery.Result -> {
        // A non-parallel run reuses result id 2; any other result gets a fresh id.
        val resultId = service.center.byConversation(delivery.threadId)
            ?.takeIf { !it.parallel }?.let { TaskService.ID_RESULT } ?: TaskService.nextResultId()
        // Non-parallel runs share result id 2. Parallel runs and threads without a known run each
        // get a fresh id.
        TaskService.notifyDelivery(service, delivery, resultId)
    }
    else -> TaskService.notifyDelivery(service, delivery, TaskService.nextResultId())
}
