package com.tallevo.util;

import com.tallevo.Logger;
import com.tallevo.LoggerFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class is used for making progress reports.
 */

public class Progress {

    /**
     * Periodically pushes progress updates for a step to a {@link Calculator}, sleeping {@link #updateRateMs} ms
     * after each update.
     */
    public static class AutoUpdater implements Runnable {
        private static final Logger LOG = LoggerFactory.getLogger(AutoUpdater.class);
        public static final long DEFAULT_UPDATE_RATE_MS = 500;

        /** Number of millis between progress updates */
        long updateRateMs = DEFAULT_UPDATE_RATE_MS;
        final Calculator calculator;
        final Step curStep;

        /**
         * The step must already be added to the calculator, or every update below throws.
         */
        public AutoUpdater(Calculator calculator, Step curStep) {
            this.calculator = calculator;
            this.curStep = curStep;
        }

        public void setUpdateRateMs(long updateRateMs) {
            this.updateRateMs = updateRateMs;
        }

        public long getUpdateRateMs() {
            return updateRateMs;
        }

        /**
         * Periodically trigger a progress update on the relevant {@link Calculator} instance.
         */
        @Override
        public void run() {
            try {
                long expectedDuration = curStep.getExpectedDuration();
                // Truncating division sets the update count. For example, 2300 ms at 500 ms gives
                // 4 updates: 0, 0.25, 0.5 and 0.75. A step shorter than the rate gets none. 1.0 is
                // never reported from here. A zero rate throws ArithmeticException, which is
                // caught and logged below.
                int numUpdates = (int) (expectedDuration / this.updateRateMs);
                for (int i = 0; i < numUpdates; i++) {
                    float progress = 1.0f * i / numUpdates;
                    LOG.debug("progress = {}, i= {}, numUpdates= {}", progress, i, numUpdates);
                    // This throws once the calculator is done or if the step was never added. The
                    // exception is caught below and ends the loop.
                    calculator.setProgress(curStep, progress);
                    Thread.sleep(this.updateRateMs);
                }
            } catch (InterruptedException interruptedException) {
                // interrupted: stop updating
            } catch (Exception e) {
                LOG.error("Progress.AutoUpdater failed", e);
            }
        }
    }

    /**
     * A progress Event is generated and broadcast by a Progress.Calculator when a new status/progress update is
     * available.
     */
    public static class Event {

        /** The current step */
        Step step;

        /** The zero-indexed index of the current step */
        int curStepIndex;

        /** Number of steps in the current job */
        int numSteps;

        /** Expected total duration (in milliseconds) for the job */
        long expectedDuration;

        /** How much time has elapsed doing this job? */
        long elapsedDuration;

        /** What fraction of the way to the job done? Value should be between 0.0 and 1.0 */
        float progress;
        /**
         * Set when the calculator's end time is recorded. Progress is then 1 and the expected
         * duration equals the elapsed duration.
         */
        boolean isDone;

        public Step getStep() {
            return step;
        }

        public int getCurStepIndex() {
            return curStepIndex;
        }

        public int getNumSteps() {
            return numSteps;
        }

        public long getExpectedDuration() {
            return expectedDuration;
        }

        public long getElapsedDuration() {
            return elapsedDuration;
        }

        /**
         * This is zero once done. While running it can go negative when the current step overruns
         * its own estimate.
         */
        public long getRemainingDuration() { return expectedDuration - elapsedDuration; }

        /** What fraction of the way to the job done? Value should be between 0.0 and 1.0 */
        public float getProgress() {
            return progress;
        }

        public boolean isDone() {
            return isDone;
        }
    }

    /**
     * Receives progress updates from a {@link ListenableStep}, such as a {@link Calculator}.
     */
    public static interface Listener {
        /** Inform the listener that a new progress update is available  */
        void onProgressEvent(Progress.Event progressEvent);
        /** Informs the listener that this operation is no longer in progress  */
        void onDone();
    }

