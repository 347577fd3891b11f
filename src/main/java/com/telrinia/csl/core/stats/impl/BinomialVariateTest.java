/*
 * JUnit checks for the binomial generator: a density run, a check of the sample mean against n·p,
 * and a central-limit sweep over grids of n and p.
 */
package com.telrinia.csl.core.stats.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.math.MathException;
import org.junit.Assert;
import org.junit.Test;

public class BinomialVariateTest {
    @Test
    public void testPdf() throws Exception {
        int n = 10;
        Variate v = new BinomialVariate(Variate.ParamName.n, 10, Variate.ParamName.p, 0.75);
        Variate.pdf(v,10,0.,10.,1000);
    }

    @Test
    public void simpleTest() throws MathException, Exception {
        int nSamples = 1000;
        int n = 10;
        double p = 0.99;

        // The name/value pairs are given p first here and n first in testPdf.
        Variate v = new BinomialVariate(Variate.ParamName.p, 0.99, Variate.ParamName.n, 10);
        List<Integer> succs = new ArrayList<Integer>();
        for (int i=0; i<nSamples; i++) {
            int nSucc = (Integer) v.sample();
            succs.add(nSucc);
        }
        double avgSucc = Utils.mean(succs);
        // The expected mean is n·p = 10 · 0.99 = 9.9, and Utils.relErr between it and the average
        // of 1000 draws must stay below 0.05.
        Assert.assertTrue(Utils.relErr(avgSucc, 9.9) < 5e-2);
    }

    @Test
    public void testCLT() throws Exception {
        // Each parameter name is passed followed by its list of values: n from 10 to 1000, and six
        // p values from 0.99 down to 0.001.
        Utils.centralLimitThm(Arrays.asList(500), //runStatsCount
                Arrays.asList(50,500), //iterCount
                BinomialVariate.class, //gen
                Variate.ParamName.n,
                Arrays.<Number>asList(10,100,1000),
                Variate.ParamName.p,
                Arrays.<Number>asList(0.99, 0.9, 0.5, 0.1, 0.01, 0.001));
    }
}
