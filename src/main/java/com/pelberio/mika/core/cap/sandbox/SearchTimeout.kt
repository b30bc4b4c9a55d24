package com.pelberio.mika.core.cap.sandbox

/** A search pattern ran past the search's time limit. */
internal class SearchTimeout : RuntimeException("search time limit")
