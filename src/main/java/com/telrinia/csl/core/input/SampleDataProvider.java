/*
 * Turns a stats input and its analysis summary into a list of per-recipe sample figures.
 */
package com.telrinia.csl.core.input;

import com.telrinia.csl.domain.SampleInfo;
import com.telrinia.csl.domain.StatsAnalysisSummary;
import com.telrinia.csl.domain.StatsInput;

import java.util.List;

public interface SampleDataProvider {
    public List<SampleInfo>  getSampleData(StatsInput testData, StatsAnalysisSummary summary);
}
