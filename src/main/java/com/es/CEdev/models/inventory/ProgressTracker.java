/*
 * Tracks progress for one keyed task. The constructor fixes the key, total and label list; the
 * text fields and counters can change later. Progress starts equal to total, and attempts start at
 * zero. Two RxJava BehaviorSubjects are public. setRawRatio updates both ratios but emits only on
 * rawRatioSubject, and no other method here emits.
 */
package com.es.CEdev.models.inventory;

import java.util.List;

public class ProgressTracker {

    private String key;
    private int total;
    private List<String> labels;

    private String owner;
    private String name;
    private String description;
    private String label;
    private String subtitle;
    private String reference;

    private int progress;
    private int attempts;
    private float rawRatio;
    private float displayRatio;

    public rx.subjects.BehaviorSubject<Float> rawRatioSubject;
    public rx.subjects.BehaviorSubject<Float> displayRatioSubject;

    public ProgressTracker(String key, int total, List<String> labels) {
        this.key = key;
        this.total = total;
        this.progress = total;
        this.labels = labels;
        this.attempts = 0;
        this.rawRatio = 0;
        this.displayRatio = 0;

        // A BehaviorSubject replays its latest value to new subscribers; both start empty, so a
        // subscriber receives nothing until the first onNext.
        rawRatioSubject = rx.subjects.BehaviorSubject.create();
        displayRatioSubject = rx.subjects.BehaviorSubject.create();
    }

    public String getKey() {
        return key;
    }

    public int getTotal() {
        return total;
    }

    public List<String> getLabels() {
        return labels;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Nothing is clamped: any int, including values above total or below zero, is stored as given.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getAttempts() {
        return attempts;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public float getRawRatio() {
        return rawRatio;
    }

    /**
     * Also resets displayRatio to the same value, overwriting any earlier setDisplayRatio. For
     * example, display 0.8 followed by setRawRatio(0.5) leaves both at 0.5 and emits 0.5.
     */
    public void setRawRatio(float rawRatio) {
        this.rawRatio = rawRatio;
        this.displayRatio = rawRatio;

        rawRatioSubject.onNext(this.rawRatio);
    }

    public float getDisplayRatio() {
        return displayRatio;
    }

    /**
     * Changes only the field; no subject is notified.
     */
    public void setDisplayRatio(float displayRatio) {
        this.displayRatio = displayRatio;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }
}
