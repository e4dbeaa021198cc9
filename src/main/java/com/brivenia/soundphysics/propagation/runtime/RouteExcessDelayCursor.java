/*
 * Tracks the delay of one multipath route's playback relative to the direct sound, in excess of
 * it, and turns that into a read cursor and a gain for each update. activate binds the cursor to a
 * voice, route and timing epoch, retarget changes the target delay for the same route, and advance
 * is called with a clock that is held monotonic. Each call after activate goes through advance,
 * which smooths delay changes over a fixed crossfade. advance also keeps the route silent until
 * enough delayed history exists, then fades it in. reset returns the cursor to the inactive state
 * that advance reports until the next activate.
 */
package com.brivenia.soundphysics.propagation.runtime;

import com.brivenia.soundphysics.multipath.MultipathRouteTimingPlan;
import com.brivenia.soundphysics.propagation.AcousticRouteTimingKey;
import com.brivenia.soundphysics.propagation.AcousticVoiceKey;

import java.util.Objects;

public final class RouteExcessDelayCursor {
   /**
    * Length of both the delay crossfade and the fade-in after causal readiness: 100 ms.
    */
   public static final long CURSOR_CROSSFADE_NANOS = 100_000_000L;
   /**
    * Delay differences at or below one nanosecond count as no change, and delays at or below it
    * count as zero.
    */
   private static final double DELAY_EPSILON_SECONDS = 1.0E-9D;

   private AcousticRouteTimingKey key;
   private double receiveTimeSeconds;
   private double directEmissionTimeSeconds;
   private double desiredDelaySeconds;
   /**
    * Delay at the moment the current crossfade began, so the smoothed delay is interpolated from a
    * fixed start rather than from its own last value.
    */
   private double transitionStartDelaySeconds;
   private double actualDelaySeconds;
   private long activatedNanos;
   /**
    * Earliest clock time at which enough history exists to read the route at its delay; gain stays
    * zero before it.
    */
   private long causalReadyNanos;
   private long transitionStartNanos;
   /**
    * Highest clock value seen so far; earlier timestamps passed to advance are raised to it.
    */
   private long lastNanos;
   private boolean transitionActive;

   public Update activate(AcousticVoiceKey voiceKey, MultipathRouteTimingPlan.Target target, double receiveTimeSeconds,
                          double directEmissionTimeSeconds, long timingEpoch, long nowNanos) {
      validateInput(voiceKey, target, receiveTimeSeconds, directEmissionTimeSeconds, nowNanos);
      this.key = new AcousticRouteTimingKey(voiceKey, target.routeStableId(), timingEpoch);
      this.receiveTimeSeconds = receiveTimeSeconds;
      this.directEmissionTimeSeconds = directEmissionTimeSeconds;
      this.desiredDelaySeconds = target.excessDelaySeconds();
      // A fresh activation starts with no crossfade, so the start, desired and actual delays all
      // match.
      this.transitionStartDelaySeconds = this.desiredDelaySeconds;
      this.actualDelaySeconds = this.desiredDelaySeconds;
      this.activatedNanos = nowNanos;
      // With activation at 0 ns and a delay of 0.3 s, the route becomes readable at 300,000,000
      // ns.
      this.causalReadyNanos = saturatingAdd(nowNanos, secondsToNanos(this.desiredDelaySeconds));
      this.transitionStartNanos = nowNanos;
      this.lastNanos = nowNanos;
      this.transitionActive = false;
      return advance(nowNanos);
   }

