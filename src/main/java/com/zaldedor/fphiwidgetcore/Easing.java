/*
 * Reshapes linear animation progress t into eased progress. Most curves send 0 to 0 and 1 to 1 and
 * change only how fast the value moves in between. Each public method is a pure float function, so
 * no call order or shared state matters. The bounce and exponential curves route through private
 * overloads written in terms of begin b, change c and duration d, always called with 0, 1 and 1.
 * The out forms of back and circle reflect the in form in both time and value, and the in/out
 * forms join the two halves at t = 0.5.
 */
package com.zaldedor.fphiwidgetcore;

/// <summary>
/// Class with static functions for animation transitions
/// </summary>
public class Easing {
    /// <summary>
    /// Smoothstep curve - acceleration until halfway, then deceleration
    /// </summary>
    /// <param name = "t">Current time</param>
    /// <returns>Current position on the curve</returns>
    public static float SmoothStep(float t) {
        // Expands to 3t^2 - 2t^3; the derivative 6t - 6t^2 is zero at t=0 and t=1, so motion
        // starts and stops gently. t=0.75 gives 0.5625 * 1.5 = 0.84375.
        return (t * t * (3 - 2 * t));
    }

    /// <summary>
    /// Smootherstep curve - smoother acceleration until halfway, then deceleration
    /// </summary>
    /// <param name = "t">Current time</param>
    /// <returns>Current position on the curve</returns>
    public static float SmootherStep(float t) {
        // Nested form of 6t^5 - 15t^4 + 10t^3, flat in both slope and curvature at the ends; t=1
        // gives 6 - 15 + 10 = 1.
        return (t * t * t * (t * (t * 6 - 15) + 10));
    }

    /// <summary>
    /// Quadratic easing in - accelerating from zero velocity
    /// </summary>
    /// <param name = "t">Current time</param>
    /// <returns>Current position on the curve</returns>
    public static float InQuad(float t) {
        // Slope 2t starts at zero; t=0.5 gives 0.25.
        return t * t;
    }

    /// <summary>
    /// Quadratic easing out - decelerating to zero velocity
    /// </summary>
    /// <param name = "t">Current time</param>
    /// <returns>Current position on the curve</returns>
    public static float OutQuad(float t) {
        // Equals 1 - (1 - t)^2; its slope 2 - 2t reaches zero at t=1, and t=0.25 gives 0.4375.
        return t * (2 - t);
    }

    /// <summary>
    /// Quadratic easing in/out - acceleration until halfway, then deceleration
    /// </summary>
    /// <param name = "t">Current time</param>
    /// <returns>Current position on the curve</returns>
    public static float InOutQuad(float t) {
        // The lower branch doubles t^2 so it reaches 0.5 at the midpoint. The upper branch, 1 -
        // 2(1 - t)^2 expanded, also gives 0.5 there, and t=0.75 gives 0.875.
        return (t < .5) ? (2 * t * t) : (-1 + (4 - 2 * t) * t);
    }

    /// <summary>
    /// Cubic easing in - accelerating from zero velocity
    /// </summary>
    /// <param name = "t">Current time</param>
    /// <returns>Current position on the curve</returns>
    public static float InCubic(float t) {
        // t=0.5 gives 0.125.
        return (t * t * t);
    }

    /// <summary>
    /// Cubic easing out - decelerating to zero velocity
    /// </summary>
    /// <param name = "t">Current time</param>
    /// <returns>Current position on the curve</returns>
    public static float OutCubic(float t) {
        // The assignment t -= 1 runs before the other two factors are read, so all three are t - 1
        // and the result is (t - 1)^3 + 1; t=0.5 gives 0.875.
        return ((t -= 1) * t * t + 1);
    }

    /// <summary>
    /// Cubic easing in/out - acceleration until halfway, then deceleration
    /// </summary>
    /// <param name = "t">Current time</param>
    /// <returns>Current position on the curve</returns>
    public static float InOutCubic(float t) {
        // Because (2t - 2)^2 is 4(t - 1)^2, the upper half equals 4(t - 1)^3 + 1 and meets the
        // lower half 4t^3 at 0.5; t=0.25 gives 4 * 0.015625 = 0.0625.
        return (t < .5) ? (4 * t * t * t) : ((t - 1) * (2 * t - 2) * (2 * t - 2) + 1);
    }

