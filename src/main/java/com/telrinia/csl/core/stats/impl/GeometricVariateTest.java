/*
 * JUnit central-limit sweep of the geometric generator over six success chances from 0.99 down to
 * 0.001, with two run counts and three iteration counts.
 */
package com.telrinia.csl.core.stats.impl;

import java.util.Arrays;

import org.junit.Test;

public class GeometricVariateTest {

    @Test
    public void testCLT() throws Exception {
        Utils.centralLimitThm(Arrays.asList(50,1000), //runStatsCount
                              Arrays.asList(50,500,1000), //iterCount
                              GeometricVariate.class, //gen
                              Variate.ParamName.p,
                              Arrays.<Number>asList(0.99, 0.9, 0.5, 0.1, 0.01, 0.001));
    }
}
