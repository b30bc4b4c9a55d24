/*
 * Subclasses WebTakeoverPage without adding any members, so it exists under this package's name.
 */
package com.pelberio.mika.web

import com.pelberio.mika.cap.web.WebTakeoverPage

class WebTakeoverActivity : WebTakeoverPage()
