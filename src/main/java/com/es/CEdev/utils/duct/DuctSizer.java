/*
 * Converts duct sizes between entered text, integer indexes, labels and rounded sizes. A metric
 * source chooses the short scale, which tops out at 22, or the long one, which tops out at 100; a
 * null source means the long scale. Each constructor fills one input: text for the index methods,
 * a size index for the label methods, or the metric source for the limits. The rounding methods
 * clamp a size to the list range, then roundToList snaps it with a tolerance that widens with size
 * and uses nextAbove to step up.
 */
package com.es.CEdev.utils.duct;

import android.content.Context;

import com.es.CEdev.enums.LogLevel;
import com.es.CEdev.utils.AppServiceLocator;

import java.util.ArrayList;
import java.util.Arrays;

public class DuctSizer {
    String text;
    private int size;
    public MetricSource metric;

    public DuctSizer(MetricSource metric) {
        this.metric = metric;
    }

    /**
     * Highest index the matching index method returns: 36 from getIndexFromText, 12 from
     * getAltIndex.
     */
    public int getMaxSize() {
        if (metric != null && metric.isMetric()) {
            return 12;
        }
        return 36;
    }

    public int getMinSize() {
        if (metric != null && metric.isMetric()) {
            return 8;
        }
        return 17;
    }

    public String getMaxSizeText() {
        if (metric != null && metric.isMetric()) {
            return "12";
        }
        return "36";
    }

    /**
     * Largest entered size that still maps below the top index: 100 or 22.
     */
    public int getMaxLimit() {
        if (metric != null && metric.isMetric()) {
            return 22;
        }
        return 100;
    }

    public DuctSizer(String aText) {
        // Null or empty text becomes 4, which maps to index 0.
        if (aText == null || aText.isEmpty()) aText = String.valueOf(4);
        text = aText;
    }

    public DuctSizer(int aSize) { size = aSize; }

    public DuctSizer() {}

    // converts the size index into the duct size it stands for
    public String getLabel() {
        if (metric != null && metric.isMetric()) {return getShortLabel();}
        // Indexes 0-6 give 4-10, 7 gives 12, 8-21 give 2*index-2 (14 to 40), 22 gives 44, and
        // 23-37 step by 4 from 48 to 100; index 24 adds 3+25 to give 52.
        int offset=0;
        if (size>=0 && size<7)
            offset=4;
        if (size==7)
            offset=5;
        if (size>=8 && size<=22) {
            offset=size-8+4+2;
            if (size==22)
                offset+=2;
        }
        else if (size>=23 && size<=37)
            offset=(size-23)*3+21+4;
        return String.valueOf(size + offset);
    }

    // converts the entered duct size into its size index
    public int getIndexFromText(Context ctx) {
        if (metric != null && metric.isMetric()) {
            return getAltIndex(ctx);
        }
        // Unparsable text reads as 0 and gives index 0. Traces: 11 and 12 both give 7, 40 gives
        // 30/2+6 = 21, 44 gives 0/4+26-4 = 22, and 100 gives 36.
        int value = parseText(ctx);
        if (value>100)
            return 36;
        int idx=0;
        if (value<4)
            return 0;
        if (value>=0 && value<=10)
            return value-4;
        if (value==11)
            return 7;
        if (value>=12 && value<=40)
            return (value-10)/2 + 10 - 4;
        if (value>40 && value<=100)
            idx=(value-44)/4 + 26;
        return idx - 4;
    }

    public ArrayList<String> getLabels() {
        ArrayList<String> labels = new ArrayList<String>();
        labels.addAll(
                Arrays.asList(
                        "4''", "6''", "8''", "10''", "12''", "14''", "16''", "18''", "20''", "22''", "24''", "26''", "28''", "30''", "32''", "34''", "36''", "38''", "40''", "44''", "48''",
                        "52''", "56''", "60''", "64''", "68''", "72''", "76''", "80''", "84''", "88''", "92''", "96''", "100''"));

        return labels;

    }

    public int indexOfSize(int ductSize) {
        ArrayList<Integer> sizes = new ArrayList<Integer>();
        sizes.addAll(
                Arrays.asList(
                        4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 34, 36, 38, 40, 44, 48,
                        52, 56, 60, 64, 68, 72, 76, 80, 84, 88, 92, 96, 100));
        // Above 100 gives the last position, 33; a size absent from the list, such as 5, gives 0.
        if (ductSize < 3) {return 0;}
        if (ductSize > 100) {return sizes.size() - 1;}
        int idx = sizes.indexOf(ductSize);
        return idx == -1 ? 0 : idx;
    }

