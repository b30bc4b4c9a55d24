package com.pelberio.mika.task

/**
 * Returns null when no UserBrowser exists, else whatever bind returns; borrowed touches are wired
 * up either way.
 */
suspend fun TaskRun.bindPageLoan(
    web: com.pelberio.mika.cap.web.WebStack,
    loan: com.pelberio.mika.browser.PageLoans.Loan<com.pelberio.mika.cap.web.WebTab>,
    phone: com.pelberio.mika.cap.phone.a11y.LazyPhoneScreen,
    dispatcher: () -> com.pelberio.mika.core.tool.ToolDispatcher?,
): Boolean? {
    // A lambda, so loan.touches is read on each call, not now.
    web.setBorrowedTouches { loan.touches }
    val ub = com.pelberio.mika.browser.UserBrowser.existing()?.loans
    return ub?.bind(loan, object : com.pelberio.mika.browser.PageLoans.Borrower<com.pelberio.mika.cap.web.WebTab> {
            override fun take(tab: com.pelberio.mika.cap.web.WebTab): Boolean = web.borrow(tab)
            override fun giveBack(tab: com.pelberio.mika.cap.web.WebTab) = web.giveBack(tab)
            override fun swap(prev: com.pelberio.mika.cap.web.WebTab,
                              next: com.pelberio.mika.cap.web.WebTab) = web.swapBorrowed(prev, next)
            override fun adopt(tab: com.pelberio.mika.cap.web.WebTab): Boolean = web.adopt(tab)
            override fun touched() {
                // A touch on the borrowed tab means the user is on the page,
                // unless the phone screen is held and the dispatcher is not
                // working on the web surface.
                if (!web.onBorrowedTab) return
                if (phone.acquired) {
                    // Fetched on each touch; a null dispatcher counts as not on the web surface.
                    val d = dispatcher()
                    if (d?.surface != "web") return
                }
                userOnPage()
            }
        })
}
