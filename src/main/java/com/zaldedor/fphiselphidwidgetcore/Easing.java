/*
 * Maps a progress value t, which runs from 0 at the start to 1 at the end of an animation, onto
 * eased progress using stateless static curves. Every public curve takes and returns one float and
 * keeps no state, so calls may come in any order. The polynomial, sine, circle and back curves are
 * computed inline. The bounce and exponential curves delegate to private overloads written in
 * begin, change and duration terms, called here with 0, 1 and 1. OutBack and OutCircle mirror
 * their In forms as 1 - In(1 - t), and each InOut form runs the In curve over the first half and
 * the Out curve over the second.
 */
package com.zaldedor.fphiselphidwidgetcore;

public class Easing {

    /**
     * Smoothstep curve - acceleration until halfway, then deceleration
     *
     * @param t Current time
     * @return Current position on the curve
     */
    public static float SmoothStep(float t) {
        // Expands to 3t^2 - 2t^3, which gives 0 at t=0 and 1 at t=1 with zero slope at both ends;
        // t=0.25 gives 0.0625 * 2.5 = 0.15625.
        return t * t * (3 - 2 * t);
    }

    /**
     * Smootherstep curve - smoother acceleration until halfway, then deceleration
     *
     * @param t Current time
     * @return Current position on the curve
     */
    public static float SmootherStep(float t) {
        // This is 6t^5 - 15t^4 + 10t^3 in nested form, so both the slope and the curvature are
        // zero at the ends; t=0.5 gives 0.125 * (0.5 * -12 + 10) = 0.5.
        return t * t * t * (t * (6 * t - 15) + 10);
    }

    /**
     * Quadratic easing in - accelerating from zero velocity
     *
     * @param t Current time
     * @return Current position on the curve
     */
    public static float InQuad(float t) {
        return t * t;
    }

    /**
     * Quadratic easing out - decelerating to zero velocity
     *
     * @param t Current time
     * @return Current position on the curve
     */
    public static float OutQuad(float t) {
        // Equals 1 - (1 - t)^2, the mirror of InQuad; t=0.5 gives 0.75.
        return t * (2 - t);
    }

    /**
     * Quadratic easing in/out - acceleration until halfway, then deceleration
     *
     * @param t Current time
     * @return Current position on the curve
     */
    public static float InOutQuad(float t) {
        // The upper branch is 1 - 2(1 - t)^2 expanded, and both branches give 0.5 at t=0.5; t=0.75
        // gives -1 + 2.5 * 0.75 = 0.875.
        return t < .5 ? 2 * t * t : -1 + (4 - 2 * t) * t;
    }

    /**
     * Cubic easing in - accelerating from zero velocity
     *
     * @param t Current time
     * @return Current position on the curve
     */
    public static float InCubic(float t) {
        return t * t * t;
    }

    /**
     * Cubic easing out - decelerating to zero velocity
     *
     * @param t Current time
     * @return Current position on the curve
     */
    public static float OutCubic(float t) {
        // Shifting t by 1 puts the flat end of the cube at t=1; t=0.5 gives -0.125 + 1 = 0.875.
        return (t - 1) * (t - 1) * (t - 1) + 1;
    }

    /**
     * Cubic easing in/out - acceleration until halfway, then deceleration
     *
     * @param t Current time
     * @return Current position on the curve
     */
    public static float InOutCubic(float t) {
        // (2t - 2)^2 equals 4(t - 1)^2, so the upper half is 1 + 4(t - 1)^3; t=0.75 gives 1 +
        // (-0.25)(0.25) = 0.9375.
        return t < .5 ? 4 * t * t * t : 1 + (t - 1) * (2 * t - 2) * (2 * t - 2);
    }

    /**
     * Quartic easing in - accelerating from zero velocity
     *
     * @param t Current time
     * @return Current position on the curve
     */
    public static float InQuart(float t) {
        return t * t * t * t;
    }

    /**
     * Quartic easing out - decelerating to zero velocity
     *
     * @param t Current time
     * @return Current position on the curve
     */
    public static float OutQuart(float t) {
        // t=0.5 gives 1 - 0.0625 = 0.9375.
        return 1 - (t - 1) * (t - 1) * (t - 1) * (t - 1);
    }

