package com.pelberio.mika.core.observation

enum class PlaceKind { App, Site, Page }
