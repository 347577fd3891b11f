package com.telrinia.csl.core.process;

import com.telrinia.csl.core.stats.MalformedHypoTestException;
import com.telrinia.csl.domain.StatsInput;
import com.telrinia.csl.domain.StatsResults;

import java.util.List;

/**
 * This interface specifies the contract of a class which analyzes the statistics and
 * aggregates them into a list of StatsResults
 */
public interface StatsAnalyzer
{
    /**
    * Calculate the stats taking into account both failures and success
    *
    * @param data          List of StatsInput
    * @return List of StatsResults
    */
    public List<StatsResults> execute(List<StatsInput> data);
    
    /**
     * executes for one StatsInput
     * @param data
     * @return
     */
    public StatsResults execute(StatsInput data) throws MalformedHypoTestException;
}
