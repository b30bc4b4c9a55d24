package com.pelberio.mika.core.access

/** The kind of app, as the classifier sorts them for the access screen. */
enum class AppCategory { Finance, Social, Game, Shopping, Productivity, Media, Other, Unknown }