    /**
     * A Progress.Step is an element/task with a known total duration (in milliseconds).
     */
    public interface Step {
        /**
         * The expected time, in milliseconds, required to complete this task
         * {@link Calculator#getExpectedDuration()}
         */
        long getExpectedDuration();
    }

    /**
     * A Progress.ListenableStep is a type of step that can report its progress to registered {@link Listener}s.
     */
    public static interface ListenableStep extends Progress.Step {
        public void addListener(Progress.Listener listener);
        public void removeListener(Progress.Listener listener);
    }

    /**
     * The calculator manages a list of Progress.Steps and provides progress updates on the job as a whole.
     */
    public static class Calculator implements ListenableStep {
        private static final Logger LOG = LoggerFactory.getLogger(Calculator.class);

        /** A human-readable name for this calculator.  Useful for debugging */
        protected final String name;
        protected final List<Step> stepList = new ArrayList<>();
        /**
         * A set, so attaching the same listener twice notifies it only once. Iteration order is
         * not defined.
         */
        protected final Set<Progress.Listener> listenerSet = new HashSet<>();

        /** Progress within the current step, between 0.0 (starting) and 1.0 (finished) */
        protected float curStepProgress;
        /**
         * This only rises, and it resets only with a new Calculator. It keeps reported progress
         * from moving backwards when the estimate grows.
         */
        protected float maxProgressAchieved;

        /** Index of the current step */
        protected int curStepIndex = STEP_INDEX_NOT_STARTED;

        /**
         * This equals the not-found value of indexOf. curStepIndex is only ever assigned an index
         * that indexOf actually found.
         */
        protected static final int STEP_INDEX_NOT_STARTED = -1;
        protected static final long START_TIME_NOT_STARTED = -1;
        /** When did this task start?  -1 --> START_TIME_NOT_STARTED */
        protected long startTime = START_TIME_NOT_STARTED;

        /** When did the current step start? -1 --> START_TIME_NOT_STARTED  */
        protected long curStepStartTime = START_TIME_NOT_STARTED;

        protected static final long END_TIME_NOT_FINISHED = -1;
        /** When did this task end?  -1 --> END_TIME_NOT_FINISHED */
        protected long endTime = END_TIME_NOT_FINISHED;

        public Calculator(String name) {
            this.name = name;
        }

        /**
         * Add a non-listenable step.  Note: It will be up to the user of this Calculator to call setProgress() with
         * this step.
         */
        public synchronized void addStep(Progress.Step step) {
            // Adding a step after start increases the expected duration, so the computed progress
            // can drop.
            if (isStarted()) {
                LOG.warn("Adding step {} after Calculator.setProgress has already been called " +
                                "(curStepIndex = {}).You might see backwards progress.", step, this.curStepIndex);
            }
            if (isDone()) {
                throw new IllegalStateException(
                        String.format("Can't add step %s after the Calculator is already done", step.toString()));
            }
            LOG.debug("Adding step {} to {} with expected duration {}ms", step, this, step.getExpectedDuration());
            // Steps are matched with indexOf, so a step added twice always resolves to its first
            // index.
            this.stepList.add(step);
        }

        /**
         * Add a step that will forward its progress messages to the Calculator.
         */
        public synchronized void addStep(final Progress.ListenableStep listenableStep) {
            if (isStarted()) {
                LOG.warn("Adding step {} after Calculator.setProgress has already been called " +
                        "(curStepIndex = {}).You might see backwards progress.", listenableStep, this.curStepIndex);
            }
            if (isDone()) {
                throw new IllegalStateException(
                        String.format("Can't add step %s after the Calculator is already done", listenableStep.toString()));
            }
            LOG.debug("Adding step {} to {}", listenableStep, this);
            this.stepList.add(listenableStep);
            // This forwards the child's progress under the child's position in stepList. When the
            // child finishes, this calculator does not finish; setDone must still be called.
            listenableStep.addListener(new Progress.Listener() {
                @Override
                public void onProgressEvent(Progress.Event progressEvent) {
                    // setProgress throws once this calculator is done, so late child updates are
                    // dropped here instead.
                    if (!Calculator.this.isDone()) {
                        Calculator.this.setProgress(listenableStep, progressEvent.getProgress());
                    }
                }

                @Override
                public void onDone() {
                }
            });
        }