    /// <summary>
    /// Quartic easing in - accelerating from zero velocity
    /// </summary>
    /// <param name = "t">Current time</param>
    /// <returns>Current position on the curve</returns>
    public static float InQuart(float t) {
        // t=0.5 gives 0.0625.
        return (t * t * t * t);
    }

    /// <summary>
    /// Quartic easing out - decelerating to zero velocity
    /// </summary>
    /// <param name = "t">Current time</param>
    /// <returns>Current position on the curve</returns>
    public static float OutQuart(float t) {
        // The compound assignment makes every factor t - 1, giving 1 - (t - 1)^4; t=0.5 gives 1 -
        // 0.0625 = 0.9375.
        return (1 - (t -= 1) * t * t * t);
    }

    /// <summary>
    /// Quartic easing in/out - acceleration until halfway, then deceleration
    /// </summary>
    /// <param name = "t">Current time</param>
    /// <returns>Current position on the curve</returns>
    public static float InOutQuart(float t) {
        // Only the upper branch runs t -= 1, so it is 1 - 8(t - 1)^4; t=0.75 gives 1 - 8 *
        // 0.00390625 = 0.96875, and the lower branch gives 8 * 0.0625 = 0.5 at t=0.5.
        return t < .5 ? (8 * t * t * t * t) : (1 - (t -= 1) * 8 * t * t * t);
    }

    /// <summary>
    /// Quintic easing in - accelerating from zero velocity
    /// </summary>
    /// <param name = "t">Current time</param>
    /// <returns>Current position on the curve</returns>
    public static float InQuint(float t) {
        // t=0.5 gives 0.03125.
        return (t * t * t * t * t);
    }

    /// <summary>
    /// Quintic easing out - decelerating to zero velocity
    /// </summary>
    /// <param name = "t">Current time</param>
    /// <returns>Current position on the curve</returns>
    public static float OutQuint(float t) {
        // With t already reduced by 1 for every factor, this is 1 + (t - 1)^5; t=0 gives 1 - 1 =
        // 0.
        return (1 + (t -= 1) * t * t * t * t);
    }

    /// <summary>
    /// Quintic easing in/out - acceleration until halfway, then deceleration
    /// </summary>
    /// <param name = "t">Current time</param>
    /// <returns>Current position on the curve</returns>
    public static float InOutQuint(float t) {
        // The upper half is 1 + 16(t - 1)^5, which also gives 0.5 at t=0.5; t=0.75 gives 1 - 16 *
        // 0.0009765625 = 0.984375.
        return t < .5 ? (16 * t * t * t * t * t) : (1 + 16 * (t -= 1) * t * t * t * t);
    }

    /// <summary>
    /// Elastic damped sine wave easing in - similar to a spring oscillating back and forth
    /// </summary>
    /// <param name = "t">Current time</param>
    /// <returns>Current position on the curve</returns>
    public static float InElastic(float t) {
        // Amplitude 0.04 - 0.04/t multiplies a sine of 25t; at t=1 the amplitude is 0 and the
        // result is exactly 1, and as t gets smaller the 1/t term makes the swings larger.
        return t == 0 ? 0 : (float) ((.04 - .04 / t) * Math.sin(25 * t) + 1);
    }

    /// <summary>
    /// Elastic damped sine wave easing out - similar to a spring oscillating back and forth
    /// </summary>
    /// <param name = "t">Current time</param>
    /// <returns>Current position on the curve</returns>
    public static float OutElastic(float t) {
        // The numerator t * .04 is computed with the original t, then --t lowers t by 1 for the
        // divisor and the sine. The value is 0.04t / (t - 1) * sin(25(t - 1)), which is 0 at t=0.
        return t == 1 ? 1 : (float) ((t * .04) / (--t) * Math.sin(25 * t));
    }