    /**
     * Quartic easing in/out - acceleration until halfway, then deceleration
     *
     * @param t Current time
     * @return Current position on the curve
     */
    public static float InOutQuart(float t) {
        // Java evaluates --t before the other factors, so they already hold t - 1 and the upper
        // half is 1 - 8(t - 1)^4; t=0.75 gives 1 - 8 * 0.00390625 = 0.96875. The decrement changes
        // only the local parameter.
        return t < .5 ? 8 * t * t * t * t : 1 - (--t) * 8 * t * t * t;
    }

    /**
     * Quintic easing in - accelerating from zero velocity
     *
     * @param t Current time
     * @return Current position on the curve
     */
    public static float InQuint(float t) {
        return t * t * t * t * t;
    }

    /**
     * Quintic easing out - decelerating to zero velocity
     *
     * @param t Current time
     * @return Current position on the curve
     */
    public static float OutQuint(float t) {
        // The pre-decrement runs first, so every factor is t - 1 and the result is 1 + (t - 1)^5;
        // t=0.5 gives 1 - 0.03125 = 0.96875.
        return 1 + (--t) * t * t * t * t;
    }

    /**
     * Quintic easing in/out - acceleration until halfway, then deceleration
     *
     * @param t Current time
     * @return Current position on the curve
     */
    public static float InOutQuint(float t) {
        // Same pre-decrement pattern, so the upper half is 1 + 16(t - 1)^5; t=0.75 gives 1 - 16 *
        // 0.0009765625 = 0.984375.
        return t < .5 ? 16 * t * t * t * t * t : 1 + 16 * (--t) * t * t * t * t;
    }

    /**
     * Elastic damped sine wave easing in - similar to a spring oscillating back and forth
     *
     * @param t Current time
     * @return Current position on the curve
     */
    public static float InElastic(float t) {
        // The factor 0.04 - 0.04/t scales a sine of 25t and drops to zero at t=1, where the result
        // is exactly 1.
        return t == 0 ? 0 : (float) ((.04 - .04 / t) * Math.sin(25 * t) + 1);
    }

    /**
     * Elastic damped sine wave easing out - similar to a spring oscillating back and forth
     *
     * @param t Current time
     * @return Current position on the curve
     */
    public static float OutElastic(float t) {
        // The first t is read before --t changes it, so the value is 0.04t / (t - 1) * sin(25(t -
        // 1)); at t=0 the zero numerator gives 0.
        return t == 1 ? 1 : (float) (.04 * t / (--t) * Math.sin(25 * t));
    }

    /**
     * Elastic damped sine wave easing in/out - similar to a spring oscillating back and forth
     *
     * @param t Current time
     * @return Current position on the curve
     */
    public static float InOutElastic(float t) {
        t -= .5;
        // After the shift the sign of t picks the half; at the original t=1 the shifted t is 0.5,
        // and the factor 0.02 - 0.01/0.5 is 0, so the result is exactly 1.
        return (float) (t < 0 ? (.02 + .01 / t) * Math.sin(50 * t) : (.02 - .01 / t) * Math.sin(50 * t) + 1);
    }

    /**
     * Sine wave easing in - accelerating from zero velocity
     *
     * @param t Current time
     * @return Current position on the curve
     */
    public static float InSin(float t) {
        // Equals 1 - cos(pi t / 2), which runs from 0 at t=0 to 1 at t=1; t=0.5 gives about 0.293.
        return (float) (1 + Math.sin(t * Math.PI / 2 - Math.PI / 2));
    }

    /**
     * Sine wave easing out - decelerating to zero velocity
     *
     * @param t Current time
     * @return Current position on the curve
     */
    public static float OutSin(float t) {
        // A quarter sine wave; t=0.5 gives sin(pi/4), about 0.707.
        return (float) Math.sin(t * Math.PI / 2);
    }

    /**
     * Sine wave easing in/out - acceleration until halfway, then deceleration
     *
     * @param t Current time
     * @return Current position on the curve
     */
    public static float InOutSin(float t) {
        // Equals (1 - cos(pi t)) / 2, a half cosine scaled into 0..1; t=0.5 gives exactly 0.5.
        return (float) ((1 + Math.sin(Math.PI * t - Math.PI / 2)) / 2);
    }

    /**
     * Bounce easing in - accelerating from zero velocity
     *
     * @param t Current time
     * @return Current position on the curve
     */
    public static float InBounce(float t) {
        // With begin 0, change 1 and duration 1, the general overload works directly on the 0..1
        // progress value.
        return InBounce(t, 0, 1, 1);
    }