        /**
         * Attach a listener.
         */
        @Override
        public synchronized void addListener(Progress.Listener listener) {
            this.listenerSet.add(listener);
        }

        /**
         * Explicitly remove a {@link Progress.Listener}.
         */
        @Override
        public synchronized void removeListener(Progress.Listener listener) {
            this.listenerSet.remove(listener);
        }

        /**
         * Update the progress of the given step to be "just starting".
         */
        public synchronized void setProgress(Progress.Step step) {
            setProgress(step, 0);
        }

        /**
         * The checks run in order: the step must be known, progress must be within 0..1, and the
         * calculator must not be done. Nothing changes unless all three pass.
         */
        public synchronized void setProgress(Progress.Step step, float progressWithinThisStep) {
            int stepIndex = this.stepList.indexOf(step);
            if (stepIndex == -1) {
                throw new IllegalArgumentException(String
                        .format("Step %s is not known to this calculator.  Perhaps you forgot to call addStep?", step));
            }


            if (progressWithinThisStep < 0 || progressWithinThisStep > 1) {
                throw new IllegalArgumentException(String.format("Progress %f is not allowed.  " +
                        "The permissible range is 0.0 (just starting) to 1.0 (finished)", progressWithinThisStep));
            }

            // No progress can be set once the calculator is done.
            if (isDone()) {
                throw new IllegalStateException("Can't set progress when calculator is already done");
            }


            if (!this.isStarted()) {
                this.startTime = System.currentTimeMillis();
            }

            // Moving to any other step restarts the step timer, even when moving back to an
            // earlier step. Setting the same step again keeps its start time.
            if (this.curStepIndex != stepIndex) {
                // A new step starts timing now.
                this.curStepStartTime = System.currentTimeMillis();
            }

            this.curStepIndex = stepIndex;
            this.curStepProgress = progressWithinThisStep;
            LOG.debug("Inside step {} (index {} of {}), we are {}% done",
                    step, stepIndex, this.stepList.size(), this.curStepProgress * 100);
            // Listeners are invoked later through the main-thread queue, so none of them runs
            // while this lock is held.
            publishProgress();
        }

        /**
         * The shown callers hold this lock, which keeps listenerSet from changing during the loop.
         */
        protected void publishProgress() {
            Progress.Event progressEvent =  getProgressEvent();
            LOG.debug("{} Progress is {}%, elapsedDuration = {}ms, expectedDuration = {}ms, remainingDuration = {}ms, isDone = {}",
                    this,
                    progressEvent.progress * 100,
                    progressEvent.elapsedDuration,
                    progressEvent.expectedDuration,
                    progressEvent.getRemainingDuration(),
                    progressEvent.isDone
            );
            for (Progress.Listener listener : listenerSet) {
                ThreadUtil.runLaterOnMainThread(() -> listener.onProgressEvent(progressEvent));
            }
        }

        public synchronized void setDone() {
            if (this.isDone()){
                LOG.debug("Call to setDone when the calculator {} is already done. This call will be ignored", this);
                return;
            } else {
                LOG.debug("Setting {} to be 'Done'", this);
            }
            // The end time is set before publishing, so the final event already reports isDone,
            // progress 1 and expected equal to elapsed.
            this.endTime = System.currentTimeMillis();
            publishProgress();
            for (Progress.Listener listener : listenerSet) {
                // This is posted after the final progress event through the same main-thread
                // handler, so listeners see the event first.
                ThreadUtil.runLaterOnMainThread(listener::onDone);
            }
        }

        public synchronized boolean isStarted() {
            return this.startTime != START_TIME_NOT_STARTED;
        }

        public synchronized boolean isDone() {
            return this.endTime != END_TIME_NOT_FINISHED;
        }