    /// <summary>
    /// Elastic damped sine wave easing in/out - similar to a spring oscillating back and forth
    /// </summary>
    /// <param name = "t">Current time</param>
    /// <returns>Current position on the curve</returns>
    public static float InOutElastic(float t) {
        // The shift by 0.5 happens inside the condition, so both branches see the centred t. At
        // the original t=1 the centred t is 0.5, the factor 0.02 - 0.01/0.5 is 0, and the result
        // is exactly 1.
        return (float) ((t -= .5) < 0 ? (.02 + .01 / t) * Math.sin(50 * t) : (.02 - .01 / t) * Math.sin(50 * t) + 1);
    }

    /// <summary>
    /// Sine wave easing in - accelerating from zero velocity
    /// </summary>
    /// <param name = "t">Current time</param>
    /// <returns>Current position on the curve</returns>
    public static float InSin(float t) {
        // Equals 1 - cos(pi t / 2); t=1 gives 1 + sin(0) = 1.
        return (float) (1 + Math.sin(Math.PI / 2 * t - Math.PI / 2));
    }

    /// <summary>
    /// Sine wave easing out - decelerating to zero velocity
    /// </summary>
    /// <param name = "t">Current time</param>
    /// <returns>Current position on the curve</returns>
    public static float OutSin(float t) {
        // A quarter sine wave, steepest at t=0 and flat at t=1; t=0.5 gives about 0.707.
        return (float) Math.sin(Math.PI / 2 * t);
    }

    /// <summary>
    /// Sine wave easing in/out - acceleration until halfway, then deceleration
    /// </summary>
    /// <param name = "t">Current time</param>
    /// <returns>Current position on the curve</returns>
    public static float InOutSin(float t) {
        // Maps t through a half cosine period into 0..1; t=0.25 gives (1 - cos(pi/4)) / 2, about
        // 0.146.
        return (float) ((1 + Math.sin(Math.PI * t - Math.PI / 2)) / 2);
    }

    /// <summary>
    /// Bounce easing in - accelerating from zero velocity
    /// </summary>
    /// <param name = "t">Current time</param>
    /// <returns>Current position on the curve</returns>
    public static float InBounce(float t) {
        // Begin 0, change 1 and duration 1 make the four-argument overload work on normalised
        // progress.
        return InBounce(t, 0, 1, 1);
    }

    /// <summary>
    /// Bounce easing out - decelerating to zero velocity
    /// </summary>
    /// <param name = "t">Current time</param>
    /// <returns>Current position on the curve</returns>
    public static float OutBounce(float t) {
        // For example, t=0.5 falls in the second bounce segment and gives 0.765625.
        return OutBounce(t, 0, 1, 1);
    }

    /// <summary>
    /// Bounce easing in/out - acceleration until halfway, then deceleration
    /// </summary>
    /// <param name = "t">Current time</param>
    /// <returns>Current position on the curve</returns>
    public static float InOutBounce(float t) {
        // t=0.5 sits exactly on the split and gives 0.5.
        return InOutBounce(t, 0, 1, 1);
    }

    /// <summary>
    /// Back easing in - backtracking slightly, then reversing direction and moving to target
    /// </summary>
    /// <param name = "t">Current time</param>
    /// <returns>Current position on the curve</returns>
    public static float InBack(float t) {
        // s sets how far the curve dips below zero before moving forward.
        final float s = .2f;
        // Computes t^3 - 0.2 t sin(pi t). The sine term is zero at both ends and pulls the value
        // negative early: t=0.25 gives about -0.020, while t=0.5 gives 0.125 - 0.1 = 0.025.
        return (float) (t * t * t - t * s * Math.sin(t * Math.PI));
    }

    /// <summary>
    /// Back easing out - moving towards target, overshooting it slightly, then reversing and coming back to target
    /// </summary>
    /// <param name = "t">Current time</param>
    /// <returns>Current position on the curve</returns>
    public static float OutBack(float t) {
        // Reversing time and value moves the dip of InBack to the end as an overshoot past 1.
        t = 1 - t;
        return 1 - InBack(t);
    }

