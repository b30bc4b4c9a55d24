package com.pelberio.mika.browser

import java.util.UUID

/**
 * Pages of the user's browser lent to runs: a run binds a [Loan] through its [Borrower], which
 * takes the tab, hears the user's touches on it, follows the user to another tab ([swap]) and gives
 * it back when the loan ends — or keeps it ([Borrower.adopt]) when the user closes it meanwhile.
 */
class PageLoans<T : Any> {
    /** One lent page: the tab, and how often the user touched it since. */
    class Loan<T : Any> internal constructor(val id: String, tab: T) {
        @Volatile var tab: T = tab
            internal set
        @Volatile var touches: Int = 0
            internal set
    }

    /** The run's side of a loan. */
    interface Borrower<T : Any> {
        fun take(tab: T): Boolean
        fun giveBack(tab: T)
        fun swap(prev: T, next: T)
        fun adopt(tab: T): Boolean
        fun touched()
    }

    private val bound = LinkedHashMap<String, Pair<Loan<T>, Borrower<T>>>()

    /** Lends [tab]; the loan is bound by the run that takes it. */
    fun lend(tab: T): Loan<T> = Loan(UUID.randomUUID().toString(), tab)

    /** Binds [loan] to [borrower], who takes the tab; false when it would not. */
    @Synchronized
    fun bind(loan: Loan<T>, borrower: Borrower<T>): Boolean {
        if (!borrower.take(loan.tab)) return false
        bound[loan.id] = loan to borrower
        return true
    }

    /** The user touched [tab]. */
    fun touched(tab: T) {
        synchronized(this) { bound.values.filter { it.first.tab === tab }.toList() }.forEach { (loan, b) ->
            loan.touches++
            b.touched()
        }
    }

    /** The user moved from [prev] to [next]; a run borrowing [prev] follows. */
    @Synchronized
    fun swap(prev: T, next: T) {
        bound.values.filter { it.first.tab === prev }.forEach { (loan, b) ->
            b.swap(prev, next)
            loan.tab = next
        }
    }

    /** Ends [loan]: the run gives the tab back. */
    @Synchronized
    fun end(loan: Loan<T>) {
        bound.remove(loan.id)?.let { (l, b) -> b.giveBack(l.tab) }
    }

    /** The user closes [tab]: a run borrowing it may keep it; true when one did. */
    @Synchronized
    fun closing(tab: T): Boolean {
        val entry = bound.entries.firstOrNull { it.value.first.tab === tab } ?: return false
        bound.remove(entry.key)
        return entry.value.second.adopt(tab)
    }
}