   public Update retarget(MultipathRouteTimingPlan.Target target, double receiveTimeSeconds,
                          double directEmissionTimeSeconds, long nowNanos) {
      if (this.key == null) {
         throw new IllegalStateException("Route cursor is not active");
      }
      validateInput(this.key.voiceKey(), target, receiveTimeSeconds, directEmissionTimeSeconds, nowNanos);
      // The timing key includes the route identity, so a different route must go through activate
      // with a new epoch instead.
      if (!this.key.routeStableId().equals(target.routeStableId())) {
         throw new IllegalArgumentException("A route identity change requires a new timing epoch");
      }
      // Advancing first brings the smoothed delay up to date, so a new crossfade starts from the
      // delay actually in use, even mid-transition.
      Update current = advance(nowNanos);
      // Uses the clamped clock from that advance, so a stale nowNanos cannot start a transition in
      // the past.
      long effectiveNow = this.lastNanos;
      this.receiveTimeSeconds = receiveTimeSeconds;
      this.directEmissionTimeSeconds = directEmissionTimeSeconds;
      double nextDelay = target.excessDelaySeconds();
      if (Math.abs(nextDelay - this.desiredDelaySeconds) > DELAY_EPSILON_SECONDS) {
         this.transitionStartDelaySeconds = current.actualDelaySeconds();
         this.desiredDelaySeconds = nextDelay;
         this.transitionStartNanos = effectiveNow;
         this.transitionActive = true;
         // While still waiting for history, a longer delay pushes readiness later but a shorter
         // one never pulls it earlier. From activation at 0 with 0.3 s: retargeting to 0.5 s moves
         // readiness to 500 ms, retargeting to 0.1 s leaves it at 300 ms.
         if (effectiveNow < this.causalReadyNanos) {
            this.causalReadyNanos = Math.max(this.causalReadyNanos,
               saturatingAdd(this.activatedNanos, secondsToNanos(nextDelay)));
         }
      }
      return advance(nowNanos);
   }

   /**
    * Returns an inactive update without touching state when no route is bound or the time is
    * negative.
    */
   public Update advance(long nowNanos) {
      if (this.key == null || nowNanos < 0L) {
         return Update.inactive();
      }
      nowNanos = Math.max(nowNanos, this.lastNanos);
      this.lastNanos = nowNanos;
      double transitionProgress = 1.0D;
      if (this.transitionActive) {
         // The delay follows a smoothstep curve over 100 ms. Going from 0.2 s to 0.1 s, 50 ms in
         // gives progress 0.5, curve 0.5, delay 0.15 s.
         transitionProgress = progress(nowNanos, this.transitionStartNanos, CURSOR_CROSSFADE_NANOS);
         this.actualDelaySeconds = Math.max(0.0D,
            lerp(this.transitionStartDelaySeconds, this.desiredDelaySeconds, smoothstep(transitionProgress)));
         // The transition ends once progress reaches 1, after which the desired delay is used
         // directly.
         if (transitionProgress >= 1.0D) {
            this.transitionActive = false;
         }
      } else {
         this.actualDelaySeconds = Math.max(0.0D, this.desiredDelaySeconds);
      }

      double timingGain;
      State state;
      // A zero delay needs no history, so it skips waiting and starts at full gain.
      if (this.desiredDelaySeconds > DELAY_EPSILON_SECONDS && nowNanos < this.causalReadyNanos) {
         timingGain = 0.0D;
         state = State.WAITING_CAUSAL_HISTORY;
      } else {
         double attack = this.desiredDelaySeconds <= DELAY_EPSILON_SECONDS
            ? 1.0D
            : progress(nowNanos, this.causalReadyNanos, CURSOR_CROSSFADE_NANOS);
         // The square root makes the squared gain follow the smoothstep curve: at attack 0.5 the
         // curve is 0.5 and the gain is about 0.707.
         timingGain = Math.sqrt(smoothstep(attack));
         // ATTACK takes precedence over CURSOR_TRANSITION when both apply.
         state = attack < 1.0D ? State.ATTACK
            : this.transitionActive ? State.CURSOR_TRANSITION : State.ACTIVE;
      }

      // Cursors are emission times: with the direct sound emitted at 10.0 s and a delay of 0.25 s,
      // the route reads from 9.75 s.
      double desiredCursor = this.directEmissionTimeSeconds - this.desiredDelaySeconds;
      double actualCursor = this.directEmissionTimeSeconds - this.actualDelaySeconds;
      return new Update(this.key, state, this.desiredDelaySeconds, this.actualDelaySeconds, desiredCursor,
         actualCursor, clamp(timingGain), transitionProgress, this.actualDelaySeconds >= -DELAY_EPSILON_SECONDS);
   }

