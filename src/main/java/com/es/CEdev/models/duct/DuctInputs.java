/*
 * Serializable Gson model of duct input state: for each of diameter, rectangular width, airflow,
 * friction loss and velocity it keeps an int position beside its String value, plus a tab flag and
 * four String duct-size values.
 */
package com.es.CEdev.models.duct;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DuctInputs implements Serializable {
    /**
     * Gson reads and writes the annotation keys, not the Java names, so renaming a field leaves
     * the JSON unchanged while editing a key string changes it.
     */
    @SerializedName("duct_diameter_position")
    public int ductDiameterPosition;
    @SerializedName("duct_diameter_value")
    public String ductDiameterValue;
    @SerializedName("rectangular_width_position")
    public int rectangularWidthPosition;
    @SerializedName("rectangular_width_value")
    public String rectangularWidthValue;
    @SerializedName("airflow_position")
    public int airflowPosition;
    @SerializedName("airflow_value")
    public String airflowValue;
    @SerializedName("friction_loss_position")
    public int frictionLossPosition;
    @SerializedName("friction_loss_value")
    public String frictionLossValue;
    @SerializedName("velocity_position")
    public int velocityPosition;
    @SerializedName("velocity_value")
    public String velocityValue;
    /**
     * Plain boolean, so it stays false when the key is absent from the JSON.
     */
    @SerializedName("is_tab_using_air_flow")
    public boolean isTabUsingAirFlow;
    @SerializedName("flexible_duct_diameter")
    public String flexibleDuctDiameter;
    @SerializedName("round_steel_duct_diameter")
    public String roundSteelDuctDiameter;
    @SerializedName("left_rectangular_duct_dimensions")
    public String leftRectangularDuctDimensions;
    @SerializedName("middle_rectangular_duct_dimensions")
    public String middleRectangularDuctDimensions;
    @SerializedName("middle_rectangular_duct_dimensions_spinner_position")
    public int middleRectangularDuctDimensionsSpinnerPosition;
    @SerializedName("right_rectangular_duct_dimensions")
    public String rightRectangularDuctDimensions;

}