    /// <summary>
    /// Back easing in/out - backtracking slightly, then reversing direction and moving to target,
    /// then overshooting target, reversing, and finally coming back to target
    /// </summary>
    /// <param name = "t">Current time</param>
    /// <returns>Current position on the curve</returns>
    public static float InOutBack(float t) {
        // Both halves run at double speed and are scaled by one half, the second shifted up by
        // 0.5, so the result stays continuous near 0.5.
        return t < .5 ? InBack(2 * t) / 2 : OutBack(2 * t - 1) / 2 + .5f;
    }

    /// <summary>
    /// Circular easing in - accelerating from zero velocity
    /// </summary>
    /// <param name = "t">Current time</param>
    /// <returns>Current position on the curve</returns>
    public static float InCircle(float t) {
        // A quarter circle arc; t=0.8 gives 1 - sqrt(0.36) = 0.4. If |t| > 1 the argument of
        // Math.sqrt is negative and the result is NaN.
        return (float) (1 - Math.sqrt((1 - t * t)));
    }

    /// <summary>
    /// Circular easing out - decelerating to zero velocity
    /// </summary>
    /// <param name = "t">Current time</param>
    /// <returns>Current position on the curve</returns>
    public static float OutCircle(float t) {
        // Mirror of InCircle; t=0.2 gives 1 - InCircle(0.8) = 0.6.
        t = 1 - t;
        return 1 - InCircle(t);
    }

    /// <summary>
    /// Circular easing in/out - acceleration until halfway, then deceleration
    /// </summary>
    /// <param name = "t">Current time</param>
    /// <returns>Current position on the curve</returns>
    public static float InOutCircle(float t) {
        // At t=0.25 the first branch gives InCircle(0.5)/2, about 0.067, and t=0.5 gives
        // OutCircle(0)/2 + 0.5 = 0.5.
        return t < .5 ? InCircle(2 * t) / 2 : OutCircle(2 * t - 1) / 2 + .5f;
    }

    /// <summary>
    /// Exponential easing in - accelerating from zero velocity
    /// </summary>
    /// <param name = "t">Current time</param>
    /// <returns>Current position on the curve</returns>
    public static float InExpo(float t) {
        // t=0.5 gives 2^-5 = 0.03125, while t=0 is returned as exactly 0.
        return InExpo(t, 0, 1, 1);
    }

    /// <summary>
    /// Exponential easing out - decelerating to zero velocity
    /// </summary>
    /// <param name = "t">Current time</param>
    /// <returns>Current position on the curve</returns>
    public static float OutExpo(float t) {
        // t=0.5 gives 1 - 2^-5 = 0.96875, while t=1 is returned as exactly 1.
        return OutExpo(t, 0, 1, 1);
    }

    /// <summary>
    /// Exponential easing in/out - acceleration until halfway, then deceleration
    /// </summary>
    /// <param name = "t">Current time</param>
    /// <returns>Current position on the curve</returns>
    public static float InOutExpo(float t) {
        // t=0.25 gives 0.015625 and t=0.75 gives 0.984375.
        return InOutExpo(t, 0, 1, 1);
    }

    /// <summary>
    /// Bounce easing in
    /// </summary>
    /// <param name = "t">Current time</param>
    /// <param name = "b">Beginning position</param>
    /// <param name = "c">Change in position</param>
    /// <param name = "d">Duration of animation</param>
    /// <returns>Current position of the animation</returns>
    private static float InBounce(float t, float b, float c, float d) {
        // Runs OutBounce on reversed time d - t and subtracts it from c, so the bounces happen
        // early. At t=d it evaluates OutBounce(0) = 0 and returns b + c.
        return c - OutBounce(d - t, 0, c, d) + b;
    }