    /**
     * Bounce easing out - decelerating to zero velocity
     *
     * @param t Current time
     * @return Current position on the curve
     */
    public static float OutBounce(float t) {
        return OutBounce(t, 0, 1, 1);
    }

    /**
     * Bounce easing in/out - acceleration until halfway, then deceleration
     *
     * @param t Current time
     * @return Current position on the curve
     */
    public static float InOutBounce(float t) {
        return InOutBounce(t, 0, 1, 1);
    }

    /**
     * Back easing in - backtracking slightly, then reversing direction and moving to target
     *
     * @param t Current time
     * @return Current position on the curve
     */
    public static float InBack(float t) {
        // s sets the depth of the sine dip that pulls the curve below zero early on.
        final float s = .2f;
        // Computes t^3 - 0.2 t sin(pi t). At t=0.25 this is about 0.0156 - 0.0354 = -0.020, which
        // is the backtrack; at t=0.5 it is 0.125 - 0.1 = 0.025.
        return (float) (t * t * t - s * t * Math.sin(t * Math.PI));
    }

    /**
     * Back easing out - moving towards target, overshooting it slightly, then reversing and coming back to target
     *
     * @param t Current time
     * @return Current position on the curve
     */
    public static float OutBack(float t) {
        // Reflecting both time and value turns the early dip of InBack into an overshoot above 1
        // near the end.
        t = 1 - t;
        return 1 - InBack(t);
    }

    /**
     * Back easing in/out - backtracking slightly, then reversing direction and moving to target,
     * then overshooting target, reversing, and finally coming back to target
     *
     * @param t Current time
     * @return Current position on the curve
     */
    public static float InOutBack(float t) {
        // The first half runs InBack at double speed, scaled into 0..0.5. The second half runs
        // OutBack, scaled into 0.5..1. At t=0.5 the second branch gives OutBack(0)/2 + 0.5, which
        // is about 0.5.
        return t < .5 ? InBack(2 * t) / 2 : OutBack(2 * t - 1) / 2 + .5f;
    }

    /**
     * Circular easing in - accelerating from zero velocity
     *
     * @param t Current time
     * @return Current position on the curve
     */
    public static float InCircle(float t) {
        // The arc of a unit circle; t=0.6 gives 1 - sqrt(0.64) = 0.2. For |t| > 1 the value under
        // the root is negative, and Math.sqrt returns NaN.
        return (float) (1 - Math.sqrt(1 - (t * t)));
    }

    /**
     * Circular easing out - decelerating to zero velocity
     *
     * @param t Current time
     * @return Current position on the curve
     */
    public static float OutCircle(float t) {
        // Mirror of InCircle; t=0.4 gives 1 - InCircle(0.6) = 0.8.
        t = 1 - t;
        return 1 - InCircle(t);
    }

    /**
     * Circular easing in/out - acceleration until halfway, then deceleration
     *
     * @param t Current time
     * @return Current position on the curve
     */
    public static float InOutCircle(float t) {
        // Each half runs its curve at double speed over half the range; at t=0.5 the second branch
        // gives OutCircle(0)/2 + 0.5 = 0.5.
        return t < .5 ? InCircle(2 * t) / 2 : OutCircle(2 * t - 1) / 2 + .5f;
    }

    /**
     * Exponential easing in - accelerating from zero velocity
     *
     * @param t Current time
     * @return Current position on the curve
     */
    public static float InExpo(float t) {
        // Through the private overload, t=0 returns exactly 0 and t=0.5 returns 2^-5 = 0.03125.
        return InExpo(t, 0, 1, 1);
    }

    /**
     * Exponential easing out - decelerating to zero velocity
     *
     * @param t Current time
     * @return Current position on the curve
     */
    public static float OutExpo(float t) {
        // Through the private overload, t=1 returns exactly 1 and t=0.5 returns 1 - 2^-5 =
        // 0.96875.
        return OutExpo(t, 0, 1, 1);
    }

    /**
     * Exponential easing in/out - acceleration until halfway, then deceleration
     *
     * @param t Current time
     * @return Current position on the curve
     */
    public static float InOutExpo(float t) {
        // Through the private overload, t=0.25 gives 0.015625 and t=0.75 gives 0.984375.
        return InOutExpo(t, 0, 1, 1);
    }

