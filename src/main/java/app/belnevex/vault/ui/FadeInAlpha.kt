package app.belnevex.vault.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

/** Плавно проявляет элемент с индексом i. */
private suspend fun fadeInAlpha(alphas: Array<Animatable<Float, AnimationVector1D>>, i: Int) =
    alphas[i].animateTo(1f, tween(700, easing = LinearEasing))