    /// <summary>
    /// Bounce easing out
    /// </summary>
    /// <param name = "t">Current time</param>
    /// <param name = "b">Beginning position</param>
    /// <param name = "c">Change in position</param>
    /// <param name = "d">Duration of animation</param>
    /// <returns>Current position of the animation</returns>
    private static float OutBounce(float t, float b, float c, float d) {
        // After t /= d, four parabolas share the curvature 7.5625, which is 2.75^2, so each
        // returns to exactly c at the edges of its segment. Their low points of 0.75, 0.9375 and
        // 0.984375 of c form ever smaller bounces. The first segment rises from 0 to c at t =
        // 1/2.75.
        if ((t /= d) < (1 / 2.75f))
            return c * (7.5625f * t * t) + b;
        else if (t < (2 / 2.75f))
            return c * (7.5625f * (t -= (1.5f / 2.75f)) * t + .75f) + b;
        else if (t < (2.5 / 2.75))
            return c * (7.5625f * (t -= (2.25f / 2.75f)) * t + .9375f) + b;
        else
            return c * (7.5625f * (t -= (2.625f / 2.75f)) * t + .984375f) + b;
    }

    /// <summary>
    /// Bounce easing in/out - acceleration until halfway, then deceleration
    /// </summary>
    /// <param name = "t">Current time</param>
    /// <param name = "b">Beginning position</param>
    /// <param name = "c">Change in position</param>
    /// <param name = "d">Duration of animation</param>
    /// <returns>Current position of the animation</returns>
    private static float InOutBounce(float t, float b, float c, float d) {
        // The first half squeezes InBounce into twice the speed and half the height. The second
        // half does the same with OutBounce on 2t - d, raised by c/2. The two halves meet at b +
        // c/2 when t = d/2.
        if (t < d / 2)
            return InBounce(2 * t, 0, c, d) * .5f + b;
        else
            return OutBounce(2 * t - d, 0, c, d) * .5f + c * .5f + b;
    }

    /// <summary>
    /// Exponential easing in
    /// </summary>
    /// <param name = "t">Current time</param>
    /// <param name = "b">Beginning position</param>
    /// <param name = "c">Change in position</param>
    /// <param name = "d">Duration of animation</param>
    /// <returns>Current position of the animation</returns>
    private static float InExpo(float t, float b, float c, float d) {
        // Returns exactly b at t == 0, because 2^(10(0 - 1)) = 2^-10 would otherwise leave about
        // 0.001 of c.
        return t == 0 ? b : (float) Math.pow(2, 10 * (t / d - 1)) * c + b;
    }

    /// <summary>
    /// Exponential easing out
    /// </summary>
    /// <param name = "t">Current time</param>
    /// <param name = "b">Beginning position</param>
    /// <param name = "c">Change in position</param>
    /// <param name = "d">Duration of animation</param>
    /// <returns>Current position of the animation</returns>
    private static float OutExpo(float t, float b, float c, float d) {
        // Returns exactly b + c at t == d, because 1 - 2^-10 would otherwise stop just short of
        // it.
        return t == d ? b + c : c * (-(float) Math.pow(2, -10 * t / d) + 1) + b;
    }

    /// <summary>
    /// Exponential easing in/out
    /// </summary>
    /// <param name = "t">Current time</param>
    /// <param name = "b">Beginning position</param>
    /// <param name = "c">Change in position</param>
    /// <param name = "d">Duration of animation</param>
    /// <returns>Current position of the animation</returns>
    private static float InOutExpo(float t, float b, float c, float d) {
        // The exact end points bypass the exponentials so the curve starts on b and ends on b + c.
        if (t == 0)
            return b;
        if (t == d)
            return b + c;
        // Dividing by d/2 puts the midpoint at 1 and the end at 2. The lower half is InExpo on
        // half the change: for d=1, t=0.25 becomes 0.5, giving 0.5 * 2^-5 = 0.015625.
        if ((t /= d / 2) < 1)
            return c / 2 * (float) Math.pow(2, 10 * (t - 1)) + b;
        // --t shifts the upper half back to 0..1 before the exponent: for d=1, t=0.75 becomes 1.5
        // and then 0.5, giving 0.5 * (2 - 2^-5) = 0.984375.
        return c / 2 * (-(float) Math.pow(2, -10 * --t) + 2) + b;
    }

}