   public void reset() {
      this.key = null;
      this.receiveTimeSeconds = 0.0D;
      this.directEmissionTimeSeconds = 0.0D;
      this.desiredDelaySeconds = 0.0D;
      this.transitionStartDelaySeconds = 0.0D;
      this.actualDelaySeconds = 0.0D;
      this.activatedNanos = 0L;
      this.causalReadyNanos = 0L;
      this.transitionStartNanos = 0L;
      this.lastNanos = 0L;
      this.transitionActive = false;
   }

   private static void validateInput(AcousticVoiceKey voiceKey, MultipathRouteTimingPlan.Target target,
                                     double receiveTimeSeconds, double directEmissionTimeSeconds, long nowNanos) {
      Objects.requireNonNull(voiceKey, "voiceKey");
      Objects.requireNonNull(target, "target");
      // Emission may not follow reception, with 1e-7 s of tolerance for rounding.
      if (!Double.isFinite(receiveTimeSeconds) || !Double.isFinite(directEmissionTimeSeconds)
         || directEmissionTimeSeconds > receiveTimeSeconds + 1.0E-7D || nowNanos < 0L) {
         throw new IllegalArgumentException("Invalid route cursor input");
      }
   }

   private static long secondsToNanos(double seconds) {
      double nanos = seconds * 1_000_000_000.0D;
      // Negative delays map to 0 and values too large for a long saturate to Long.MAX_VALUE, so
      // readiness times cannot wrap.
      return nanos >= (double) Long.MAX_VALUE ? Long.MAX_VALUE : Math.max(0L, Math.round(nanos));
   }

   private static long saturatingAdd(long first, long second) {
      // Only guards upward overflow; callers pass a non-negative time and a non-negative
      // nanosecond count.
      if (second > Long.MAX_VALUE - first) {
         return Long.MAX_VALUE;
      }
      return first + second;
   }

   private static double progress(long now, long start, long duration) {
      // Elapsed time is compared only when now is not before start. A zero or negative duration
      // finishes immediately, and 50 ms into a 100 ms window gives 0.5.
      if (duration <= 0L || now >= start && now - start >= duration) {
         return 1.0D;
      }
      if (now <= start) {
         return 0.0D;
      }
      return clamp((double) (now - start) / duration);
   }

   private static double smoothstep(double value) {
      double bounded = clamp(value);
      // Evaluates 3t² − 2t³ on the clamped input, so t = 0.25 gives 0.15625 and the ends stay at 0
      // and 1.
      return bounded * bounded * (3.0D - 2.0D * bounded);
   }

   private static double lerp(double first, double second, double fraction) {
      return first + (second - first) * fraction;
   }

   private static double clamp(double value) {
      return Math.max(0.0D, Math.min(1.0D, value));
   }

   public enum State {
      INACTIVE,
      WAITING_CAUSAL_HISTORY,
      ATTACK,
      CURSOR_TRANSITION,
      ACTIVE
   }

   public record Update(AcousticRouteTimingKey key, State state, double desiredDelaySeconds,
                        double actualDelaySeconds, double desiredEmissionCursorSeconds,
                        double actualEmissionCursorSeconds, double timingGain, double transitionProgress,
                        boolean preEchoPrevented) {
      /**
       * The inactive update reports full gain and finished progress with zero delays and a null
       * key.
       */
      private static Update inactive() {
         return new Update(null, State.INACTIVE, 0.0D, 0.0D, 0.0D, 0.0D, 1.0D, 1.0D, true);
      }

      public boolean active() {
         return this.state != State.INACTIVE;
      }
   }
}