        /**
         * This calls getProgress, which can raise maxProgressAchieved. Building an event therefore
         * has a side effect.
         */
        public synchronized Event getProgressEvent() {
            Progress.Event progressEvent = new Progress.Event();
            progressEvent.step = this.getCurStep();
            progressEvent.curStepIndex = this.curStepIndex;
            progressEvent.numSteps = this.stepList.size();
            progressEvent.expectedDuration = this.getExpectedDuration();
            progressEvent.elapsedDuration = this.getElapsedDuration();
            progressEvent.progress = this.getProgress();
            progressEvent.isDone = this.isDone();
            return progressEvent;
        }

        /**
         * Expected duration (in milliseconds) to complete the sequence of tasks.
         *
         * In case of error the calculator will:
         * Do not:
         * - do not use a default value
         * - do not throw an exception
         * Do:
         * - log a warning, identifying the faulty step and it's expected duration.
         * - continue to the next step, assuming it's expected duration to be 0
         */
        @Override
        public synchronized long getExpectedDuration() {
            // Before start, the estimate is the plain sum of step estimates, with negatives
            // counted as 0. For example, steps of 1000, -5 and 2000 ms give 3000.
            if (!this.isStarted()) {
                long expectedDuration = 0;
                for (Progress.Step step : this.stepList) {
                    long stepDuration = step.getExpectedDuration();
                    if (stepDuration < 0) {
                        LOG.warn("Step {} is reporting a negative duration ({}).  This is disallowed and will be ignored",
                                step, stepDuration);
                        stepDuration = 0;
                    }
                    expectedDuration += stepDuration;
                }
                return expectedDuration;
            } else if (this.isDone()) {
                // Once done, the estimate collapses to the actual running time.
                return this.getElapsedDuration();
            } else {
                // We want the expected time to end = elapsed time + expected time left.
                // Where
                // expected time left = remaining time on this step + time for all later steps
                // Remaining time on this step = expected total time on this step - elapsed time on this step
                // Expected total time for this step = elapsed time on this step / fraction complete for this step

                long timeElapsedSoFar = this.getElapsedDuration();
                long elapsedTimeOnThisStep = this.getCurStepElapsedDuration();
                long expectedTotalTimeForCurStep;
                // The MIN_NORMAL guard avoids dividing by zero or by a tiny fraction that would
                // give a huge estimate. For example, 2000 ms at 0.25 gives 8000 ms for the step.
                if (this.curStepProgress > Float.MIN_NORMAL) {
                    expectedTotalTimeForCurStep = Math.round(elapsedTimeOnThisStep / this.curStepProgress);
                } else {
                    // no usable progress for this step yet: fall back to its expected duration
                    expectedTotalTimeForCurStep = this.getCurStep().getExpectedDuration();
                }
                // With the progress-based estimate this is never below zero, apart from rounding.
                // With the fallback estimate it goes negative once the step outlasts its expected
                // duration.
                long remainingTimeOnThisStep = expectedTotalTimeForCurStep - elapsedTimeOnThisStep;

                long expectedTimeForRemainingSteps = 0;
                // Only steps after the current one are added. Earlier steps are already covered by
                // the elapsed time.
                for (int i = this.curStepIndex + 1; i < this.stepList.size(); i++) {
                    Progress.Step step = this.stepList.get(i);
                    long stepDuration = step.getExpectedDuration();
                    if (stepDuration < 0) {
                        LOG.warn("Step {} is reporting a negative duration ({}).  This is disallowed and will be ignored",
                                this.stepList.get(i), stepDuration);
                        stepDuration = 0;
                    }
                    expectedTimeForRemainingSteps += stepDuration;
                }
                return timeElapsedSoFar + remainingTimeOnThisStep + expectedTimeForRemainingSteps;
            }
        }

        /**
         * How much time (in millis) has elapsed so far?
         */
        public synchronized long getElapsedDuration() {
            if (!this.isStarted()) {
                return 0;
            } else if (this.isDone()) {
                return this.endTime - this.startTime;
            } else {
                return System.currentTimeMillis() - this.startTime;
            }
        }