    /**
     * Bounce easing in
     *
     * @param t Current time
     * @param b Beginning position
     * @param c Change in position
     * @param d Duration of animation
     * @return Current position of the animation
     */
    private static float InBounce(float t, float b, float c, float d) {
        // Plays OutBounce backwards in time and flips it within the change range, so the bounces
        // come at the start. At t=0 it evaluates OutBounce(d), which is c, leaving b.
        return c - OutBounce(d - t, 0, c, d) + b;
    }

    /**
     * Bounce easing out
     *
     * @param t Current time
     * @param b Beginning position
     * @param c Change in position
     * @param d Duration of animation
     * @return Current position of the animation
     */
    private static float OutBounce(float t, float b, float c, float d) {
        // t is normalised by d and then split into four parabola segments at 1/2.75, 2/2.75 and
        // 2.5/2.75. Because 7.5625 is 2.75^2, each parabola reaches exactly c at its segment
        // edges. The low points 0.75, 0.9375 and 0.984375 make the bounces shrink.
        if ((t /= d) < (1 / 2.75f)) {
            return c * (7.5625f * t * t) + b;
        } else if (t < (2 / 2.75f)) {
            // Centres t on this segment before squaring; t=0.5 gives 7.5625 * (-0.125/2.75)^2 +
            // 0.75 = 0.015625 + 0.75 = 0.765625.
            return c * (7.5625f * (t -= (1.5f / 2.75f)) * t + .75f) + b;
        } else if (t < (2.5 / 2.75)) {
            return c * (7.5625f * (t -= (2.25f / 2.75f)) * t + .9375f) + b;
        } else {
            // At t=1 the offset is 0.125/2.75, whose square times 7.5625 is 0.015625, so the
            // result lands on c.
            return c * (7.5625f * (t -= (2.625f / 2.75f)) * t + .984375f) + b;
        }
    }

    /**
     * Bounce easing in/out - acceleration until halfway, then deceleration
     *
     * @param t Current time
     * @param b Beginning position
     * @param c Change in position
     * @param d Duration of animation
     * @return Current position of the animation
     */
    private static float InOutBounce(float t, float b, float c, float d) {
        // Before the midpoint, InBounce runs at double speed and is halved. After it, OutBounce
        // runs on 2t - d, is halved and is lifted by c/2. At t = d/2 both sides give b + c/2.
        if (t < (d / 2))
            return InBounce(t * 2, 0, c, d) * .5f + b;
        else
            return OutBounce(t * 2 - d, 0, c, d) * .5f + c * .5f + b;
    }

    /**
     * Exponential easing in
     *
     * @param t Current time
     * @param b Beginning position
     * @param c Change in position
     * @param d Duration of animation
     * @return Current position of the animation
     */
    private static float InExpo(float t, float b, float c, float d) {
        // The t == 0 check returns exactly b, because the formula alone would leave 2^-10 of c,
        // about 0.001.
        return t == 0 ? b : c * (float) Math.pow(2, 10 * (t / d - 1)) + b;
    }

    /**
     * Exponential easing out
     *
     * @param t Current time
     * @param b Beginning position
     * @param c Change in position
     * @param d Duration of animation
     * @return Current position of the animation
     */
    private static float OutExpo(float t, float b, float c, float d) {
        // The t == d check returns exactly b + c, because the formula alone would stop 2^-10 of c
        // short of it.
        return t == d ? b + c : c * (-(float) Math.pow(2, -10 * t / d) + 1) + b;
    }

    /**
     * Exponential easing in/out
     *
     * @param t Current time
     * @param b Beginning position
     * @param c Change in position
     * @param d Duration of animation
     * @return Current position of the animation
     */
    private static float InOutExpo(float t, float b, float c, float d) {
        // The end points are returned directly so the curve starts and ends exactly on b and b +
        // c.
        if (t == 0)
            return b;
        if (t == d)
            return b + c;
        // Rescales t so the midpoint is 1 and the end is 2; below 1 this is InExpo on half the
        // change. For d=1, t=0.25 becomes 0.5, giving 0.5 * 2^-5 = 0.015625.
        if ((t /= d / 2) < 1)
            return c / 2 * (float) Math.pow(2, 10 * (t - 1)) + b;
        // --t moves the second half back to 0..1 before the exponent. For d=1, t=0.75 becomes 1.5
        // and then 0.5, giving 0.5 * (2 - 2^-5) = 0.984375.
        return c / 2 * (-(float) Math.pow(2, -10 * --t) + 2) + b;
    }
}
