package com.pelberio.mika.core.run

enum class DeliveryState { Pending, Attempting, Delivered, Failed }
