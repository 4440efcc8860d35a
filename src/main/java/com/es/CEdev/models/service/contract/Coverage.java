/*
 * Groups warranty coverage into three lists, standard, extended and cma, each parsed from its own
 * JSON key and left null when that key is absent.
 */
package com.es.CEdev.models.service.contract;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Coverage {

    @Expose
    @SerializedName("standard")
    public List<StandardCoverage> standard;
    @Expose
    @SerializedName("extended")
    public List<CoverageTerm> extended;
    @Expose
    @SerializedName("cma")
    public List<CmaCoverageItem> cma;

    /**
     * One cma coverage entry, whose end date and length stay unparsed strings.
     */
    public class CmaCoverageItem {

        @Expose
        @SerializedName("coverage_type")
        public String coverageType;

        @Expose
        @SerializedName("end_date")
        public String endDate;

        @Expose
        @SerializedName("coverage_length")
        public String coverageLength;

    }
}
