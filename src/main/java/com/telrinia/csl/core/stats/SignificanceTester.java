package com.telrinia.csl.core.stats;

import com.telrinia.csl.domain.SampleInfo;
import com.telrinia.csl.domain.StatsInput;
import com.telrinia.csl.domain.StatsResults;

import java.util.List;

/**
 * Implementations return results holding only the samples that are both valid and significant.
 */
public interface SignificanceTester {
    /**
     * find only valid samples and only significant samples from among the inputs
     */
    public StatsResults findSignificant(List<SampleInfo> sInfos,StatsInput input,boolean debug) throws MalformedHypoTestException;
}
