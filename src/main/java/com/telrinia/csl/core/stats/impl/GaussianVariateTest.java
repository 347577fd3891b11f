/*
 * JUnit checks for the normal generator: a density run at mean 5 and sigma 1, and a central-limit
 * sweep over seven means from −1000 to 1000 crossed with five sigmas from 0.01 to 100.
 */
package com.telrinia.csl.core.stats.impl;

import java.util.Arrays;

import org.junit.Test;

public class GaussianVariateTest {
    @Test
    public void testPdf() throws Exception {
        Variate v = new GaussianVariate(Variate.ParamName.mu,5., Variate.ParamName.sigma,1.);
        Variate.pdf(v, 50,-10.,10.,100000);
    }

    @Test
    public void testCLT() throws Exception {
        Utils.centralLimitThm(Arrays.asList(500, 1000),  //runStatsCount
                              Arrays.asList(500, 1000),  //iterCount
                              GaussianVariate.class,  //gen
                              Variate.ParamName.mu,
                              Arrays.<Number>asList(-1000., -50., -0.5, 0., 0.5, 50., 1000.),
                              Variate.ParamName.sigma,
                              Arrays.<Number>asList(0.01, 0.1, 1., 10., 100.));
    }
}