        /**
         * How far through the entire process have we come
         */
        public synchronized float getProgress() {
            if (!this.isStarted()) {
                return 0;
            } else if (this.isDone()) {
                return 1;
            } else {
                // now we're done with the easy cases.
                long expectedDuration = this.getExpectedDuration();
                long elapsedDuration = this.getElapsedDuration();
                float progress;
                // If the estimate is below the elapsed time, 1.0 is returned directly.
                if (elapsedDuration > expectedDuration) {
                    // We've been at it for longer than we were expecting ...
                    LOG.warn("Elapsed duration {} is longer than expected duration {}. Returning progress=1.0 (finished)",
                            elapsedDuration, expectedDuration);
                    return 1.0f;
                } else if (expectedDuration <= 0) {
                    // If expected duration is zero, we should be finished.
                    // If expected duration is negative, something went wrong and we can't tell our progress percentage.
                    // Either way, we can't produce a number for progress larger than zero without some risk of
                    // either
                    // 1. divide by zero error (expected and elapsed duration both zero)
                    // 2. returning progress larger than 1
                    // 3. returning a negative progress
                    // respond with a warning and return 0 progress.  This should not
                    // happen if the child steps are well behaved.
                    LOG.warn("Expected duration is {}.  Returning progress=0 to avoid division by zero error or negative progress",
                            expectedDuration);
                    return 0.0f;
                } else {
                    // here is the main case.  Expected duration is finite and positive.  Our progress so far is
                    // (elapsed duration)/(expected duration).
                    float rawProgress = ((float) elapsedDuration) / expectedDuration;
                    // ... but we need to check the bounds.
                    if (rawProgress < 0) {
                        LOG.warn("Calculated progress {} is not allowed.  Rounding up to 0.0", rawProgress);
                        progress = 0;
                    } else if (rawProgress > 1) {
                        LOG.warn("Calculated progress {} is not allowed.  Rounding down to 1.0", rawProgress);
                        progress = 1;
                    } else {
                        progress = rawProgress;
                    }
                }
                // On this path the result never drops below the highest value it returned before,
                // even if the estimate later grows.
                if (progress > this.maxProgressAchieved) {
                    this.maxProgressAchieved = progress;
                }
                return this.maxProgressAchieved;
            }
        }

        /**
         * How many steps are registered and under the control of this Calculator?  If you don't explicitly add any steps
         * to this Calculator, then this count will stick at 0.
         */
        public synchronized int getNumSteps() {
            return this.stepList.size();
        }

        /**
         * Retrieve a step by index
         */
        public synchronized Step getStep(int i) { return this.stepList.get(i); }

        /**
         * The current step, or null if no step has been set yet.
         */
        public synchronized Progress.Step getCurStep() {
            // This returns null before the first setProgress, because the index is still -1. The
            // event's step is then null too.
            if (this.curStepIndex >= 0 && this.curStepIndex < this.stepList.size()) {
                return this.stepList.get(this.curStepIndex);
            } else {
                return null;
            }
        }

        public synchronized int getCurStepIndex() {
            return this.curStepIndex;
        }

        /**
         * While the job is running, how much time has elapsed observing its current step?
         */
        public synchronized long getCurStepElapsedDuration() {
            // This stays at 0 until setProgress picks a step.
            if (this.curStepStartTime == START_TIME_NOT_STARTED) {
                return 0;
            } else {
                return System.currentTimeMillis() - this.curStepStartTime;
            }
        }

        /**
         * Find the order index of a step.  Defaults to -1 for bogus steps (not present)
         */
        public synchronized int getIndexOfStep(Step step) {
            return this.stepList.indexOf(step);
        }

        /**
         * Return progress within the current step (between 0.0 and 1.0).  Note that this value is a snapshot, not a
         * value computed on the fly so it won't be perfectly accurate while a step is in progress.
         */
        public synchronized float getCurStepProgress() {
            return this.curStepProgress;
        }

        @Override
        public String toString() {
            return this.name;
        }

    }
}
