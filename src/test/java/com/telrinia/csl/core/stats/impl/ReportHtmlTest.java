/*
 * Checks HTML rendering of analysis results and the colour helpers it uses: a density section for
 * a distribution close to zero, the text for a result with too little data, and HSV to RGB
 * conversion with the white check.
 */
package com.telrinia.csl.core.stats.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telrinia.csl.domain.SampleInfo;
import com.telrinia.csl.domain.StatsInput;
import com.telrinia.csl.domain.StatsResults;
import com.telrinia.csl.job.CronJob;

import java.util.Collections;

import org.junit.Test;

public class ReportHtmlTest {

    /**
     * The timeout fails the test if rendering does not finish for mean 0.01 and sigma 0.01, where
     * the range two sigmas below the mean goes under zero.
     */
    @Test(timeout = 20000)
    public void aRateWithinTwoSigmasOfZeroStillGetsADensityRange() {
        SampleInfo si = new SampleInfo();
        si.setRecipeId("r");
        si.setNumImpressions(100);
        si.setNumEvents(1);
        HypoTestDetailsImpl details = new HypoTestDetailsImpl(Collections.singletonList(si));
        details.pValue = 0.5;
        details.addRecipeID("r");
        details.addRecipeDist("r", new GaussianVariate(Variate.ParamName.mu, 0.01, Variate.ParamName.sigma, 0.01));
        assertTrue(details.toHTML().contains("Density Function"));
    }

    @Test
    public void aResultWithoutDetailsRendersWithAnEmptyDetailSection() {
        StatsInput input = new StatsInput();
        input.setCampaignName("camp");
        input.setAdPodName("pod");
        input.setStartDate(CronJob.earlySentinelDate);
        input.setEndDate(CronJob.lateSentinelDate);
        input.setWeight(StatsInput.MEASURE.CTR, 1);
        StatsResults result = new StatsResults();
        result.input = input;
        // No hypothesis test details are set, so the HTML must be built from the return code
        // alone.
        result.setReturnCode(StatsResults.ReturnCodes.INSUFFICIENTDATA);
        assertTrue(result.toHTML().contains("This experiment does not have enough data to be analyzed."));
    }

    @Test
    public void hsvColoursConvertAndOnlyWhiteIsWhite() throws Exception {
        // Hue 30 at full saturation and value gives red 255, green 255·30/60 = 127.5, which comes
        // out as 127, and blue 0.
        assertEquals("rgb(255,127,0)", Utils.HSV2RGB(30, 1.0, 1.0).toString());
        assertTrue(new Utils.RGB(255, 0, 0).nonWhite());
        assertFalse(new Utils.RGB(255, 255, 255).nonWhite());
    }
}
