/*
 * JUnit checks for the chi-squared generator: a density run at one degree of freedom, and a
 * central-limit sweep over seven degree-of-freedom values from 1 to 100.
 */
package com.telrinia.csl.core.stats.impl;

import java.util.Arrays;

import org.junit.Test;

public class Chi2VariateTest {
    @Test
    public void testPdf() throws Exception {
        Variate v = new Chi2Variate(Variate.ParamName.DOF,1);
        Variate.pdf(v, 50,-10.,10.,100000);
    }

    @Test
    public void testCLT() throws Exception {
        Utils.centralLimitThm(Arrays.asList(500, 1000),  //runStatsCount
                              Arrays.asList(500, 1000),  //iterCount
                              Chi2Variate.class,  //gen
                              Variate.ParamName.DOF,
                              Arrays.<Number>asList(1, 2, 3, 5, 10, 50, 100));
    }
}
