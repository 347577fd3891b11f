/*
 * Checks the Variate family: that samples from each applicable method of each variate average near
 * the population mean, how samplers are picked by their guard, and that Variate.pdf splits
 * probability into a below part, bins and an above part that add up to one.
 */
package com.telrinia.csl.core.stats.impl;

import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

public class VariatesTest {

    /** the mean of many samples of each of the variate's methods lies near its population mean */
    private static void assertSampleMean(Variate v) throws Exception {
        // Takes 20000 samples per method and allows 3% of |mu| as error; the callers' fixed Random
        // seeds keep runs repeatable.
        for (Variate.Method m : v.allAppropMethods()) {
            double sum = 0;
            int n = 20000;
            for (int i = 0; i < n; i++) {
                sum += v.methodSample(m).doubleValue();
            }
            double mu = v.populationMu().doubleValue();
            assertEquals(v + " " + m.name, mu, sum / n, 0.03 * Math.abs(mu));
        }
    }

    @Test
    public void sampleMeansLieNearThePopulationMeans() throws Exception {
        assertSampleMean(new BernoulliVariate(new Random(1), Variate.ParamName.p, 0.3));
        assertSampleMean(new BinomialVariate(new Random(2), Variate.ParamName.n, 20, Variate.ParamName.p, 0.3));
        assertSampleMean(new GeometricVariate(new Random(3), Variate.ParamName.p, 0.2));
        assertSampleMean(new GaussianVariate(new Random(4), Variate.ParamName.mu, 5.0, Variate.ParamName.sigma, 2.0));
        // A chi-square with 3 degrees of freedom has mean 3.
        assertSampleMean(new Chi2Variate(new Random(5), Variate.ParamName.DOF, 3));
    }

    @Test
    public void samplersAreChosenByTheirFeaturesAndGuards() throws Exception {
        // Built without a Random, the geometric variate's exact sampler is expected to be the one
        // named 1st principles.
        GeometricVariate g = new GeometricVariate(Variate.ParamName.p, 0.2);
        assertEquals("1st principles", g.findExactSampler().name);
        // Replaces the methods with the first one plus one whose guard is false; allAppropMethods
        // must then count only the first.
        g.methods = new Variate.Method[] {g.methods[0], g.new Method() {
            public boolean guard() { return false; }
            public Number sample(Random r) { return 0; }
        }};
        assertEquals(1, g.allAppropMethods().size());
    }

    @Test
    public void pdfBelowBinsAndAboveAddUpToOne() throws Exception {
        // Gaussian with mu 5 and sigma 2 over the range 3 to 7; the mass below 3, one sigma under
        // the mean, is about 0.16.
        Variate.Integration pdf = Variate.pdf(
                new GaussianVariate(new Random(6), Variate.ParamName.mu, 5.0, Variate.ParamName.sigma, 2.0), 10, 3, 7, 10000);
        double sum = pdf.below + pdf.above;
        for (Double bin : pdf.bins) {
            sum += bin;
        }
        assertEquals(1.0, sum, 1e-9);
        assertEquals(0.16, pdf.below, 0.02);
    }
}
