/*
 * Runs significance analysis on stats inputs. For each input, samples come from the factory's
 * SampleDataProvider and go to its SignificanceTester. The list form calls the single form for
 * each input. When that throws MalformedHypoTestException, it appends the error to the test's
 * summary and adds a result that holds only the input, so the output keeps one entry per input, in
 * input order.
 */
package com.telrinia.csl.core.process.impl;

import com.telrinia.csl.CSLException;
import com.telrinia.csl.CSLFactory;
import com.telrinia.csl.core.input.SampleDataProvider;
import com.telrinia.csl.core.process.StatsAnalyzer;
import com.telrinia.csl.core.stats.MalformedHypoTestException;
import com.telrinia.csl.core.stats.SignificanceTester;
import com.telrinia.csl.domain.SampleInfo;
import com.telrinia.csl.domain.StatsAnalysisSummary;
import com.telrinia.csl.domain.StatsInput;
import com.telrinia.csl.domain.StatsResults;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class StatsAnalyzerImpl implements StatsAnalyzer
{

    private static Logger log = Logger.getLogger(StatsAnalyzerImpl.class);

    /*
     * See command interface description
     */
    public List<StatsResults> execute(List<StatsInput> data)
    {


        List<StatsResults> resultAL = new ArrayList<StatsResults>();
        for (StatsInput input : data)
        {
            try
            {
                resultAL.add(execute(input));
            } catch (MalformedHypoTestException e)
            {
                // This fallback result carries nothing but its input, so the failure is recorded
                // in the test's summary.
                StatsResults result = new StatsResults();
                result.input = input;

                StringBuilder summary;
                // A null summary starts the builder empty, so the text "null" is not written ahead
                // of the error.
                if (input.getTest().getSummary() == null)
                    summary = new StringBuilder();
                else
                    summary = new StringBuilder(input.getTest().getSummary());
                summary.append(e);
                summary.append('\n');
                result.input.getTest().setSummary(summary.toString());
                resultAL.add(result);
                log.error(e);
            }
        }

        // Output Test results
        return resultAL;
    }

    /*
    * See command interface description
    */
    public StatsResults execute(StatsInput data) throws CSLException
    {

        // A null input is rejected as malformed, which the list form catches and records like any
        // other bad input.
        if (data == null)
            throw new MalformedHypoTestException("data == null");

        SampleDataProvider dataProvider = CSLFactory.getInstance().getSampleDataProvider();
        StatsAnalysisSummary summary = new StatsAnalysisSummary();
        List<SampleInfo> samples = dataProvider.getSampleData(data, summary);
        SignificanceTester sigTest = CSLFactory.getInstance().getSignificanceTesterImpl();
        return sigTest.findSignificant(samples, data, true);
    }

}