    public int getMinimumSize() {
        return 4;
    }

    private int parseText(Context ctx) {
        int value = 0;

        // Text that is not a whole number yields 0, and when a context is given, the raw text is
        // logged as a warning.
        try {
            value = Integer.valueOf(text).intValue();
        }
        catch (NumberFormatException e) {
            if (ctx!=null)
                AppServiceLocator.getInstance().getTokenService(ctx).sendLog(LogLevel.warn.name(), "Duct Calculator","ductMeasurementValue: "+text);
        }

        return value;
    }

    /**
     * Short-scale form of getIndexFromText: above 22 gives 12, below 4 gives 0, 4-10 give 0-6, 11
     * gives 7 and 12-22 give 7-12.
     */
    public int getAltIndex(Context ctx) {
        int value = parseText(ctx);
        if (value>22)
            return 12;
        if (value<4)
            return 0;
        if (value>=0 && value<=10)
            return value-4;
        if (value==11)
            return 7;
        if (value>=12 && value<=22)
            return (value-10)/2 + 10 - 4;
        return -4;
    }

    public String getShortLabel() {
        // Index 12 maps to 22, the short-scale top; 8 gives 14.
        if (size > 12) { return "22";}
        int offset=0;
        if (size>=0 && size<=7)
            offset=4;
        if (size==7)
            offset=5;
        if (size>=8 && size<=12)
            offset=size-8+4+2;
        return String.valueOf(size + offset);
    }

    // up to and including 100
    public ArrayList<Float> getSizeList() {
        ArrayList<Float> list = new ArrayList<>();
        list.addAll(Arrays.asList(3f,4f,5f,6f,7f,8f,9f,10f,12f,14f,16f,18f,20f,22f,24f,26f,28f,30f,32f,34f,36f,38f,40f,44f,48f,52f,56f,60f,64f,68f,72f,76f,80f,84f,88f,92f,96f,100f));
        return list;

    }

    // up to and including 22
    public ArrayList<Float> getShortSizeList() {
        ArrayList<Float> list = new ArrayList<>();
        list.addAll(Arrays.asList(3f,4f,5f,6f,7f,8f,9f,10f,12f,14f,16f,18f,20f,22f));
        return list;
    }

    /**
     * Returns a rounded size, not a list position; input above 100 or below 3 clamps to that bound
     * before rounding.
     */
    public int indexForValue( float fSize) {
        if (fSize > 100)
            return 100;
        if (fSize < 3)
            return 3;
        ArrayList list = getSizeList();
        return roundToList(list, fSize);
    }

    public int indexForShortValue(float fSize) {
        if (fSize>22)
            return 22;
        if (fSize<3)
            return 3;
        ArrayList list=getShortSizeList();
        return roundToList(list, fSize);
    }

    /**
     * Items are tried in ascending order and the first one in range decides. So 5.1 meets 5 at 0.1
     * and gives 5, 5.5 meets 5 at 0.5 and gives 6, and 13 meets 12 at 1 and steps up to 14. If
     * nothing matches, the size is truncated.
     */
    public int roundToList(ArrayList<Float> list, float fSize) {
        // section 1, 3-10, tolerance is .2
        for (Float listItem : list) {
            float f_size = listItem;
            float diff=Math.abs(f_size - fSize);
            if ( fSize >= 3 && fSize <= 10 ) { // 0 - 0.2
                if (diff >= 0 && diff <= .20000005f )
                    return(int) Math.floor(fSize);
                if (diff > .20000005f && diff < 1 )
                    return(int) Math.ceil(fSize);
            }
            if ( fSize > 10 && fSize <= 40 ) { // 0 - 0.5
                if (diff >= 0 && diff <= .5f )
                    return(int) Math.floor(fSize);
                if (diff > .5f && diff < 2 ) {
                    return nextAbove(fSize,list);
                }
            }
            if ( fSize > 40 ) { // 0 - 1.25
                if ( diff >= 0 && diff <= 1.25f) {
                    int value = (int) Math.floor(fSize);
                    // A gap over 1 and at most 1.25 drops one below the floor: 45.2 against 44
                    // gives 44.
                    return ( diff > 1 ) ? value-1 : value;
                }
                if ( diff > 1.25f && diff < 4 ){
                    return nextAbove(fSize,list);
                }
            }
        }
        return (int)fSize;
    }

    /**
     * With the list ascending, this is the smallest item above aValue; if none is above, it gives
     * 100.
     */
    public int nextAbove(float aValue, ArrayList<Float> list) {
        for (Float listItem : list) {
            if (listItem > aValue)
                return listItem.intValue();
        }
        return 100;
    }

}
