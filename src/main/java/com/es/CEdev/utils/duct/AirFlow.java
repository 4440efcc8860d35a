package com.es.CEdev.utils.duct;

import java.util.Locale;

/**
 * An air-flow input in the unit on screen, CFM or tonnage (as the listener tells; without one,
 * CFM). The CFM seek bar has positions 0-320: 30-1000 CFM in steps of 10 (97 is 1000), then
 * 1000-3150 in steps of 25 and 3150-10000 in steps of 50. The tonnage seek bar has positions 0-10
 * over TONS. A ton of cooling counts as 400 CFM.
 */
public class AirFlow {
    public static final float CFM_PER_TON = 400;
    private static final float[] TONS = {1.5f, 2f, 2.5f, 3f, 3.5f, 4f, 5f, 6f, 7.5f, 8.5f, 10f};
    private static AirFlow instance;

    public AirFlowListener listener;
    private Integer progress;
    private float value;
    private String text;

    public AirFlow() {}

    public AirFlow(int progress) {
        this.progress = progress;
    }

    public AirFlow(float value) {
        this.value = value;
    }

    public AirFlow(String text) {
        this.text = text;
    }

    public static AirFlow getInstance() {
        if (instance == null) {
            instance = new AirFlow();
        }
        return instance;
    }

    private boolean isTonnage() {
        return listener != null && !listener.isAirFlowUnitActive();
    }

    /** The value in the unit on screen, from the seek position, the text or the value given. */
    private float unitValue() {
        if (progress != null) {
            return isTonnage() ? TONS[Math.max(0, Math.min(progress, TONS.length - 1))] : cfmAt(progress);
        }
        if (text != null) {
            return isTonnage() ? parseTonnage(text) : parseAirFlow(text);
        }
        return value;
    }

    /** The value in CFM. */
    public float getValue() {
        return isTonnage() ? toAirFlow(unitValue()) : unitValue();
    }

    public String getText() {
        return formatValue(unitValue());
    }

    /** Seek position of the value in the unit on screen. */
    public int getProgress() {
        if (progress != null) {
            return progress;
        }
        float unitValue = unitValue();
        if (isTonnage()) {
            int nearest = 0;
            for (int i = 1; i < TONS.length; i++) {
                if (Math.abs(TONS[i] - unitValue) < Math.abs(TONS[nearest] - unitValue)) {
                    nearest = i;
                }
            }
            return nearest;
        }
        int position;
        if (unitValue <= 1000) {
            position = Math.round((unitValue - 30) / 10);
        } else if (unitValue <= 3150) {
            position = 97 + Math.round((unitValue - 1000) / 25);
        } else {
            position = 183 + Math.round((unitValue - 3150) / 50);
        }
        return Math.max(0, Math.min(position, 320));
    }

    private static float cfmAt(int position) {
        if (position <= 97) {
            return 30 + 10 * position;
        } else if (position <= 183) {
            return 1000 + 25 * (position - 97);
        }
        return 3150 + 50 * (position - 183);
    }

    /** Tons from text, kept within 1.5-10; text that is no number gives 1.5. */
    public float parseTonnage(String text) {
        return parse(text, TONS[0], TONS[TONS.length - 1]);
    }

    /** CFM from text, kept within 30-10,000; text that is no number gives 30. */
    public float parseAirFlow(String text) {
        return parse(text, 30, 10_000);
    }

    private static float parse(String text, float min, float max) {
        try {
            return Math.max(min, Math.min(Float.parseFloat(text.replace(",", "")), max));
        } catch (NumberFormatException | NullPointerException e) {
            return min;
        }
    }

    /** Tons for CFM. */
    public float convertValue(float airFlow) {
        return airFlow / CFM_PER_TON;
    }

    /** Whole CFM for tons. */
    public float toAirFlow(float tons) {
        return Math.round(tons * CFM_PER_TON);
    }

    /** Text of a value in the unit on screen: tons with one decimal, CFM whole. */
    public String formatValue(float unitValue) {
        return isTonnage() ? String.format(Locale.US, "%.1f", unitValue) : String.valueOf(Math.round(unitValue));
    }
}
