package com.pelberio.mika.ui

import android.content.Context

/** The first-run steps, in order: welcome, model set-up, phone set-up. */
enum class OnboardingStep { Welcome, Model, Phone }

/** Which first-run step comes when. */
object Onboarding {
    /**
     * What decides the steps: a main model is chosen, the model step was finished before, phone
     * control can still be set up on this phone, and its guide was already seen.
     */
    data class Inputs(
        val hasModel: Boolean,
        val modelSetupDone: Boolean,
        val phoneAvailable: Boolean,
        val guideSeen: Boolean,
    )

    /** The step a fresh start opens on, or null when nothing is left to set up. */
    fun start(inputs: Inputs): OnboardingStep? = when {
        !inputs.hasModel && !inputs.modelSetupDone -> OnboardingStep.Welcome
        else -> phoneStep(inputs)
    }

    /** The step after [step], or null when onboarding is over. */
    fun next(step: OnboardingStep, inputs: Inputs): OnboardingStep? = when (step) {
        OnboardingStep.Welcome -> OnboardingStep.Model
        OnboardingStep.Model -> phoneStep(inputs)
        OnboardingStep.Phone -> null
    }

    /** The step's dot on the three-dot progress row. */
    fun dot(step: OnboardingStep): Int = step.ordinal

    private fun phoneStep(inputs: Inputs): OnboardingStep? =
        if (inputs.phoneAvailable && !inputs.guideSeen) OnboardingStep.Phone else null
}

/** Remembers on this phone that the model step of onboarding was finished. */
class OnboardingState(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("mika_onboarding", Context.MODE_PRIVATE)

    fun modelSetupDone(): Boolean = prefs.getBoolean(KEY_MODEL_DONE, false)

    fun markModelSetupDone() {
        prefs.edit().putBoolean(KEY_MODEL_DONE, true).apply()
    }

    private companion object {
        const val KEY_MODEL_DONE = "model_setup_done"
    }
}
